/*
 * Tests the index controller, the two IP filters and the start-up log against the Spring context
 * of ControllerTestSupport. A Logback ListAppender is attached to the VersionLog logger once per
 * class, and the log test reads it. Each filter call builds a fresh filter and a child web context
 * of the test context. That context is stored as the root web application context of a mock
 * servlet context, and the filter is initialised with it, so the filter finds its beans as it
 * would in a container.
 */
package com.gallaza.charge.web;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.VersionLog;
import com.gallaza.charge.entity.AllowIp;
import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.AllowIpFacade;
import com.gallaza.charge.mvc.ControllerTestSupport;
import com.gallaza.charge.mvc.IndexController;
import com.gallaza.charge.util.CryptUtil;

import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The index page, the IP filters with the root context in the servlet context, and the start log.
 */
public class WebJobsTest extends ControllerTestSupport {

	private static final ListAppender<ILoggingEvent> versionLog = new ListAppender<ILoggingEvent>();

	@Autowired
	private IndexController indexController;
	@Autowired
	private AllowIpFacade allowIpFacade;
	@Autowired
	private ApplicationContext context;

	@BeforeClass
	public static void listenToVersionLog() {
		// A Logback appender that is not started drops events, so it is started before it is
		// attached.
		versionLog.start();
		((Logger) LoggerFactory.getLogger(VersionLog.class)).addAppender(versionLog);
	}

	@Test
	public void version_log_at_start() {
		// The first two events logged must end with the bracketed version mark and with [CNY].
		assertThat(versionLog.list.get(0).getFormattedMessage().endsWith("[" + VersionLog.VERSION_MARK + "]"), is(true));
		assertThat(versionLog.list.get(1).getFormattedMessage().endsWith("[CNY]"), is(true));
	}

	@Test
	public void index_shows_default_server() {
		ModelAndView mv = indexController.index();
		assertThat(mv.getViewName(), is("index"));
		assertThat(((Server) mv.getModel().get("game_server")).toString(), is("TESTOP-TESTSERVER[127.0.0.1:10101]"));
	}

	@Test
	public void index_user_redirects_to_signed_charge() throws Exception {
		// The redirect signs only the order: sign is the MD5 of "O1" followed by KEY.
		assertThat(indexController.postUser("OP", "HTTP", "O1", 1001, KEY, 1),
				is("redirect:../pay/OP/HTTP/user/1001?goodsId=1&order=O1&sign=" + CryptUtil.md5("O1" + KEY)));
	}

	@Test
	public void ip_filter() throws Exception {
		allowIpFacade.create(AllowIp.valueOf("10.9.*.*"));
		assertThat(filter(new IpFilter(), "10.8.1.2"), is(403));
		assertThat(filter(new IpFilter(), "10.9.1.2"), is(0));
		assertThat(filter(new IpFilter(), "192.168.1.2"), is(0));
	}

	@Test
	public void admin_ip_filter() throws Exception {
		allowIpFacade.create(AllowIp.valueOf("10.7.*.*"));
		assertThat(filter(new AdminIpFilter(), "10.7.1.2"), is(403));
		assertThat(filter(new AdminIpFilter(), "192.168.1.2"), is(0));
	}

	@Test
	public void ip_filter_removes_uploaded_files_afterwards() throws Exception {
		// A 20000-byte part is posted so the upload is kept in a file. After the filter returns,
		// the file behind the multipart request it passed on must no longer exist.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pay/by/uc");
		request.setContentType("multipart/form-data; boundary=B");
		request.setContent(("--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\n\r\n"
				+ StringUtils.repeat("x", 20000) + "\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));
		MockFilterChain chain = new MockFilterChain();
		filter(new IpFilter(), request, chain);
		CommonsMultipartFile file = (CommonsMultipartFile) ((MultipartHttpServletRequest) chain.getRequest()).getFile("f");
		assertThat(((DiskFileItem) file.getFileItem()).getStoreLocation().exists(), is(false));
	}

	/** The filter's answer to a request from ip: 0 when it passes the request on, else the status it set. */
	private int filter(Filter filter, String ip) throws Exception {
		// The path is fixed and only the remote address varies between calls.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/admin/ips");
		request.setRemoteAddr(ip);
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = filter(filter, request, chain);
		// A null request on the chain means the filter stopped the request, so its status is the
		// answer. A request that was passed on must still have status 200.
		if (chain.getRequest() == null) {
			return response.getStatus();
		}
		assertThat(response.getStatus(), is(200));
		return 0;
	}

	private MockHttpServletResponse filter(Filter filter, MockHttpServletRequest request, MockFilterChain chain) throws Exception {
		// A new child context per call has the test context as parent, and it must be refreshed
		// before use.
		StaticWebApplicationContext root = new StaticWebApplicationContext();
		root.setParent(context);
		root.refresh();
		MockServletContext servletContext = new MockServletContext();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		// init reads the servlet context, so the root attribute is set first, and doFilter comes
		// only after init.
		filter.init(new MockFilterConfig(servletContext));
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}
}
