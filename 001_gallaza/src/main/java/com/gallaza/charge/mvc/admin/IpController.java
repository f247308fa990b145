/*
 * Admin REST endpoints for the allowed-IP list: list all, add one, delete one by id. Unlike the
 * extra endpoints, exceptions from allowIpFacade are not caught here.
 */
package com.gallaza.charge.mvc.admin;

import com.gallaza.charge.entity.AllowIp;
import com.gallaza.charge.facade.AllowIpFacade;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * IP控制器
 * 
 */
@Controller
@RequestMapping("admin")
public class IpController {
	@Autowired
	private AllowIpFacade allowIpFacade;

	@RequestMapping(value = "ips", method = RequestMethod.GET)
	public ResponseEntity<AllowIp[]> listAll() {
		Collection<AllowIp> ips = allowIpFacade.listAll();
		AllowIp[] result = ips.toArray(new AllowIp[0]);
		return new ResponseEntity<AllowIp[]>(result, HttpStatus.OK);
	}

	@RequestMapping(value = "ip", method = RequestMethod.POST)
	public ResponseEntity<AllowIp> create(@RequestBody AllowIp ip) {
		// Only the posted content is read; any id or other field in the body is ignored, and the
		// stored entity comes from valueOf.
		AllowIp entity = AllowIp.valueOf(ip.getContent());
		allowIpFacade.create(entity);
		return new ResponseEntity<AllowIp>(entity, HttpStatus.CREATED);
	}

	@RequestMapping(value = "ip/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<AllowIp> delete(@PathVariable String id) {
		AllowIp entity = allowIpFacade.delete(id);
		// A null from delete means the id was unknown, giving 404; a found entry is returned with
		// 200.
		if (entity == null) {
			return new ResponseEntity<AllowIp>((AllowIp)null, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<AllowIp>(entity, HttpStatus.OK);
	}

}
