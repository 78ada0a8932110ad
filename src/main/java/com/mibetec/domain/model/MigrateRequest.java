package com.mibetec.domain.model;

/**
 * Body des Legacy-Migrate-Endpunkts bei Login mit Benutzername und Passwort.
 */
public record MigrateRequest(String username, String password) {
}
