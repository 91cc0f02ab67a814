#!/bin/sh
# Builds the native stand-ins (stubs/*/*.c) into shared libraries lib<name>.so in the folder
# given (default target/native), to be found through jna.library.path and java.library.path.
set -e
out=${1:-target/native}
mkdir -p "$out"
for c in "$(dirname "$0")"/*/*.c; do
    gcc -shared -fPIC -o "$out/lib$(basename "$c" .c).so" "$c"
done
