/*
 * Runs during a brokered social login to match the external identity to a user from the legacy
 * system. authenticate reads the brokered identity that Keycloak saved in the authentication
 * session and pulls the id_token out of the provider's token JSON with extractIdToken. It hands
 * that token to MigrationService, which asks the legacy endpoint and maps the answer to a Keycloak
 * user. If a user comes back, this step succeeds. If none comes back, the session gets an
 * onboarding note and the flow moves on. Any I/O, runtime or interrupt failure shows an error page
 * instead.
 */
package com.mibetec.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibetec.domain.MigrationService;
import com.mibetec.domain.model.IdToken;

import io.quarkus.arc.Unremovable;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.logging.Logger;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.broker.util.SerializedBrokeredIdentityContext;
import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

@Unremovable
@ApplicationScoped
public class SocialLoginMigrationAuthenticator implements Authenticator {

    private static final Logger logger = Logger.getLogger(SocialLoginMigrationAuthenticator.class.toString());

    @Inject
    MigrationService migrationService;

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        logger.info("Authenticating user using SocialLoginMigrationAuthenticator");
        // Reads the brokered identity that first-broker-login handling stored in the
        // authentication session under the BROKERED_CONTEXT note.
        SerializedBrokeredIdentityContext serializedCtx = SerializedBrokeredIdentityContext.readFromAuthenticationSession(context.getAuthenticationSession(), "BROKERED_CONTEXT");
        // Deserializing needs both sessions to rebuild the context, including the provider's raw
        // token string that is used below.
        BrokeredIdentityContext ctx = serializedCtx.deserialize(context.getSession(),context.getAuthenticationSession());
        logger.info("Token received from identity provider");

        // Hole das ID-Token aus dem Token-JSON
        IdToken idToken = new IdToken(extractIdToken(ctx.getToken()));
        UserModel user = null;
        try {
            // A null result means the legacy endpoint answered with a status other than 200.
            user = migrationService.migrate(context, idToken);
        } catch (IOException | RuntimeException | InterruptedException e) {
            logger.info("Failed to authenticate using SocialLoginMigrationAuthenticator");
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            context.failureChallenge(AuthenticationFlowError.INTERNAL_ERROR, context.form()
                    .setError("identityProviderUnexpectedErrorMessage")
                    .createErrorPage(Response.Status.INTERNAL_SERVER_ERROR));
            // Returning here keeps success or attempted from being called after the failure
            // challenge has been set.
            return;
        }

        if (user != null) {
            // Benutzer vorhanden -> Authentifizierung erfolgreich
            context.setUser(user);
            context.success();
        } else {
            // Leaves an onboarding note in the authentication session for later steps. attempted()
            // lets the flow continue without marking this step as passed or failed.
            context.getAuthenticationSession().setAuthNote("onboarding", "true");
            context.attempted();
        }

    }

    /**
     * Parses the token endpoint response and returns its id_token field as text. It returns null
     * when the field is missing or the string cannot be parsed. For example,
     * {"access_token":"a","id_token":"x"} yields x.
     */
    public String extractIdToken(String tokenJsonString) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(tokenJsonString);
            JsonNode idTokenNode = root.get("id_token");
            if (idTokenNode == null) {
                return null;
            }
            return idTokenNode.asText();
        } catch (Exception e) {
            logger.info("Error parsing ID Token");
        }
        return null; // im Fehlerfall
    }


    @Override
    public void action(AuthenticationFlowContext authenticationFlowContext) {

    }

    @Override
    public boolean requiresUser() {
        // False lets this step run before any user is attached to the flow, as is the case on a
        // first broker login.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {
        return false;
    }

    @Override
    public void setRequiredActions(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {

    }

    @Override
    public void close() {

    }
}
