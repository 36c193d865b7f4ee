/*
 * Starts the example server on a free port and drives it with the JDK HTTP client. For each of two
 * users it logs in, checks the returned cookie, and replays that cookie to /me to read the same
 * name back. It then shows that no cookie, or an unknown token, yields an error without leaking
 * either logged-in name.
 */
package de.zenbenex.web.example;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExampleServerTest {

    private final HttpClient client = HttpClient.newHttpClient();

    @Test
    void loginSetsCookieThatMeResolvesAndOthersAreRefused() throws Exception {
        Server server = ExampleServer.start(0);
        try {
            URI base = server.getURI();
            for (String user : new String[] {"alice", "bob"}) {
                HttpResponse<String> login = get(base.resolve("/login?user=" + user), null);
                assertEquals(200, login.statusCode());
                String setCookie = login.headers().firstValue("Set-Cookie").orElseThrow();
                // The filter's cookie is named auth-cookie here and is scoped to the whole site.
                assertTrue(setCookie.matches("auth-cookie=[^;]+; Path=/"), setCookie);
                // Only the name=value part goes back in the Cookie header; attributes such as Path
                // are dropped.
                HttpResponse<String> me = get(base.resolve("/me"), setCookie.split(";")[0]);
                assertEquals(200, me.statusCode());
                assertEquals(user, me.body().trim());
            }
            // null sends no Cookie header at all; the second case sends a well-formed cookie whose
            // token was never issued.
            for (String cookie : new String[] {null, "auth-cookie=unknown"}) {
                HttpResponse<String> me = get(base.resolve("/me"), cookie);
                // The exception from the filter or from getUserOrFail is not mapped to a status,
                // so Jetty answers 500.
                assertEquals(500, me.statusCode());
                assertFalse(me.body().contains("alice") || me.body().contains("bob"));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    private HttpResponse<String> get(URI uri, String cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri);
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
