#!/usr/bin/env bash
# The start: builds the app and launches it under Robolectric on a folder of audio files, or opens
# one audio file through the VIEW intent (default: the samples in start/samples). Prints the
# visible screen and writes target/start/screen.png.
#   ./start.sh [folder-or-audio-file]
set -euo pipefail
target=$(realpath -e "${1:-$(dirname "$0")/start/samples}")
cd "$(dirname "$0")"
# Robolectric closes file descriptors through java.io internals (Java 17 needs them opened).
MAVEN_OPTS="${MAVEN_OPTS:-} --add-opens=java.base/java.io=ALL-UNNAMED" \
mvn -q -B test-compile exec:java -Dexec.mainClass=host.Start -Dexec.classpathScope=test \
    -Dstart.target="$target"
