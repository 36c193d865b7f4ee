/*
 * Unchecked exception that has no message or cause of its own.
 */
package de.zenbenex.web.auth;

public class AuthenticationException extends RuntimeException {
}
