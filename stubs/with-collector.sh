#!/usr/bin/env bash
# Starts the stand-in reports collector (stubs/ReportsCollector.java) on port 443, runs the given
# command, stops the collector and exits with the command's status. The collector's output goes to
# target/collector.log.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile=target/collector.classpath || exit 1
java -cp "$(cat target/collector.classpath)" stubs/ReportsCollector.java 443 dummy/dummy:foo \
    > target/collector.log 2>&1 &
collector=$!
for _ in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.5
done
if ! kill -0 "$collector" 2>/dev/null; then
    echo "The stand-in collector did not start:" >&2
    cat target/collector.log >&2
    exit 1
fi
"$@"
status=$?
kill "$collector"
wait "$collector" 2>/dev/null
echo "Stand-in collector output: target/collector.log"
exit "$status"
