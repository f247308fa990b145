package com.gallaza.charge.mvc.admin;

import com.gallaza.charge.entity.Extra;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

// DEFAULT orders by the names' hash: test_create, test_vailds, test_invalidate, the order these steps need
@FixMethodOrder(MethodSorters.DEFAULT)
public class ExtraControllerTest {
	/**
	 * Paths are appended to this base, so it must end with the admin/ segment and its slash.
	 */
	private String url = "http://127.0.0.1:8080/charge_server/admin/";
	private RestTemplate template = new RestTemplate();

	/**
	 * Static so the id found by test_vailds is still set when test_invalidate runs on a new
	 * instance.
	 */
	private static String id;

	@Test
	public void test_create() {
		Extra extra = new Extra();
		extra.setName("TEST");
		extra.setContent("CONTENT");
		extra.setUsableRange("RANGE");
		extra.setRequirement("REQUIREMENT");
		ResponseEntity<Extra> response = template.postForEntity(url + "extra", extra, Extra.class);
		Assert.assertThat(response.getStatusCode(), CoreMatchers.is(HttpStatus.CREATED));
		Extra body = response.getBody();
		Assert.assertThat(body.getId(), CoreMatchers.notNullValue());
	}

	@Test
	public void test_vailds() {
		ResponseEntity<Extra[]> response = template.getForEntity(url + "extras", Extra[].class);
		Assert.assertThat(response.getStatusCode(), CoreMatchers.is(HttpStatus.OK));
		Extra[] body = response.getBody();
		// Expects exactly one valid entry, so the store must hold nothing but the one test_create
		// added.
		Assert.assertThat(body.length, CoreMatchers.is(1));
		Assert.assertThat(body[0], CoreMatchers.notNullValue());
		id = body[0].getId();
	}

	@Test
	public void test_invalidate() {
		template.delete(url + "extra/{id}", id);
		ResponseEntity<Extra[]> response = template.getForEntity(url + "extras", Extra[].class);
		Assert.assertThat(response.getStatusCode(), CoreMatchers.is(HttpStatus.OK));
		Extra[] body = response.getBody();
		Assert.assertThat(body.length, CoreMatchers.is(0));

		try {
			// RestTemplate throws HttpClientErrorException on a 4xx reply, so reaching Assert.fail
			// means the second delete did not return an error.
			template.delete(url + "extra/{id}", id);
			Assert.fail();
		} catch (HttpClientErrorException e) {
			Assert.assertThat(e.getStatusCode(), CoreMatchers.is(HttpStatus.NOT_FOUND));
		}
	}
}
