/*
 * Tests AuthFilter with a stub AuthFunction that maps only the token "good" to alice and rejects
 * anything else. Before each test the filter is initialised to read a cookie named "token" and to
 * let /open and /login pass without a token. Requests are mocks that answer only their servlet
 * path and cookies. Passing requests must reach the chain, and a known token must also be stored
 * in the UserProvider. Refused requests must throw AuthenticationException without touching the
 * chain.
 */
package de.zenbenex.web.filter;

import de.zenbenex.web.auth.AuthenticationException;
import de.zenbenex.web.auth.UserProvider;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class AuthFilterTest {

    private final UserProvider userProvider = mock(UserProvider.class);
    private final FilterChain chain = mock(FilterChain.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    /**
     * Tokens are compared exactly, so only "good" resolves, and it always resolves to alice.
     */
    private final AuthFilter filter = new AuthFilter(
            token -> token.equals("good") ? Optional.of("alice") : Optional.empty(), userProvider);

    @BeforeEach
    void init() throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        // The filter reads its settings by enumerating parameter names, so both names must be
        // listed here as well as stubbed below.
        when(config.getInitParameterNames()).thenReturn(Collections.enumeration(
                List.of(AuthFilter.TOKEN_COOKIE_NAME_PARAM, AuthFilter.NO_AUTH_PARAM)));
        when(config.getInitParameter(AuthFilter.TOKEN_COOKIE_NAME_PARAM)).thenReturn("token");
        // A comma-and-space separated list; /login passing below shows the entries are matched
        // after that separator.
        when(config.getInitParameter(AuthFilter.NO_AUTH_PARAM)).thenReturn("/open, /login");
        filter.init(config);
    }

    @Test
    void exemptPathAndKnownTokenPass() throws Exception {
        HttpServletRequest open = request("/login");
        filter.doFilter(open, response, chain);
        verify(chain).doFilter(open, response);
        // /me is not exempt, so this request passes only because its token resolves.
        HttpServletRequest known = request("/me", new Cookie("token", "good"));
        filter.doFilter(known, response, chain);
        verify(userProvider).setUser("alice");
        verify(chain).doFilter(known, response);
    }

    @Test
    void onlyFirstCookieOfConfiguredNameCounts() throws Exception {
        // A later cookie with a good token does not rescue a bad first one.
        assertRefused(request("/me", new Cookie("token", "bad"), new Cookie("token", "good")));
        // auth-cookie is the name ExampleServer uses without configuration; here the name was
        // changed to "token", so this cookie is ignored.
        assertRefused(request("/me", new Cookie("auth-cookie", "good")));
        // Neither refused request may store a user.
        verify(userProvider, never()).setUser("alice");
    }

    private void assertRefused(HttpServletRequest request) throws Exception {
        assertThrows(AuthenticationException.class, () -> filter.doFilter(request, response, chain));
        verify(chain, never()).doFilter(request, response);
    }

    private static HttpServletRequest request(String path, Cookie... cookies) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn(path);
        // Like a real servlet request, getCookies gives null, not an empty array, when no cookie
        // is sent.
        when(request.getCookies()).thenReturn(cookies.length == 0 ? null : cookies);
        return request;
    }
}
