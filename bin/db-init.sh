#!/bin/sh
# Installs MariaDB where missing, starts it, creates the database and its user (billing/billing)
# and, when the database is new, loads data/schema.sql into it.
# Usage: bin/db-init.sh [database], "billing" by default.
set -e
DB=${1:-billing}
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mariadb -e 'SELECT 1' >/dev/null 2>&1 || service mariadb start
mariadb <<SQL
CREATE USER IF NOT EXISTS 'billing'@'localhost' IDENTIFIED BY 'billing';
CREATE USER IF NOT EXISTS 'billing'@'127.0.0.1' IDENTIFIED BY 'billing';
GRANT ALL ON \`billing%\`.* TO 'billing'@'localhost';
GRANT ALL ON \`billing%\`.* TO 'billing'@'127.0.0.1';
SQL
if ! mariadb -e "USE \`$DB\`" 2>/dev/null; then
  mariadb -e "CREATE DATABASE \`$DB\` CHARACTER SET utf8mb4"
  mariadb "$DB" < data/schema.sql
fi
