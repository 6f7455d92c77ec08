#!/bin/sh
# Starts the stand-ins for the service's servers on this machine (see standin/StandIns.java):
# the account server (127.0.0.1:9900 unless ACCOUNT_PORT is given), the broker, and a PC device
# of the test account USER serving FOLDER. Run from the project root:
#   stubs/server/start.sh FOLDER USER PASSWORD [ACCOUNT_PORT [BROKER_PORT]]
# The app reaches them with -Dzenvalin.acenter.host=127.0.0.1 -Dzenvalin.acenter.port=ACCOUNT_PORT.
set -e
cd "$(dirname "$0")/../.."
mvn -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/test.cp -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/test.cp)" standin.StandIns "$@"
