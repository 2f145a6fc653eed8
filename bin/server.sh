#!/bin/sh
# Starts the server from the repository root: the database first (bin/db-init.sh), then the build.
set -e
cd "$(dirname "$0")/.."
bin/db-init.sh
mvn -q -B -DskipTests package
exec java -cp "target/classes:target/lib/*" seltevo.billing.server.Server
