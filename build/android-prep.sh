#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to <aars>: each into
# <aars>/<name>/ (res/ and manifest for aapt), and its classes.jar and
# libs/*.jar into <classes>, which Maven puts on the class path.
set -euo pipefail
aars=$1 classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  [ -f "$aar" ] || continue
  dir="${aar%.aar}"
  [ "$aar" -nt "$dir/.unpacked" ] || continue
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir" -x 'jni/*'
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  touch "$dir/.unpacked"
done
