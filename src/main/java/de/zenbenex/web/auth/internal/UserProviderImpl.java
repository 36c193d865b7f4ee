/*
 * Keeps the current user name as an attribute on the HTTP request from the injected provider, so
 * it lasts only for that request. setUser writes it, getUser reads it back, and getUserOrFail
 * turns a missing user into an AuthenticationException.
 */
package de.zenbenex.web.auth.internal;

import de.zenbenex.web.auth.AuthenticationException;
import de.zenbenex.web.auth.UserProvider;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the user as an attribute of the current request.
 */
public class UserProviderImpl implements UserProvider {

    /**
     * The class-name prefix keeps this key from clashing with other request attributes.
     */
    private static final String USER_ATTRIBUTE = UserProviderImpl.class.getName() + ".user";

    /**
     * get() is called on each use rather than once, so a scoped binding can return whichever
     * request is current.
     */
    private final Provider<HttpServletRequest> requestProvider;

    @Inject
    public UserProviderImpl(Provider<HttpServletRequest> requestProvider) {
        this.requestProvider = requestProvider;
    }

    @Override
    public Optional<String> getUser() {
        // An unset attribute gives an empty Optional.
        return Optional.ofNullable((String) requestProvider.get().getAttribute(USER_ATTRIBUTE));
    }

    @Override
    public String getUserOrFail() {
        return getUser().orElseThrow(AuthenticationException::new);
    }

    @Override
    public void setUser(String user) {
        // Under the Servlet API, passing null removes the attribute, so getUser then returns
        // empty.
        requestProvider.get().setAttribute(USER_ATTRIBUTE, user);
    }
}
