#!/usr/bin/env bash
# Installs (from Debian) and starts a PostgreSQL server on 127.0.0.1:5432 with a role and a
# database for the database task tests: user "tests", password "tests", database "tests"
# (the defaults of src/test/java/com/galbelor/engine/mods/database/DatabaseTasksTest.java).
# Idempotent; run as root (or with sudo available).
set -euo pipefail
SUDO=""
if [ "$(id -u)" -ne 0 ]; then SUDO="sudo"; fi
if ! command -v pg_lsclusters >/dev/null 2>&1 || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  $SUDO apt-get update
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y --no-install-recommends postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if [ -z "$(pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main"')" ]; then
  $SUDO pg_createcluster --port 5432 "$VERSION" main
fi
if ! pg_lsclusters -h | awk -v v="$VERSION" '$1 == v && $2 == "main" {print $4}' | grep -q online; then
  $SUDO pg_ctlcluster "$VERSION" main start
fi
for _ in $(seq 1 30); do
  if pg_isready -q -h 127.0.0.1 -p 5432; then break; fi
  sleep 1
done
pg_isready -h 127.0.0.1 -p 5432
psql_admin() { $SUDO -u postgres psql -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ -z "$SUDO" ]; then psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }; fi
if [ "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'tests'")" != "1" ]; then
  psql_admin -c "CREATE ROLE tests LOGIN PASSWORD 'tests'"
fi
if [ "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'tests'")" != "1" ]; then
  psql_admin -c "CREATE DATABASE tests OWNER tests"
fi
