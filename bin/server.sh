#!/bin/sh
# Starts the server from the repository root: the database first (bin/db-init.sh), then the build.
# The root is on the class path as the billing folder, for its data/files.dat; its lib/ marks where
# ModuleService.componentInstall unpacks packages.
set -e
cd "$(dirname "$0")/.."
bin/db-init.sh
mvn -q -B -DskipTests package
mkdir -p lib
exec java -cp "target/classes:target/lib/*:." seltevo.billing.server.Server
