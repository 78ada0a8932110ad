/*
 * Integration test against a running Keycloak: start.sh is launched once for all tests with
 * SKIP_BUILD set and its output in target/keycloak-it.log, and the tests wait until the mibetec
 * realm answers. Each login uses a plain HttpClient with its own cookie jar and follows redirects
 * by hand until Keycloak sends the client callback or shows a page. Users are then read through
 * the admin REST API. passwordLogin and googleLogin set the browser field that submitLogin and
 * follow reuse, so one of them must run first.
 */
package com.mibetec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Durch das echte Keycloak 26.5.6: startet ./start.sh wie im README (ohne erneuten Build),
 * meldet sich an wie ein Browser und liest die Benutzer ueber die Admin-REST-API.
 */
class MigrationIT {

    private static final String BASE = "http://localhost:8080";
    /**
     * Nothing listens here; follow stops at the first redirect to it, and the code is read from
     * the Location header.
     */
    private static final String REDIRECT = "http://localhost/cb";
    private static final String AUTH = BASE + "/realms/mibetec/protocol/openid-connect/auth"
            + "?client_id=mibetec-app&response_type=code&scope=openid&redirect_uri=" + REDIRECT;
    private static final Path LOG = Path.of("target/keycloak-it.log");
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The bash process; Keycloak runs as its descendant, so stopKeycloak must end the whole tree.
     */
    private static Process start;
    /**
     * Per-login client whose cookies carry the Keycloak session across the requests of one login.
     */
    private HttpClient browser;

    @BeforeAll
    static void startKeycloak() throws Exception {
        // Standard error is merged into the same log file that one test later searches.
        ProcessBuilder builder = new ProcessBuilder("bash", "start.sh").redirectErrorStream(true).redirectOutput(LOG.toFile());
        builder.environment().put("SKIP_BUILD", "true");
        start = builder.start();
        // Polls once a second for at most 300 tries and stops early if start.sh exits; both cases
        // end in fail.
        for (int second = 0; second < 300 && start.isAlive(); second++) {
            try {
                if (send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(BASE + "/realms/mibetec"))).statusCode() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // Keycloak startet noch
            }
            Thread.sleep(1000);
        }
        fail("Keycloak did not start, see " + LOG);
    }

    @AfterAll
    static void stopKeycloak() throws Exception {
        // Descendants are captured before destroy, because once bash is gone its children are no
        // longer listed under it.
        List<ProcessHandle> processes = start.descendants().toList();
        start.destroy();
        processes.forEach(ProcessHandle::destroy);
        start.waitFor(60, TimeUnit.SECONDS);
        for (ProcessHandle process : processes) {
            // get throws TimeoutException if a process is still alive after 60 seconds.
            process.onExit().get(60, TimeUnit.SECONDS);
        }
    }

    @Test
    void legacyUserIsMigratedAtFirstLoginAndThenCheckedLocally() throws Exception {
        // The first login finds no Keycloak user, so it goes through legacy migration; the
        // identical login at the end must still succeed once the user exists.
        assertLoggedIn(passwordLogin("ben@example.com", "ben-legacy"));

        JsonNode ben = user("ben@example.com");
        assertEquals("Ben Berger", ben.path("firstName").asText() + " " + ben.path("lastName").asText());
        assertTrue(ben.path("emailVerified").asBoolean());
        JsonNode attributes = ben.path("attributes");
        // Keycloak returns each attribute as an array of strings, hence path(0); the attribute
        // name is the failure message.
        Map.of("userId", "legacy-1001", "avatarUrl", "https://example.com/avatars/ben.png", "color", "#3366ff",
                "timezone", "Europe/Berlin", "locale", "de")
                .forEach((name, value) -> assertEquals(value, attributes.path(name).path(0).asText(), name));
        // Compared as the whole JSON array, so both order and count must match.
        assertEquals("[\"ws-10\",\"ws-11\"]", attributes.path("teamspaceIds").toString());

        assertLoggedIn(passwordLogin("ben@example.com", "ben-legacy"));
    }

    @Test
    void googleUserKnownToLegacyIsMigratedAndMapped() throws Exception {
        assertLoggedIn(googleLogin("anna", "anna-google"));

        JsonNode attributes = user("anna@example.com").path("attributes");
        assertEquals("legacy-1002", attributes.path("userId").path(0).asText());
        assertEquals("[\"ws-20\"]", attributes.path("teamspaceIds").toString());
        // Also requires this text in the Keycloak log written through start.sh.
        assertTrue(Files.readString(LOG).contains("Preprocessing federated identity"));
    }

    @Test
    void wrongOrUnknownCredentialsShowTheLoginFormAgain() throws Exception {
        // Creates a local user, so the three logins cover a wrong password for an existing user,
        // an unknown user and an unknown user with an empty password.
        admin(HttpRequest.newBuilder(URI.create(BASE + "/admin/realms/mibetec/users")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"local@example.com\",\"enabled\":true,"
                        + "\"credentials\":[{\"type\":\"password\",\"value\":\"local-pass\"}]}")));

        assertLoginForm(passwordLogin("local@example.com", "wrong-pass"));
        assertLoginForm(passwordLogin("nobody@example.com", "nobody-pass"));
        assertLoginForm(passwordLogin("nobody@example.com", ""));
    }

    @Test
    void googleUserUnknownToLegacyIsOnboardedWithoutLegacyData() throws Exception {
        assertLoggedIn(googleLogin("dora", "dora-google"));

        JsonNode dora = user("dora@example.com");
        assertEquals("dora", dora.path("username").asText());
        // The attribute must be absent, not merely empty.
        assertTrue(dora.path("attributes").path("userId").isMissingNode());
    }

    private HttpResponse<String> passwordLogin(String username, String password) throws Exception {
        // A fresh client each time, so no session cookie leaks from an earlier login.
        browser = newBrowser();
        return submitLogin(send(browser, HttpRequest.newBuilder(URI.create(AUTH))), username, password);
    }

    private HttpResponse<String> googleLogin(String username, String password) throws Exception {
        browser = newBrowser();
        // The href on the login page is a path, which is why BASE is prepended.
        String google = find(send(browser, HttpRequest.newBuilder(URI.create(AUTH))).body(), "href=\"([^\"]*/broker/google/login[^\"]*)\"");
        // follow leads through the broker redirects to the provider's login form, which
        // submitLogin then fills in.
        return submitLogin(follow(send(browser, HttpRequest.newBuilder(URI.create(BASE + google)))), username, password);
    }

    /** Schickt das Login-Formular der Seite ab und folgt den Weiterleitungen bis zur App oder zur naechsten Seite. */
    private HttpResponse<String> submitLogin(HttpResponse<String> page, String username, String password) throws Exception {
        String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        // The form's action attribute is already an absolute URL, so it is used as is.
        return follow(send(browser, HttpRequest.newBuilder(URI.create(find(page.body(), "action=\"([^\"]+)\"")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))));
    }

    private HttpResponse<String> follow(HttpResponse<String> response) throws Exception {
        while (response.statusCode() / 100 == 3 && !location(response).startsWith(REDIRECT)) {
            response = send(browser, HttpRequest.newBuilder(URI.create(BASE).resolve(location(response))));
        }
        return response;
    }

    private static void assertLoggedIn(HttpResponse<String> response) {
        // Logged in means a redirect to the callback with a code parameter; the message with
        // status and body is built only on failure.
        assertTrue(location(response).startsWith(REDIRECT + "?") && location(response).contains("code="),
                () -> response.statusCode() + " " + response.body());
    }

    private static void assertLoginForm(HttpResponse<String> response) {
        // A repeated login form is a 200 page that has both the form and the feedback text of an
        // error.
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("id=\"kc-form-login\"") && response.body().contains("kc-feedback-text"), response::body);
    }

    private static JsonNode user(String email) throws Exception {
        // exact=true matches the whole email, and briefRepresentation=false makes the response
        // include attributes; exactly one user must match.
        JsonNode users = mapper.readTree(admin(HttpRequest.newBuilder(URI.create(
                BASE + "/admin/realms/mibetec/users?exact=true&briefRepresentation=false&email=" + email))).body());
        assertEquals(1, users.size(), users::toString);
        return users.get(0);
    }

    private static HttpResponse<String> admin(HttpRequest.Builder request) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        // Fetches a new master-realm admin token for every call, using the password grant of
        // admin-cli.
        String token = mapper.readTree(send(client, HttpRequest.newBuilder(URI.create(BASE + "/realms/master/protocol/openid-connect/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=admin-cli&username=admin&password=admin")))
                .body()).path("access_token").asText();
        HttpResponse<String> response = send(client, request.header("Authorization", "Bearer " + token));
        // Any 3xx or error status fails the test with the response body as the message.
        assertTrue(response.statusCode() < 300, response::body);
        return response;
    }

    /** Keycloak setzt seine Cookies "Secure"; der CookieManager gaebe sie ueber http sonst nicht zurueck. */
    private static HttpClient newBrowser() {
        // A null store makes CookieManager use its default in-memory store.
        CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        return HttpClient.newBuilder().cookieHandler(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                // get and put apply the same http-to-https rewrite, so the store sees one scheme
                // for a host.
                return cookies.get(URI.create(uri.toString().replaceFirst("^http:", "https:")), headers);
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) throws IOException {
                cookies.put(URI.create(uri.toString().replaceFirst("^http:", "https:")), headers);
            }
        }).build();
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        // Gives an empty string when there is no Location header, so the startsWith checks simply
        // fail.
        return response.headers().firstValue("Location").orElse("");
    }

    private static String find(String html, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        assertTrue(matcher.find(), () -> regex + " not in " + html);
        // HTML escapes & in attribute values, so query strings in the returned URL are turned back
        // into plain &.
        return matcher.group(1).replace("&amp;", "&");
    }
}
