/*
 * Manages game server records through ServerFacade, looking them up either by operator and server
 * pair or by id. create refuses a pair that already exists by returning the stored record with 302
 * FOUND; otherwise it creates the record and returns 201. get and update return 404 when their
 * lookup finds nothing. Runtime exceptions from the facade in create, update and delete become 500
 * responses.
 */
package com.gallaza.charge.mvc.admin;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ServerFacade;

import java.util.List;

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

/**
 * 控制器－－服务器信息管理
 */
@Controller
@RequestMapping("admin")
public class ServerController {
	private static final Logger log = LoggerFactory.getLogger(ServerController.class);
	
	@Autowired
	private ServerFacade serverFacade;

	/**
	 * Checks for an existing operator and server pair before creating. A duplicate post gets back
	 * the stored entity, including its id, rather than a second record.
	 */
	@RequestMapping(value="server",method=RequestMethod.POST)
	public ResponseEntity<Server> create(@RequestBody Server server) {
		Server entity = serverFacade.getServer(server.getOperator(), server.getServer());
		if (entity != null) {
			return new ResponseEntity<Server>(entity,HttpStatus.FOUND);
		}
		try {
			serverFacade.createServer(server);
			// The body is the same object passed to createServer, so any id the facade sets on it
			// is what the client receives.
			return new ResponseEntity<Server>(server,HttpStatus.CREATED);
		} catch (RuntimeException e) {
			// Only create logs its failure; update and delete return 500 without logging.
			log.error("添加游戏服务器信息异常",e);
			return new ResponseEntity<Server>(server,HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	@RequestMapping(value = "server/{operator}/{server}", method = RequestMethod.GET)
	public ResponseEntity<Server> get(@PathVariable String operator, @PathVariable String server) {
		Server entity = serverFacade.getServer(operator, server);
		if (entity == null) {
			return new ResponseEntity<Server>((Server)null, HttpStatus.NOT_FOUND);
		}
		return new ResponseEntity<Server>(entity, HttpStatus.OK);
	}
	
	@RequestMapping(value = "servers", method = RequestMethod.GET)
	public ResponseEntity<Server[]> listAll() {
		List<Server> servers = serverFacade.listAllServer();
		// An empty store yields an empty array with OK, not 404.
		return new ResponseEntity<Server[]>(servers.toArray(new Server[0]), HttpStatus.OK);
	}
	
	/**
	 * The record is found by its id in the path. The body supplies only ip, port and encryption
	 * key, so operator and server name on the stored entity never change here.
	 */
	@RequestMapping(value = "server/{id}", method = RequestMethod.PUT)
	public ResponseEntity<Server> update(@PathVariable String id, @RequestBody Server server) {
		Server entity = serverFacade.getServer(id);
		if (entity == null) {
			return new ResponseEntity<Server>((Server)null, HttpStatus.NOT_FOUND);
		}
		entity.setIp(server.getIp());
		entity.setPort(server.getPort());
		entity.setEncryptionKey(server.getEncryptionKey());
		try {
			serverFacade.updateServer(entity);
		} catch (RuntimeException e) {
			return new ResponseEntity<Server>((Server)null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity<Server>(entity, HttpStatus.OK);
	}
	
	/**
	 * Makes no existence check and answers OK whenever deleteServer returns without throwing.
	 */
	@RequestMapping(value = "server/{id}", method = RequestMethod.DELETE)
	public ResponseEntity delete(@PathVariable String id) {
		try {
			serverFacade.deleteServer(id);
		} catch (RuntimeException e) {
			return new ResponseEntity((Server)null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
		return new ResponseEntity((Server)null, HttpStatus.OK);
	}
}
