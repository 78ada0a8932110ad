/*
 * Turns a user record from the legacy system into a Keycloak user, matching by email. If a user
 * with that email exists, it is updated; otherwise a new one is created with the email as
 * username. Basic profile fields are always overwritten, while optional string attributes are
 * written only when they have content.
 */
package com.mibetec.domain;

import com.mibetec.domain.model.LegacyUser;
import com.mibetec.domain.model.SocialLogin;

import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

public class LegacyUserMapper {

    public static UserModel mapToUserModel(UserProvider users, RealmModel realm, LegacyUser legacyUser) {

        // Looking users up by email makes repeated migrations of the same person reuse one account
        // instead of creating duplicates.
        UserModel newUser = users.getUserByEmail(realm, legacyUser.email());

        if (newUser == null) {
            // The email becomes the username, so a later password login that sends the email as
            // username finds this user locally.
            newUser = users.addUser(realm, legacyUser.email());
        }

        // Basisdaten setzen
        newUser.setEnabled(true);
        newUser.setEmail(legacyUser.email());
        // The email comes from the legacy record and is marked verified.
        newUser.setEmailVerified(true);
        newUser.setFirstName(legacyUser.firstName());
        newUser.setLastName(legacyUser.lastName());

        // Only these five attributes are guarded. Names and the workspace list are written even
        // when the legacy value is empty.
        setIfNotNull(newUser, "userId", legacyUser.userId());
        setIfNotNull(newUser, "avatarUrl", legacyUser.avatarUrl());
        setIfNotNull(newUser, "color", legacyUser.color());
        setIfNotNull(newUser, "timezone", legacyUser.timezone());
        setIfNotNull(newUser, "locale", legacyUser.locale());

        // Workspace IDs als multivalued Attr setzen
        newUser.setAttribute("teamspaceIds", legacyUser.workspaceIds());

        // Social Logins werden nur als Modell erzeugt, nicht verknüpft
        for (SocialLogin sl : legacyUser.socialLogins()) {
            new FederatedIdentityModel(
                    sl.provider().name().toLowerCase(),
                    sl.id(),
                    sl.email()
            );
        }
        return newUser;
    }

    private static void setIfNotNull(UserModel user, String attribute, String value) {
        // Blank values such as " " count as missing, so an attribute that already exists keeps its
        // old value instead of being cleared.
        if (value != null && !value.isBlank()) {
            user.setSingleAttribute(attribute, value);
        }
    }
}
