#!/usr/bin/env bash
# Starts the app as a user would: builds it if needed, then runs it on Robolectric (the device
# stand-in, src/test/.../device) against the stand-in backend (stubs/server) on a free local
# port, reached through the proxy settings (the API over https). Commands come from standard
# input, one a line:
#   tap <id-name or visible text> | type <id-name> <text> | enter <id-name> | back | rotate | wait <ms> | shot <file.png>
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.priritro.mobile.language.device.DeviceSession
