package com.gallaza.charge.facade;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;

import java.util.Collection;
import java.util.Set;

/**
 * 充值业务，包括锁定订单，获取附加金额，复合对象保存记录
 * 
 * 
 */
public interface ChargeFacade {

	/**
	 * 根据内存加锁，以及充值记录是否存在该订单
	 * 
	 * @param server
	 *            {@link Server}
	 * @param order
	 *            订单号
	 * @return 订单是否存在
	 */
	boolean isExist(Server server, String order);

	/**
	 * 释放充值订单号
	 * 
	 * @param server
	 *            {@link Server}
	 * @param order
	 *            订单号
	 */
	void release(Server server, String order);

	/**
	 * 该服和运营商下生效的附加金额
	 * 
	 * @param server
	 *            {@link Server}
	 * @return Extra
	 */
	Collection<Extra> getVaildExtras(Server server);

	/**
	 * 统计指定充值单当前需要更新的数据
	 * 
	 * @param log
	 *            充值单
	 * @param extras
	 *            所有生效的附加金额
	 * @return 统计的结果
	 */
	Statistics getStatistics(ChargeLog log, Collection<Extra> extras);

	/**
	 * 保存所有改变的数据
	 * 
	 * @param chargeLog
	 *            充值记录
	 * @param extraLogs
	 *            附加金额记录
	 * @param statistics
	 *            统计结果
	 */
	void save(ChargeLog chargeLog, Set<ExtraLog> extraLogs, Statistics statistics);

	/**
	 * @return 默认运营商
	 */
	String getDefaultOperator();

	/**
	 * @return 默认服
	 */
	String getDefaultServer();

	/**
	 * 获取服务器对象
	 * 
	 * @param operator
	 *            运营商
	 * @param server
	 *            服
	 * @return {@link Server}
	 */
	Server getServer(String operator, String server);
}
