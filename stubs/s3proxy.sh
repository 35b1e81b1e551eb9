#!/usr/bin/env bash
# Stand-in for the MinIO server: starts S3Proxy on 127.0.0.1:9000 with s3proxy.properties.
# With no argument it runs in the foreground. With a command, it runs that command from the project
# folder while the stand-in is up, stops the stand-in and exits with the command's status.
set -eu
here="$(cd "$(dirname "$0")" && pwd)"
mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt"
start() {
    exec java -cp "$(cat "$here/target/classpath.txt")" org.gaul.s3proxy.Main --properties "$here/s3proxy.properties"
}
if [ $# -eq 0 ]; then
    start
fi
start > "$here/target/s3proxy.log" 2>&1 &
trap "kill $!" EXIT
for i in $(seq 60); do
    (exec 3<>/dev/tcp/127.0.0.1/9000) 2>/dev/null && break
    sleep 1
done
cd "$here/.."
"$@"
