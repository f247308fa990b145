package com.gallaza.charge.facade;

import com.gallaza.charge.entity.AllowIp;

import java.util.Collection;

/**
 * 与IP相关的业务
 * 
 * 
 */
public interface AllowIpFacade {

	/**
	 * @return 当前所有允许的IP模板
	 */
	Collection<AllowIp> listAll();

	/**
	 * 增加一个IP模板
	 * 
	 * @param ip
	 *            IP模板
	 */
	void create(AllowIp ip);

	/**
	 * 删除IP模板
	 * 
	 * @param allowIpId
	 *            IP模板ID
	 * @return 返回删除的IP模板，若不存在则返回null
	 */
	AllowIp delete(String allowIpId);

	/**
	 * @param ip
	 *            IP
	 * @return 管理后台配置文件中是否允许
	 */
	boolean isAllowAdminIp(String ip);

	/**
	 * @param ip
	 *            IP
	 * @return 是否允许的IP
	 * @see #isAllowAdminIp(String)
	 */
	boolean isAllowIp(String ip);

}
