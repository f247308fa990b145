/*
 * Exercises the server admin endpoints over HTTP against a running instance, with the tests
 * sharing one OP1/S1 record. test_create posts it, test_get and test_update read or change it, and
 * test_delete removes it. The other tests therefore need the record created first, and test_delete
 * must run after them. RestTemplate raises HttpClientErrorException on 4xx responses, which is how
 * the not-found checks work.
 */
package com.gallaza.charge.mvc.admin;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import com.gallaza.charge.entity.Server;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class ServerControllerTest {
	private String url = "http://127.0.0.1:8080/charge_server/admin/";
	private RestTemplate template;
	{
		template = new RestTemplate();
	}
	
	@Test
	public void test_create() {
		Server server = Server.valueOf("OP1", "S1", "127.0.0.1", 8080, "KEY");
		ResponseEntity<Server> result = template.postForEntity(url + "server",server,Server.class);
		assertThat(result.getStatusCode(),is(HttpStatus.CREATED));
		Server body = result.getBody();
		assertThat(body.getId(),notNullValue());
		String old = body.getId();
		// Posting the same pair again must take the controller's FOUND branch. It returns the
		// stored record, whose id must equal the first one.
		result = template.postForEntity(url + "server",server,Server.class);
		assertThat(result.getStatusCode(),is(HttpStatus.FOUND));
		body = result.getBody();
		assertThat(body.getId(),is(old));
	}
	
	@Test
	public void test_get() {
		ResponseEntity<Server> response = template.getForEntity(url + "server/{operator}/{server}",Server.class,"OP1","S1");
		assertThat(response.getStatusCode(),is(HttpStatus.OK));
		Server body = response.getBody();
		assertThat(body,notNullValue());
		assertThat(body.getId(),notNullValue());
		assertThat(body.getOperator(),is("OP1"));
		assertThat(body.getServer(),is("S1"));
		try {
			// An unknown pair gets 404, which RestTemplate throws. If the call returns normally,
			// fail() ends the test.
			response = template.getForEntity(url + "server/{operator}/{server}",Server.class,"NOTFOUND","NOTFOUND");
			fail();
		} catch (HttpClientErrorException e) {
			assertThat(e.getStatusCode(),is(HttpStatus.NOT_FOUND));
		}
	}
	
	@Test
	public void test_listAll(){
		ResponseEntity<Server[]> response = template.getForEntity(url + "servers",Server[].class);
		assertThat(response.getStatusCode(),is(HttpStatus.OK));
		Server[] body = response.getBody();
		// Needs at least one stored server, or indexing the empty array throws.
		Server server = body[0];
		assertThat(server,notNullValue());
		assertThat(server.getId(),notNullValue());
	}
	
	@Test
	public void test_update(){
		ResponseEntity<Server> response = template.getForEntity(url + "server/{operator}/{server}",Server.class,"OP1","S1");
		assertThat(response.getStatusCode(),is(HttpStatus.OK));
		Server body = response.getBody();
		assertThat(body,notNullValue());
		assertThat(body.getId(),notNullValue());
		// Expects the ip and port that test_create posted, so it fails if run after a previous
		// update.
		assertThat(body.getIp(),is("127.0.0.1"));
		assertThat(body.getPort(),is(8080));
		
		body.setIp("192.168.1.131");
		body.setPort(1234);
		// Sends the whole body by id, but the controller applies only ip, port and key; the key is
		// resent unchanged.
		template.put(url + "server/{id}",body,body.getId());
		
		response = template.getForEntity(url + "server/{operator}/{server}",Server.class,"OP1","S1");
		assertThat(response.getStatusCode(),is(HttpStatus.OK));
		body = response.getBody();
		assertThat(body,notNullValue());
		assertThat(body.getId(),notNullValue());
		assertThat(body.getIp(),is("192.168.1.131"));
		assertThat(body.getPort(),is(1234));
	}
	
	@Test
	public void test_delete(){
		ResponseEntity<Server> response = template.getForEntity(url + "server/{operator}/{server}",Server.class,"OP1","S1");
		assertThat(response.getStatusCode(),is(HttpStatus.OK));
		Server body = response.getBody();
		assertThat(body,notNullValue());
		assertThat(body.getId(),notNullValue());
		
		template.delete(url + "server/{id}",body.getId());
		
		try {
			// After the delete, looking up the same pair must produce 404.
			response = template.getForEntity(url + "server/{operator}/{server}",Server.class,body.getOperator(),body.getServer());	
			fail();
		} catch (HttpClientErrorException e) {
			assertThat(e.getStatusCode(),is(HttpStatus.NOT_FOUND));
		}
	}
}
