package com.gallaza.charge.facade;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.Server;

import java.util.Collection;

/**
 * 与充值附加金额相关的业务
 * 
 * 
 */
public interface ExtraFacade {

	/**
	 * @return 所有生效的附加金额
	 */
	Collection<Extra> getVailds();

	/**
	 * @param server
	 *            {@link Server}
	 * @return 与指定服务器配置文件相关（preferences）的所有生效的附加金额
	 */
	Collection<Extra> getVailds(Server server);

	/**
	 * 让指定的附加金额失效
	 * 
	 * @param id
	 *            ID
	 * @return 失效的附加金额对象
	 */
	Extra invalidate(String id);

	/**
	 * 新建附加金额
	 * 
	 * @param extra
	 *            附加金额
	 */
	void create(Extra extra);

}
