/*
 * Guice module that binds UserProvider to UserProviderImpl, so any injected UserProvider receives
 * that implementation.
 */
package de.zenbenex.web.config;

import com.google.inject.AbstractModule;

import de.zenbenex.web.auth.UserProvider;
import de.zenbenex.web.auth.internal.UserProviderImpl;

public class WebBaseModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(UserProvider.class).to(UserProviderImpl.class);
    }
}
