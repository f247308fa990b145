/*
 * Admin REST endpoints for extra-reward entries: list the valid ones, create one, and invalidate
 * one by id. Each handler wraps its extraFacade call and turns any RuntimeException into a logged
 * 500 with an empty body.
 */
package com.gallaza.charge.mvc.admin;

import com.gallaza.charge.entity.Extra;
import com.gallaza.charge.facade.ExtraFacade;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("admin")
public class ExtraController {
	private static final Logger log = LoggerFactory
			.getLogger(ServerController.class);

	@Autowired
	private ExtraFacade extraFacade;

	@RequestMapping(value = "extras", method = RequestMethod.GET)
	public ResponseEntity<Extra[]> vailds() {
		try {
			// An empty collection yields an empty array and still a 200.
			Collection<Extra> extras = extraFacade.getVailds();
			// A typed array gives the JSON writer an Extra[] matching the declared body type.
			Extra[] content = extras.toArray(new Extra[0]);
			return new ResponseEntity<Extra[]>(content, HttpStatus.OK);
		} catch (RuntimeException e) {
			log.error("获取有效额外收益信息时出现异常", e);
			// The cast picks the body-and-status constructor, since a bare null would be
			// ambiguous.
			return new ResponseEntity<Extra[]>((Extra[])null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "extra", method = RequestMethod.POST)
	public ResponseEntity<Extra> create(@RequestBody Extra extra) {
		try {
			// The response returns entity, the object handed to extraFacade.create, so whatever
			// the facade sets on it during create is visible to the caller.
			Extra entity = Extra.valueOf(extra);
			extraFacade.create(entity);
			return new ResponseEntity<Extra>(entity, HttpStatus.CREATED);
		} catch (RuntimeException e) {
			log.error("创建新的充值额外收益信息[" + extra + "]时出现异常", e);
			return new ResponseEntity<Extra>((Extra)null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping(value = "extra/{id}", method = RequestMethod.DELETE)
	public ResponseEntity<Extra> invalidate(@PathVariable String id) {
		try {
			Extra entity = extraFacade.invalidate(id);
			// A null from the facade means no entry with that id, so a repeated invalidate answers
			// 404.
			if (entity != null) {
				return new ResponseEntity<Extra>(entity, HttpStatus.OK);
			} else {
				return new ResponseEntity<Extra>(entity, HttpStatus.NOT_FOUND);
			}
		} catch (RuntimeException e) {
			log.error("移除额外收益信息[" + id + "]时出现异常", e);
			return new ResponseEntity<Extra>((Extra)null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

}
