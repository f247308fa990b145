/*
 * Servlet filter that lets a request through only when the admin allow-list check in AllowIpFacade
 * accepts the client's remote address. Otherwise it answers 403 with no body and stops the chain.
 * The facade bean is looked up once in init from the root Spring web context, so that context must
 * already exist when the container initialises this filter.
 */
package com.gallaza.charge.web;

import com.gallaza.charge.facade.AllowIpFacade;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 管理后台的IP 过滤
 */
public class AdminIpFilter implements Filter {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private AllowIpFacade allowIpFacade;

    public void init(final FilterConfig config) throws ServletException {
        ServletContext sc = config.getServletContext();

        WebApplicationContext ctx = WebApplicationContextUtils
                .getRequiredWebApplicationContext(sc);
        // getRequiredWebApplicationContext throws IllegalStateException when no root context is
        // registered, so filter startup fails rather than the first request.
        allowIpFacade = ctx.getBean(AllowIpFacade.class);
    }

    public void doFilter(final ServletRequest request,
                         final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // getRemoteAddr is the address of the direct peer, so behind a proxy the allow-list sees
        // the proxy's address.
        String ip = request.getRemoteAddr();

        if (log.isDebugEnabled()) {
            log.debug("访问者IP[{}]", ip);
        }
        if (isAllowIp(ip)) {
            chain.doFilter(request, response);
        } else {
            if (log.isWarnEnabled()) {
                log.warn("非法的IP[{}]访问:[{}]", ip, request.getLocalAddr());
            }
            writeRejectResponse(response);
        }
    }


    private boolean isAllowIp(String ip) {
        return allowIpFacade.isAllowAdminIp(ip);
    }

    /**
     * Only the status is set. Nothing is written to the body and the chain is not invoked, so
     * later filters and servlets never see the request.
     */
    private void writeRejectResponse(final ServletResponse response) {
        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setStatus(HttpStatus.FORBIDDEN.value());
    }

    public void destroy() {
    }
}
