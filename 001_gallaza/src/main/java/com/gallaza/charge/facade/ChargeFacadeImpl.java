/*
 * Front for the charging flow. It guards order numbers against concurrent reuse per server and
 * picks the active extras for a server. It hands statistics and saving to LogService and server
 * lookups to ServerFacade. The temporary map holds, per server, the orders currently being
 * charged. A caller that gets false from isExist owns that order and must call release afterwards;
 * otherwise every later isExist for it keeps returning true.
 */
package com.gallaza.charge.facade;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.ExtraLog;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.Statistics;
import com.gallaza.charge.entity.type.Period;
import com.gallaza.charge.service.LogService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChargeFacadeImpl implements ChargeFacade {

	@Autowired
	private ServerFacade serverFacade;
	@Autowired
	private ExtraFacade extraFacade;
	@Autowired
	private LogService logService;

	/** 简单缓存正在充值的订单号，及其对应的服 */
	private Map<Server, Set<String>> temporary = new HashMap<Server, Set<String>>();

	/**
	 * Returns true if the order is claimed in memory or already in the charge log; otherwise
	 * claims it and returns false. The log query runs outside the lock, so other callers are not
	 * held while it runs.
	 */
	@Override
	public boolean isExist(Server server, String order) {
		// 从缓存中判断是否存在
		Set<String> orders = null;
		synchronized (this) {
			orders = getTemporaryOrders(server);
			if (orders.contains(order))
				return true;
		}
		// 查询是否存在于充值记录中
		if (logService.isExist(server, order))
			return true;
		// 添加到缓存中
		synchronized (this) {
			// If another thread claimed the same order between the two locked blocks, add returns
			// false and this call reports it as existing.
			return !orders.add(order);
		}
	}

	/**
	 * Creates the per-server set on first use; HashMap keys Server by equals and hashCode, so
	 * equal servers share one set.
	 */
	private synchronized Set<String> getTemporaryOrders(Server server) {
		if (temporary.containsKey(server)) {
			return temporary.get(server);
		}
		Set<String> orders = Collections.synchronizedSet(new HashSet<String>());
		temporary.put(server, orders);
		return orders;
	}

	@Override
	public synchronized void release(Server server, String order) {
		Set<String> orders = getTemporaryOrders(server);
		orders.remove(order);
	}

	@Override
	public Collection<Extra> getVaildExtras(Server server) {
		return extraFacade.getVailds(server);
	}

	@Override
	public Statistics getStatistics(ChargeLog log, Collection<Extra> extras) {
		// Only distinct, non-null periods are passed on; extras without a period add nothing to
		// the statistics request.
		Set<Period> periods = new HashSet<Period>();
		for (Extra extra : extras) {
			Period period = extra.getPeriod();
			if (period == null)
				continue;
			periods.add(period);
		}
		return logService.getStatistics(log, periods);
	}

	@Override
	public void save(ChargeLog chargeLog, Set<ExtraLog> extraLogs, Statistics statistics) {
		logService.create(chargeLog, extraLogs, statistics);
	}

	@Override
	public String getDefaultOperator() {
		return serverFacade.getDefaultOperator();
	}

	@Override
	public String getDefaultServer() {
		return serverFacade.getDefaultServer();
	}

	@Override
	public Server getServer(String operator, String server) {
		return serverFacade.getServer(operator, server);
	}

}
