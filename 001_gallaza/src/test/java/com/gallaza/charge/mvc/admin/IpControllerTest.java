package com.gallaza.charge.mvc.admin;

import com.gallaza.charge.entity.AllowIp;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class IpControllerTest {
	/**
	 * No port is given, so requests go to the HTTP default port 80, unlike the 8080 base in
	 * ExtraControllerTest.
	 */
	private String url = "http://127.0.0.1/charge_server/admin/";
	private RestTemplate template = new RestTemplate();

	/**
	 * Static so the id set in test_list survives into test_delete, which runs on a new instance;
	 * test_delete therefore needs test_list to have run first in the same JVM.
	 */
	private static String id;

	@Test
	public void test_create() {
		AllowIp ip = AllowIp.valueOf("127.0.0.1");
		ResponseEntity<AllowIp> response = template.postForEntity(url
				+ "ip", ip, AllowIp.class);
		Assert.assertThat(response.getStatusCode(), CoreMatchers
				.is(HttpStatus.CREATED));
		AllowIp body = response.getBody();
		Assert.assertThat(body.getId(), CoreMatchers.notNullValue());
	}

	@Test
	public void test_list() {
		ResponseEntity<AllowIp[]> response = template.getForEntity(url
				+ "ips", AllowIp[].class);
		Assert.assertThat(response.getStatusCode(), CoreMatchers.is(HttpStatus.OK));
		AllowIp[] body = response.getBody();
		// Exactly one entry is expected, so the list must be empty before test_create runs.
		Assert.assertThat(body.length, CoreMatchers.is(1));
		Assert.assertThat(body[0], CoreMatchers.notNullValue());
		id = body[0].getId();
	}

	@Test
	public void test_delete() {
		// After this delete the list must be empty, and the repeated delete must surface as a 404
		// HttpClientErrorException.
		template.delete(url + "ip/{id}", id);
		ResponseEntity<AllowIp[]> response = template.getForEntity(url
				+ "ips", AllowIp[].class);
		Assert.assertThat(response.getStatusCode(), CoreMatchers.is(HttpStatus.OK));
		AllowIp[] body = response.getBody();
		Assert.assertThat(body.length, CoreMatchers.is(0));

		try {
			template.delete(url + "ip/{id}", id);
			Assert.fail();
		} catch (HttpClientErrorException e) {
			Assert.assertThat(e.getStatusCode(), CoreMatchers.is(HttpStatus.NOT_FOUND));
		}
	}
}
