/*
 * Keycloak login step: shows the username and password form, and on submit lets
 * MigrationService.migrate resolve the user from the flow context; a returned user ends the step
 * with success, otherwise the form comes back with an error.
 */
package com.mibetec.auth;

import com.mibetec.domain.MigrationService;

import io.quarkus.arc.Unremovable;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.logging.Logger;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

@Unremovable
@ApplicationScoped
public class MibetecAuthenticator implements Authenticator {

    private static final Logger logger = Logger.getLogger(MibetecAuthenticator.class.toString());

    @Inject
    MigrationService migrationService;

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        context.challenge(context.form().createLoginUsernamePassword());
    }

    @Override
    public void action(AuthenticationFlowContext context) {
        UserModel user = null;
        try {
            // IO and interrupt failures are only logged and leave user null, so they end in the
            // same error form as wrong credentials.
            user = migrationService.migrate(context);
        } catch (IOException | InterruptedException e) {
            logger.warning("Legacy migration failed: " + e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }

        // A status already set on the context during migrate is left alone; the error form is
        // shown only when no status is set.
        if (user != null) {
            context.setUser(user);
            context.success();
        } else if (context.getStatus() == null) {
            // Lokales Passwort falsch oder Legacy-Service nicht erreichbar
            context.failureChallenge(
                    AuthenticationFlowError.INVALID_CREDENTIALS,
                    context.form()
                            .setError("error-invalid-credentials")
                            .createLoginUsernamePassword()
            );
        }
    }

    @Override
    public boolean requiresUser() {
        // The step runs before any user is known, because migrate is what finds the user.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {

    }

    @Override
    public void close() {

    }
}
