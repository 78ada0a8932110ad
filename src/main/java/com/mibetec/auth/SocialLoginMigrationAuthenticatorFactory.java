/*
 * Registers SocialLoginMigrationAuthenticator with Keycloak under jit-social-login-authenticator
 * and describes it in the flow editor. create resolves the authenticator from CDI so that its
 * injected MigrationService is present. The only admin setting is migrateUrl, which
 * MigrationService reads by that key from the execution's config before posting the ID token.
 */
package com.mibetec.auth;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

@ApplicationScoped
public class SocialLoginMigrationAuthenticatorFactory implements AuthenticatorFactory {

    /**
     * Flow executions refer to the authenticator by this id, so renaming it detaches existing flow
     * configuration.
     */
    public static final String PROVIDER_ID = "jit-social-login-authenticator";
    private static final Logger logger = Logger.getLogger(SocialLoginMigrationAuthenticatorFactory.class.toString());


    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "JIT SocialLogin Authenticator";
    }

    @Override
    public String getReferenceCategory() {
        return "";
    }

    @Override
    public Authenticator create(KeycloakSession keycloakSession) {
        // Every call resolves the same application-scoped bean, so all flow executions share one
        // authenticator.
        return CDI.current().select(SocialLoginMigrationAuthenticator.class).get();
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isConfigurable() {
        // Enables the config form. MigrationService calls getAuthenticatorConfig().getConfig(), so
        // the execution needs a saved config.
        return true;
    }


    @Override
    public void init(org.keycloak.Config.Scope config) {
        // keine globalen Konfig-Werte
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // CONDITIONAL is not offered, so the execution can only be required, alternative or
        // disabled.
        return new AuthenticationExecutionModel.Requirement[] {
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.DISABLED
        };
    }

    @Override
    public boolean isUserSetupAllowed() {
        // False means no required action is offered for setting this step up per user.
        return false;
    }

    @Override
    public String getHelpText() {
        return "JIT SocialLogin migration";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        List<ProviderConfigProperty> config = new ArrayList<>();
        ProviderConfigProperty migrateUrl = new ProviderConfigProperty();
        // The key must stay migrateUrl because MigrationService looks the endpoint up by exactly
        // this name.
        migrateUrl.setName("migrateUrl");
        migrateUrl.setLabel("Legacy migration URL");
        migrateUrl.setType(ProviderConfigProperty.STRING_TYPE);
        migrateUrl.setHelpText("Migration endpoint");
        config.add(migrateUrl);

        return config;
    }


}
