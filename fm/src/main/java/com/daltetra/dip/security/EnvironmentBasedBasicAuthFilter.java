/*
 * Servlet filter that protects each request it covers with HTTP Basic authentication against one
 * username and password taken from two environment variables. The constructor reads both
 * variables, and init refuses to start the filter when either is missing. doFilter decodes the
 * Basic header and answers 401 with a Basic challenge when credentials are absent or wrong. A
 * request goes down the chain only when both user and password match exactly.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.security.auth.APIAuthUtils;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class EnvironmentBasedBasicAuthFilter implements Filter {

    private final String username;
    private final String password;
    private final String realm = "Protected";

    /**
     * Read once, when the filter is built; later changes to the environment do not affect this
     * instance.
     */
    public EnvironmentBasedBasicAuthFilter() {
        username = System.getenv("DKU_BASIC_AUTH_FILTER_USER");
        password = System.getenv("DKU_BASIC_AUTH_FILTER_PASSWORD");
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Throwing here keeps the filter out of service, so doFilter never runs with a null
        // username or password.
        if (username == null) {
            throw new ServletException("no username");
        }
        if (password  == null) {
            throw new ServletException("no password");
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        APIAuthUtils.BasicCredential cred = APIAuthUtils.decodeBasicAuthentication(request);

        // A request without Basic credentials gets a 401 with a Basic challenge.
        if (cred == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No credentials");
            return;
        }
        // Case-sensitive match on both parts; for example, user "Admin" fails against "admin".
        if (!username.equals(cred.user) || !password.equals(cred.password)) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
            return;
        }
            // Reached only when both the user and the password matched.
            filterChain.doFilter(servletRequest, servletResponse);

    }

    @Override
    public void destroy() {
    }
}
