/*
 * Guards requests with a token cookie, except for servlet paths listed in the noAuth init
 * parameter. init reads the parameters once, and doFilter then runs checkAuth before handing the
 * request down the chain. A failed check throws AuthenticationException, so the chain is not
 * reached. A found cookie's value goes to AuthFunction, and the user name it returns is stored in
 * the injected UserProvider. doAuth writes a token cookie under the same configured name.
 */
package de.zenbenex.web.filter;

import com.google.common.base.Splitter;

import de.zenbenex.web.auth.AuthFunction;
import de.zenbenex.web.auth.AuthenticationException;
import de.zenbenex.web.auth.UserProvider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple token authentication filter.
 * Init parameters:<br>
 * - <i>tokenCookieName</i>: name of auth cookie (default: auth-cookie)<br>
 * - <i>noAuth</i>: list of paths which do not need auth. Values are comma separated.
 * For example: "/api/doSomething,/api/doSomethingAsWell"
 * @see AuthFunction
 */
@Singleton
public class AuthFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AuthFilter.class);

    private static final String DEFAULT_TOKEN_COOKIE_NAME = "auth-cookie";
    public static final String TOKEN_COOKIE_NAME_PARAM = "tokenCookieName";
    public static final String NO_AUTH_PARAM = "noAuth";

    private final AuthFunction authFunction;
    private final UserProvider userProvider;

    /**
     * Stays null when the noAuth parameter is not given, and then every path needs a token.
     */
    private List<String> noAuth;
    private String tokenCookieName;

    @Inject
    public AuthFilter(AuthFunction authFunction, UserProvider userProvider) {
        this.authFunction = authFunction;
        this.userProvider = userProvider;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        log.debug("filter: {}", filterConfig.getFilterName());
        Enumeration<String> initParameterNames = filterConfig.getInitParameterNames();
        while (initParameterNames.hasMoreElements()) {
            String name = initParameterNames.nextElement();
            log.debug("{}: {}", name, filterConfig.getInitParameter(name));
            if (name.equals(NO_AUTH_PARAM)) {
                // For example, "/api/a, /api/b" gives ["/api/a", "/api/b"], because trimResults
                // drops the spaces around each comma.
                noAuth = Splitter.on(",").trimResults().splitToList(filterConfig.getInitParameter(name));
            }
            if (name.equals(TOKEN_COOKIE_NAME_PARAM)) {
                tokenCookieName = filterConfig.getInitParameter(name);
            }
        }
        // Falls back to "auth-cookie" when no tokenCookieName parameter was given.
        if (tokenCookieName == null) {
            tokenCookieName = DEFAULT_TOKEN_COOKIE_NAME;
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String servletPath = httpRequest.getServletPath();
        // The check runs before the chain, so a request without a valid token throws here and
        // never reaches later filters or the servlet.
        checkAuth(httpRequest, servletPath);
        chain.doFilter(request, response);
    }

    private void checkAuth(HttpServletRequest httpRequest, String servletPath) {
        // Matching uses exact list equality, so "/api/a/" or "/api/a/x" is not excused by an entry
        // "/api/a".
        if (noAuth != null && noAuth.contains(servletPath)) {
            log.debug("no auth needed for {}", servletPath);
            return;
        }

        log.debug("checking auth for path: {}", servletPath);
        if (httpRequest.getCookies() != null) {
            for (Cookie cookie : httpRequest.getCookies()) {
                // Only the first cookie with the configured name is checked; the return skips any
                // later cookie with the same name.
                if (cookie.getName().equals(tokenCookieName)) {
                    checkCookieToken(cookie);
                    return;
                }
            }
        }
        // Reached when the request has no cookies or none carries the configured name.
        throw new AuthenticationException();
    }

    /**
     * Relies on init having set tokenCookieName; path "/" makes the browser send the cookie with
     * requests to every path.
     */
    public void doAuth(HttpServletResponse response, String token) {
        Cookie cookie = new Cookie(tokenCookieName, token);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    private void checkCookieToken(Cookie cookie) {
        Optional<String> user = authFunction.apply(cookie.getValue());
        // An empty Optional from AuthFunction means the token was rejected.
        if (!user.isPresent()) {
            throw new AuthenticationException();
        }
        // Stores the resolved user name so later code can read it through UserProvider.
        userProvider.setUser(user.get());
    }

    @Override
    public void destroy() {

    }
}
