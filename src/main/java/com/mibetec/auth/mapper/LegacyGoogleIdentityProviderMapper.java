/*
 * Provides an identity provider mapper that can only be attached to Google providers and is listed
 * under Legacy Integration in the admin console. Keycloak calls preprocessFederatedIdentity before
 * a brokered login is processed, and importNewUser or updateBrokeredUser when a user is created or
 * updated from that login. Here only preprocessing does anything, by logging a line; the other
 * hooks leave the user unchanged. The class is also its own factory: create returns a fresh
 * instance, and init, postInit and close keep no state.
 */
package com.mibetec.auth.mapper;

import java.util.List;
import java.util.logging.Logger;

import org.keycloak.broker.provider.BrokeredIdentityContext;
import org.keycloak.broker.provider.IdentityProviderMapper;
import org.keycloak.models.IdentityProviderMapperModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;

public class LegacyGoogleIdentityProviderMapper implements IdentityProviderMapper {

    private static final Logger logger = Logger.getLogger(LegacyGoogleIdentityProviderMapper.class.toString());

    public static final String PROVIDER_ID = "legacy-google-idp-mapper";

    @Override
    public String[] getCompatibleProviders() {
        // Matches the provider id of Keycloak's built-in Google identity provider, so the mapper
        // cannot be added to other providers.
        return new String[] { "google" };
    }

    @Override
    public String getDisplayCategory() {
        return "Legacy Integration";
    }

    @Override
    public String getDisplayType() {
        return "Legacy Google ID Mapper";
    }

    @Override
    public void preprocessFederatedIdentity(KeycloakSession session, RealmModel realm,
                                            IdentityProviderMapperModel mapperModel,
                                            BrokeredIdentityContext context) {
        // Hole Google-ID
        context.getId();
        // Logs every time the mapper runs, without any user details.
        logger.info("Preprocessing federated identity");
    }

    @Override
    public void importNewUser(KeycloakSession session, RealmModel realm,
                              UserModel user,
                              IdentityProviderMapperModel mapperModel,
                              BrokeredIdentityContext context) {
    }

    /**
     * Leaves the user unchanged on repeated logins, the same as updateBrokeredUser below.
     */
    @Override
    public void updateBrokeredUserLegacy(KeycloakSession session, RealmModel realm,
                                   UserModel user,
                                   IdentityProviderMapperModel mapperModel,
                                   BrokeredIdentityContext context) {
    }

    /**
     * Makes no changes, so attributes set during migration are not overwritten by provider data on
     * later logins.
     */
    @Override
    public void updateBrokeredUser(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel, IdentityProviderMapperModel identityProviderMapperModel, BrokeredIdentityContext brokeredIdentityContext) {

    }

    @Override
    public String getHelpText() {
        return "Dieser Mapper migriert Nutzer aus einem Legacy-System bei erstem Google-Login.";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        // There are no settings, so the admin form for this mapper has only its name and type.
        return List.of();
    }

    @Override
    public void close() {

    }

    @Override
    public IdentityProviderMapper create(KeycloakSession keycloakSession) {
        // Each call builds a new instance. The class holds only static fields, so any instance
        // behaves the same as another.
        return new LegacyGoogleIdentityProviderMapper();
    }

    @Override
    public void init(org.keycloak.Config.Scope config) { }

    @Override
    public void postInit(KeycloakSessionFactory factory) { }


    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
