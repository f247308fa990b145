/*
 * Calls the operator, server and time log listing through RestTemplate on a server that must
 * already be running at the base URL. It uses placeholder names and time 0, and checks only that
 * the status is OK.
 */
package com.gallaza.charge.mvc.admin;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.model.PayLog;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LogControllerTest {
	private String url = "http://127.0.0.1:8080/charge_server/admin/";
	private RestTemplate template;
	{
		template = new RestTemplate();
	}
	
	@Test
	public void test_list(){
		ResponseEntity<PayLog[]> response = template.getForEntity(url + "logs/{operator}/{server}/{time}",PayLog[].class,"TESTOP","TESTSERVER",0L);
		assertThat(response.getStatusCode(),is(HttpStatus.OK));
	}
}
