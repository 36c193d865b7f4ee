/*
 * Gets and sets an optional user string.
 */
package de.zenbenex.web.auth;

import java.util.Optional;

public interface UserProvider {
    Optional<String> getUser();

    /**
     * Throws AuthenticationException when getUser returns an empty Optional.
     */
    default String getUserOrFail() {
        return getUser()
                .orElseThrow(AuthenticationException::new);
    }

    void setUser(String user);
}
