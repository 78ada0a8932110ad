/*
 * Talks to the legacy migration endpoint and turns its answer into Keycloak users. Two entry
 * points share one HTTP path. The ID-token variant posts an empty request with the token in the
 * Authorization header. The form variant first checks a local user's password, and only for
 * unknown usernames posts the username and password as JSON. Both read the endpoint from the
 * migrateUrl entry of the current execution's config, send through performRequest, and treat any
 * status other than 200 as "no legacy user". A legacy user is passed to LegacyUserMapper; for
 * password logins, the entered password is also stored locally.
 */
package com.mibetec.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibetec.domain.model.IdToken;
import com.mibetec.domain.model.LegacyUser;
import com.mibetec.domain.model.MigrateRequest;

import io.quarkus.arc.Unremovable;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Logger;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

@Unremovable
@ApplicationScoped
public class MigrationService {

    private static final Logger logger = Logger.getLogger(MigrationService.class.toString());

    /**
     * One ObjectMapper is shared by all calls of this application-scoped bean. Jackson's
     * ObjectMapper is thread-safe once configured.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public UserModel migrate(AuthenticationFlowContext context, IdToken idToken) throws IOException, InterruptedException {
        // The URL is read on every call, so a changed admin setting applies at the next login
        // without a restart.
        String migrateUrl = context.getAuthenticatorConfig().getConfig().get("migrateUrl");
        LegacyUser legacyUser = getLegacyUser(idToken, migrateUrl);
        // Null here means a non-200 response, and the social authenticator then sets the
        // onboarding note instead of failing.
        if (legacyUser == null) {
            return null;
        }
        RealmModel realm = context.getRealm();
        KeycloakSession session = context.getSession();
        UserProvider users = session.users();
        return LegacyUserMapper.mapToUserModel(users, realm, legacyUser);
    }

    /**
     * Returns the local user when the password matches, or a newly migrated user when the legacy
     * endpoint accepts the credentials, and null otherwise. Only the legacy-rejection path also
     * sets a failure challenge, so a null from a wrong local password leaves the challenge to the
     * caller.
     */
    public UserModel migrate(AuthenticationFlowContext context) throws IOException, InterruptedException {

            // Holt die Formulardaten aus dem Request
            MultivaluedMap<String, String> formData =context.getHttpRequest().getDecodedFormParameters();

            // Extrahiere Benutzername und Passwort aus den Formulardaten
            String username = formData.getFirst("username");
            String password = formData.getFirst("password");

            RealmModel realm = context.getRealm();
            KeycloakSession session = context.getSession();
            UserProvider users = session.users();
            // A user who already exists locally is never sent to the legacy endpoint, even when
            // the local password check fails.
            UserModel user = users.getUserByUsername(realm, username);
            if (user != null) {
                // Lokaler Fall: Prüfe das Passwort
                boolean valid = user.credentialManager().isValid(UserCredentialModel.password(password, false));
                if (valid) {
                    return user;
                }
                return null;
            } else {
                // Lokaler Benutzer nicht vorhanden: Passwort gegen Legacy-Service prüfen
                String migrateUrl = context.getAuthenticatorConfig().getConfig().get("migrateUrl");

                // Reached only when no local user has this username, so the legacy endpoint
                // decides whether the credentials are valid.
                LegacyUser legacyUser = getLegacyUser(username, password, migrateUrl);
                if (legacyUser != null) {
                    // Fall: Legacy-Service erfolgreich -> Benutzer anlegen
                    UserModel newUser = LegacyUserMapper.mapToUserModel(users, realm, legacyUser);
                    // Storing the entered password lets a later login that finds this user locally
                    // be checked without calling the legacy endpoint.
                    newUser.credentialManager().updateCredential(UserCredentialModel.password(password, false));
                  return newUser;
                } else {
                    // Fall: Legacy-Service fehlgeschlagen -> Authentifizierungsfehler
                    context.failureChallenge(
                            AuthenticationFlowError.INVALID_USER,
                            context.form()
                                    .setError("error-invalid-credentials")
                                    .createLoginUsernamePassword()
                    );
                    // The failure challenge is already set, so callers must not call success when
                    // they get this null.
                    return null;
                }
            }
        }


    /**
     * Sends no body. The legacy endpoint identifies the person from the Authorization header built
     * by IdToken.toBearer.
     */
    public LegacyUser getLegacyUser(IdToken idToken, String migrateUrl) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(migrateUrl))
                .header("Authorization", idToken.toBearer())
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        return performRequest(request);
    }

    public LegacyUser getLegacyUser(String username, String password, String migrateUrl) throws IOException, InterruptedException {
        logger.info("fetching user: "+username);

        MigrateRequest migrateRequest = new MigrateRequest(username, password);
        // Serialized with the shared mapper and sent as the JSON request body.
        String jsonBody = mapper.writeValueAsString(migrateRequest);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(migrateUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();

        return performRequest(request);
    }

    private LegacyUser performRequest(HttpRequest request) throws IOException, InterruptedException {
        // A new client with default settings is built for every request. send blocks the login
        // thread until the response arrives or fails.
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Only exactly 200 counts. Other 2xx codes such as 201, and all error statuses, return
        // null, while network failures surface as IOException.
        if (response.statusCode() == 200) {

            // The body must be JSON that Jackson can bind to LegacyUser. A malformed body throws,
            // and the social authenticator turns that into an error page.
            return mapper.readValue(response.body(), LegacyUser.class);
        }

        logger.info("Error from migrate endpoint: "+response.statusCode());
        return null;
    }
}
