/*
 * Servlet filter that gates every request on AllowIpFacade.isAllowIp for the client's remote
 * address. Allowed requests go down the chain and all others get a bare 403. Before the check it
 * wraps multipart/form-data requests with Spring's CommonsMultipartResolver, so the chain receives
 * a parsed MultipartHttpServletRequest. A finally block releases the resolver's upload storage
 * whatever the outcome. The facade comes from the root Spring web context in init.
 */
package com.gallaza.charge.web;

import com.gallaza.charge.facade.AllowIpFacade;
import com.gallaza.charge.util.JsonUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class IpFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private AllowIpFacade allowIpFacade;
    /**
     * One resolver instance serves every request handled by this filter.
     */
    private CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();

    public void init(final FilterConfig config) throws ServletException {
        ServletContext sc = config.getServletContext();
        WebApplicationContext ctx = WebApplicationContextUtils.getRequiredWebApplicationContext(sc);
        allowIpFacade = ctx.getBean(AllowIpFacade.class);
    }

    public void doFilter(ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        String ip = request.getRemoteAddr();
        // servletRequest keeps the unwrapped request. request may be replaced by the multipart
        // wrapper below, and only that wrapper is passed on and cleaned up.
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        // Uses contains rather than equals because the header normally carries a boundary
        // parameter, e.g. multipart/form-data; boundary=abc. Parsing happens before the IP check,
        // so the body of a rejected upload is still read.
        if (request.getContentType() != null && request.getContentType().contains("multipart/form-data")) {
            request = multipartResolver.resolveMultipart(servletRequest);
        }
        if (log.isDebugEnabled()) {
            log.debug(request.getContentType());
            log.debug(servletRequest.getRequestURI());
            // Logs the parameter map of the unwrapped request, serialised with JsonUtil, only when
            // debug is on.
            log.debug(JsonUtil.toJson(servletRequest.getParameterMap()));
            log.debug("访问者IP[{}]", ip);

        }
        try {
            if (isAllowIp(ip)) {
                chain.doFilter(request, response);
            } else {
                if (log.isWarnEnabled()) {
                    log.warn("非法的IP[{}]访问:[{}]", ip, request.getLocalAddr());
                }
                writeRejectResponse(response);
            }
        } finally {
            // Cleanup runs after the chain returns or throws, and also on rejection, so files the
            // resolver spilled to disk are removed in every case.
            if (request instanceof MultipartHttpServletRequest) {
                multipartResolver.cleanupMultipart((MultipartHttpServletRequest) request);
            }
        }
    }


    private boolean isAllowIp(String ip) {
        return allowIpFacade.isAllowIp(ip);
    }

    private void writeRejectResponse(final ServletResponse response) {
        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setStatus(HttpStatus.FORBIDDEN.value());
    }


    public void destroy() {
    }
}
