/*
 * Unit test of SocialLoginMigrationAuthenticator.extractIdToken: a token response without an
 * id_token field and text that is not JSON must each yield null instead of an exception.
 */
package com.mibetec.auth;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SocialLoginMigrationAuthenticatorTest {

    private final SocialLoginMigrationAuthenticator authenticator = new SocialLoginMigrationAuthenticator();

    @Test
    void extractIdTokenGivesNullWithoutIdTokenOrJson() {
        assertNull(authenticator.extractIdToken("{\"access_token\":\"a.b.c\",\"token_type\":\"Bearer\"}"));
        assertNull(authenticator.extractIdToken("not a token response"));
    }
}
