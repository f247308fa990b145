package com.gallaza.charge.facade;

import com.gallaza.charge.entity.Server;

import java.util.List;

/**
 * 与服相关的业务
 * 
 * 
 */
public interface ServerFacade {

	/**
	 * @return 默认运营商
	 */
	String getDefaultOperator();

	/**
	 * @return 默认服
	 */
	String getDefaultServer();

	/**
	 * 增加一个服务器，调用该方法，基本信息必须完整
	 * 
	 * @param serverModel
	 *            服务器
	 */
	void createServer(Server serverModel);

	/**
	 * 主键方式获取服务器
	 * 
	 * @param id
	 *            主键
	 * @return 服务器对象，若在没有指定主键的服务器则返回null
	 */
	Server getServer(String id);

	/**
	 * 根据运营商及服获取服务器对象
	 * 
	 * @param operator
	 *            运营商
	 * @param server
	 *            服
	 * @return {@link Server}
	 */
	Server getServer(String operator, String server);

	/**
	 * 更新服务器
	 * 
	 * @param serverModel
	 *            服务器
	 */
	void updateServer(Server serverModel);

	/**
	 * 删除服务器，调用该方法，基本信息必须完整
	 * 
	 * @param serverModel
	 *            服务器
	 */
	void deleteServer(Server serverModel);

	/**
	 * 根据主键删除服务器
	 * 
	 * @param id
	 *            主键
	 */
	void deleteServer(String id);

	/**
	 * @return 所有服务器
	 */
	List<Server> listAllServer();

}
