/*
 * Registers an authenticator with Keycloak under the id mibetec-authenticator and describes it for
 * the admin console. When Keycloak calls create, the instance comes from the CDI container instead
 * of being built here, so fields injected into MibetecAuthenticator are filled.
 * getConfigProperties declares three settings that an administrator enters for each flow
 * execution. The saved values are later looked up by key from the execution's authenticator
 * config, so the names set here must match those lookups.
 */
package com.mibetec.auth;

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

public class MibetecAuthenticatorFactory implements AuthenticatorFactory {

    /**
     * Flow executions refer to the authenticator by this id, so renaming it detaches flows that
     * are already configured with it.
     */
    public static final String PROVIDER_ID = "mibetec-authenticator";
    private static final Logger logger = Logger.getLogger(MibetecAuthenticatorFactory.class.toString());

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "Mibetec Authenticator";
    }

    @Override
    public String getReferenceCategory() {
        return "Password Validation";
    }

    @Override
    public Authenticator create(KeycloakSession session) {
        // The session argument is not used. The instance is resolved from CDI, so the bean's scope
        // decides whether all calls share one object.
        return CDI.current().select(MibetecAuthenticator.class).get();
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isConfigurable() {
        // True makes the admin console offer a config form built from getConfigProperties, which
        // is where the URL values come from.
        return true;
    }

    @Override
    public void init(org.keycloak.Config.Scope config) {
        // keine globalen Konfig-Werte
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        // Only these three requirement levels are offered in the flow editor. CONDITIONAL is not
        // among them.
        return new AuthenticationExecutionModel.Requirement[] {
                AuthenticationExecutionModel.Requirement.REQUIRED,
                AuthenticationExecutionModel.Requirement.ALTERNATIVE,
                AuthenticationExecutionModel.Requirement.DISABLED
        };
    }

    @Override
    public boolean isUserSetupAllowed() {
        // False means Keycloak offers no required action for a user to set this authenticator up.
        return false;
    }

    @Override
    public String getHelpText() {
        return "Mibetec Legacy authenticator";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        List<ProviderConfigProperty> config = new ArrayList<>();

        ProviderConfigProperty legacyUrl = new ProviderConfigProperty();
        // The name is the key under which the entered value is stored in the execution's config
        // map.
        legacyUrl.setName("legacyAuthUrl");
        legacyUrl.setLabel("Legacy Auth URL");
        legacyUrl.setType(ProviderConfigProperty.STRING_TYPE);
        legacyUrl.setHelpText("Die URL des Legacy-Authentifizierungsendpunkts");
        config.add(legacyUrl);

        ProviderConfigProperty meUrl = new ProviderConfigProperty();
        meUrl.setName("meUrl");
        meUrl.setLabel("Legacy ME URL");
        meUrl.setType(ProviderConfigProperty.STRING_TYPE);
        meUrl.setHelpText("Die URL des Me-Endpunktes");
        config.add(meUrl);

        ProviderConfigProperty migrateUrl = new ProviderConfigProperty();
        // MigrationService reads this same key to find the endpoint it posts to.
        migrateUrl.setName("migrateUrl");
        migrateUrl.setLabel("Legacy migration URL");
        migrateUrl.setType(ProviderConfigProperty.STRING_TYPE);
        migrateUrl.setHelpText("Migration endpoint");
        config.add(migrateUrl);

        return config;
    }
}
