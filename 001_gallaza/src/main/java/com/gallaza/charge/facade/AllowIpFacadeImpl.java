/*
 * Decides whether a client IP is allowed, using two sources. The first is stored allow-IP entries,
 * loaded through AllowIpService into a map keyed by id. The second is a comma-separated list of
 * wildcard templates, injected as one string and compiled once into patterns. initialize must run
 * before any check, because patterns stays null until then. create and delete write through the
 * service and then the map, so listAll and isAllowIp read only memory.
 */
package com.gallaza.charge.facade;

import com.gallaza.charge.entity.AllowIp;
import com.gallaza.charge.service.AllowIpService;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AllowIpFacadeImpl implements AllowIpFacade {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private static final String SEPARATING = ",";

	@Autowired
	@Qualifier("admin_manager_allow_ip")
	private String admin_manager_allow_ip;
	private Pattern[] patterns;

	@Autowired
	private AllowIpService allowIpService;

	/** 简单缓存允许的IP，根据数据库唯一键 */
	private ConcurrentHashMap<String, AllowIp> cache = new ConcurrentHashMap<String, AllowIp>();

	@PostConstruct
	public void initialize() {
		// module允许IP
		for (AllowIp ip : allowIpService.listAll()) {
			cache.put(ip.getId(), ip);
		}
		// admin配置文件IP
		String[] allowIps = admin_manager_allow_ip.split(SEPARATING);
		patterns = new Pattern[allowIps.length];
		for (int i = 0; i < allowIps.length; i++) {
			// Each '.' becomes a literal-dot class and each '*' becomes a digit run, so
			// "192.168.*.*" compiles to "192[.]168[.][0-9]*[.][0-9]*".
			String regex = allowIps[i].replace(".", "[.]").replace("*", "[0-9]*");
			patterns[i] = Pattern.compile(regex);
		}
		if (log.isDebugEnabled())
			log.debug("\u7ba1\u7406\u540e\u53f0\u7684\u8bb8\u53efIP[{}]", Arrays.toString(patterns));
	}

	@Override
	public boolean isAllowAdminIp(String ip) {
		// Consults only the injected templates, never the stored entries.
		for (Pattern p : patterns) {
			if (p.matcher(ip).matches())
				return true;
		}
		return false;
	}

	@Override
	public Collection<AllowIp> listAll() {
		return cache.values();
	}

	@Override
	public void create(AllowIp entity) {
		allowIpService.create(entity);
		cache.put(entity.getId(), entity);
	}

	@Override
	public AllowIp delete(String id) {
		AllowIp entity = cache.remove(id);
		if (entity != null)
			allowIpService.delete(entity);
		return entity;
	}

	@Override
	public boolean isAllowIp(String ip) {
		for (AllowIp allowIp : cache.values()) {
			if (allowIp.isAllow(ip))
				return true;
		}
		// Stored entries are tried first; the admin templates are the fallback.
		for (Pattern p : patterns) {
			if (p.matcher(ip).matches())
				return true;
		}
		return false;
	}

}
