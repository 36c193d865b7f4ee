package de.zenbenex.web.auth.internal;

import de.zenbenex.web.auth.AuthenticationException;
import de.zenbenex.web.auth.UserProvider;

import java.util.Optional;

/**
 * Subclasses supply storage through getUser and setUser.
 */
public abstract class UserProviderImpl implements UserProvider {

    @Override
    public abstract Optional<String> getUser();

    @Override
    public String getUserOrFail() {
        // An absent user becomes an AuthenticationException, so callers never receive null or an
        // empty value.
        return getUser().orElseThrow(AuthenticationException::new);
    }

    @Override
    public abstract void setUser(String user);
}
