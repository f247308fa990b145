/*
 * Keeps an in-memory view of extra amounts and their time windows. Each extra is cached by id. One
 * whose start lies ahead goes into the coming delay queue, one with a future end also goes into
 * the overdue queue, and the rest are valid at once. No thread moves queued elements; each
 * getVailds call drains due ones. Due entries in coming are added to vailds. Due entries in
 * overdue are removed from both maps and persisted as OVERDUE. invalidate clears an extra from
 * memory and persists INVAILD.
 */
package com.gallaza.charge.facade;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.entity.type.ExtraStatus;
import com.gallaza.charge.service.ExtraService;
import com.gallaza.charge.util.DelayedElement;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExtraFacadeImpl implements ExtraFacade {

	private static final Logger log = LoggerFactory.getLogger(ExtraFacadeImpl.class);

	@Autowired
	private ExtraService extraService;

	/** 生效的失效队列 */
	private final DelayQueue<DelayedElement<String>> overdue = new DelayQueue<DelayedElement<String>>();
	/** 生效的准备队列 */
	private final DelayQueue<DelayedElement<String>> coming = new DelayQueue<DelayedElement<String>>();
	/** 当前生效的附加金额 */
	private ConcurrentHashMap<String, Extra> vailds = new ConcurrentHashMap<String, Extra>();
	/** 缓存附加金额 */
	private ConcurrentHashMap<String, Extra> cached = new ConcurrentHashMap<String, Extra>();

	@PostConstruct
	public void initialize() {
		// 获取所有的有效活动
		List<Extra> extras = extraService.listAllVailds();
		// 分组
		for (Extra extra : extras) {
			putToCache(extra);
		}
	}

	/**
	 * 获取当前有效的附加条件
	 */
	@Override
	public Collection<Extra> getVailds() {
		// 先处理已经进入生效的
		refreshComing();
		// 再处理失效的
		while (true) {
			// poll hands back only elements whose delay has expired, and null when none is due,
			// which ends the loop.
			DelayedElement<String> element = overdue.poll();
			if (element == null)
				break;
			// 从有效附加缓存中删除
			vailds.remove(element.getContent());
			// 从附加缓存中获取附加对象
			Extra extra = cached.remove(element.getContent());
			// A missing cache entry is logged and skipped; vailds has already been cleared for
			// that id.
			if (extra == null) {
				log.error("\u4ece\u5b9e\u4f53\u7f13\u5b58\u4e2d\u53d6\u4e0d\u51fa\u6570\u636e[{}]\uff0c\u5ffd\u7565\u5904\u7406",
						element.getContent());
				continue;
			}
			extra.setStatus(ExtraStatus.OVERDUE);
			extraService.update(extra);
		}
		// values() is a live view of the map, not a copy, so later refreshes show through to
		// holders of it.
		return vailds.values();
	}

	@Override
	public Collection<Extra> getVailds(Server server) {
		// A new set per call, filtered by each extra's match against the server.
		Set<Extra> result = new HashSet<Extra>();
		for (Extra extra : getVailds()) {
			if (extra.match(server)) {
				result.add(extra);
			}
		}
		return result;
	}

	/**
	 * Runs before the overdue drain, so an extra whose start and end have both passed since the
	 * last call is made valid and then removed within the same getVailds.
	 */
	private void refreshComing() {
		while (true) {
			DelayedElement<String> element = coming.poll();
			if (element == null)
				break;
			// 从附加缓存中获取附加对象
			Extra extra = cached.get(element.getContent());
			if (extra == null) {
				log.error("\u4ece\u5b9e\u4f53\u7f13\u5b58\u4e2d\u53d6\u4e0d\u51fa\u6570\u636e[{}]\uff0c\u5ffd\u7565\u5904\u7406",
						element.getContent());
				continue;
			}
			vailds.put(extra.getId(), extra);
		}
	}

	@Override
	public void create(Extra extra) {
		extraService.create(extra);
		putToCache(extra);
	}

	@Override
	public Extra invalidate(String id) {
		overdue.remove(DelayedElement.valueOf(id, new Date()));
		coming.remove(DelayedElement.valueOf(id, new Date()));
		vailds.remove(id);
		Extra extra = cached.remove(id);
		if (extra != null) {
			extra.setStatus(ExtraStatus.INVAILD);
			extraService.update(extra);
		}
		return extra;
	}

	/**
	 * Example at now 10:00 with start 10:05 and end 11:00: the extra is cached, queued in overdue
	 * for 11:00 and in coming for 10:05, and is not yet in vailds. An extra whose end has already
	 * passed is persisted as OVERDUE and never cached.
	 */
	private void putToCache(Extra extra) {
		Date now = new Date();
		// 如果过期日期不为空，且已经过期，则更新状态为过期
		if (extra.getEnd() != null && now.after(extra.getEnd())) {
			extra.setStatus(ExtraStatus.OVERDUE);
			extraService.update(extra);
			return;
		}
		// 缓存数据
		cached.put(extra.getId(), extra);
		// 如果结束日期不为空，且现在时间早于结束时间，则加入失效队列
		if ((extra.getEnd() != null && now.before(extra.getEnd()))) {
			overdue.add(DelayedElement.valueOf(extra.getId(), extra.getEnd()));
		}
		// 如果开始日期存在，且现在时间早于开始时间，则加入准备队列
		if ((extra.getStart() != null && now.before(extra.getStart()))) {
			coming.add(DelayedElement.valueOf(extra.getId(), extra.getStart()));
		} else {
			// 否则，认为是生效的
			vailds.put(extra.getId(), extra);
		}
	}

}
