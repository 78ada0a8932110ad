#!/usr/bin/env bash
# Startet Keycloak 26.5.6 (aus Maven Central, nach target/) mit der Erweiterung, dem Legacy-Ersatz aus stubs/
# und dem Realm "google" als Stand-in fuer Google. Ctrl-C beendet alles.
# LEGACY_PORT: Port des Legacy-Ersatzes (Standard 8090). SKIP_BUILD=true: Jar und Keycloak liegen schon in target/.
set -euo pipefail
cd "$(dirname "$0")"
[ "${SKIP_BUILD:-}" = true ] || mvn -B -q package -DskipTests
export LEGACY_PORT="${LEGACY_PORT:-8090}"
KC=target/keycloak-26.5.6
cp target/mibetec-keycloak-migration-*.jar "$KC/providers/"
mkdir -p "$KC/data/import"
cp realms/*.json "$KC/data/import/"

java -cp "$(ls "$KC"/lib/lib/main/com.fasterxml.jackson.core.jackson-*.jar | paste -sd:)" \
    stubs/LegacyService.java "$LEGACY_PORT" stubs/legacy-users.json &
LEGACY_PID=$!
trap 'kill $LEGACY_PID 2>/dev/null' EXIT

KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin \
    "$KC/bin/kc.sh" start-dev --http-host=localhost --http-port=8080 --db=dev-mem --import-realm
