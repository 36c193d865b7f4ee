/*
 * Declares a function type that maps a String to an optional String.
 */
package de.zenbenex.web.auth;

import java.util.Optional;
import java.util.function.Function;

public interface AuthFunction extends Function<String, Optional<String>> {}
