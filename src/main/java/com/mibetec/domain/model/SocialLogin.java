/*
 * Provider, provider account id and email; GOOGLE is the only provider.
 */
package com.mibetec.domain.model;

/**
 * Im Legacy-System verknuepfter Social Login.
 */
public record SocialLogin(Provider provider, String id, String email) {

    public enum Provider {
        GOOGLE
    }
}
