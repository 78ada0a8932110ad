/*
 * Wraps a provider ID token; toBearer builds the Authorization header value.
 */
package com.mibetec.domain.model;

/**
 * ID-Token des Identity Providers (z.B. Google), wie es an den Legacy-Service geht.
 */
public record IdToken(String token) {

    public String toBearer() {
        return "Bearer " + token;
    }
}
