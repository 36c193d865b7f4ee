/*
 * Checks that asking for the current user throws an AuthenticationException when the request
 * carries no user.
 */
package de.zenbenex.web.auth.internal;

import de.zenbenex.web.auth.AuthenticationException;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

class UserProviderImplTest {

    @Test
    void getUserOrFailThrowsOnRequestWithoutUser() {
        // A bare Mockito mock answers every call with null or an empty default, so nothing on this
        // request names a user.
        HttpServletRequest request = mock(HttpServletRequest.class);
        assertThrows(AuthenticationException.class, () -> new UserProviderImpl(() -> request).getUserOrFail());
    }
}
