/*
 * Runs a small Jetty server wired through Guice, with a shared token-to-user map as the whole user
 * store. The /login servlet stores a fresh random token for the given user and has the AuthFilter
 * set it on the response. Later requests pass through the AuthFilter, which resolves the token
 * through the bound AuthFunction, a lookup in that map. The /me servlet then prints the user that
 * the UserProvider holds. The map is static and shared by every server started in the same JVM.
 */
package de.zenbenex.web.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;

import de.zenbenex.web.auth.AuthFunction;
import de.zenbenex.web.auth.UserProvider;
import de.zenbenex.web.config.WebBaseModule;
import de.zenbenex.web.filter.AuthFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example application: token to user map, login and a page that shows the current user.
 */
public class ExampleServer {

    /**
     * Maps a login token to its user name; written by LoginServlet and read by the AuthFunction,
     * possibly from different request threads.
     */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until the server stops.
        start(8080).join();
    }

    /**
     * A port of 0 lets the system pick a free port; server.getURI() then reports the real one.
     */
    public static Server start(int port) throws Exception {
        Injector injector = Guice.createInjector(new WebBaseModule(), new ServletModule() {
            @Override
            protected void configureServlets() {
                bind(AuthFunction.class).toInstance(token -> Optional.ofNullable(USERS.get(token)));
                // /login is exempt from authentication, because a caller has no token before
                // logging in.
                filter("/*").through(AuthFilter.class, Map.of(AuthFilter.NO_AUTH_PARAM, "/login"));
                serve("/login").with(LoginServlet.class);
                serve("/me").with(MeServlet.class);
            }
        });
        ServletContextHandler context = new ServletContextHandler();
        // GuiceFilter hands each plain request to the filters and servlets declared in
        // configureServlets.
        context.addFilter(new FilterHolder(injector.getInstance(GuiceFilter.class)), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        // The context needs a servlet mapped at "/" so that requests enter its filter chain and
        // reach GuiceFilter.
        context.addServlet(DefaultServlet.class, "/");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Guice servlet only accepts filters and servlets bound as singletons.
     */
    @Singleton
    static class LoginServlet extends HttpServlet {

        private final AuthFilter authFilter;

        @Inject
        LoginServlet(AuthFilter authFilter) {
            this.authFilter = authFilter;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String user = request.getParameter("user");
            // Each login gets a new random token, so logging in twice as the same user leaves two
            // valid tokens.
            String token = UUID.randomUUID().toString();
            USERS.put(token, user);
            // The cookie is set before the body is written, because headers can no longer change
            // once the response is committed.
            authFilter.doAuth(response, token);
            response.getWriter().println("logged in as " + user);
        }
    }

    @Singleton
    static class MeServlet extends HttpServlet {

        private final UserProvider userProvider;

        @Inject
        MeServlet(UserProvider userProvider) {
            this.userProvider = userProvider;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // With no resolved user this throws, and the exception surfaces as a server error.
            response.getWriter().println(userProvider.getUserOrFail());
        }
    }
}
