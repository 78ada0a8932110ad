package com.mibetec.domain.model;

import java.util.List;

/**
 * Antwort des Legacy-Migrate-Endpunkts.
 */
public record LegacyUser(
        String userId,
        String email,
        String firstName,
        String lastName,
        String avatarUrl,
        String color,
        String timezone,
        String locale,
        List<String> workspaceIds,
        List<SocialLogin> socialLogins) {
}
