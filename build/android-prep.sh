#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to <aars>: each into
# <aars>/<name>/ (res/ and manifest for aapt), and its classes.jar and
# libs/*.jar into <classes>, which Maven puts on the class path.
# The res/ of each library gets the fixes Debian's aapt (1) needs.
set -euo pipefail
aars=$1 classes=$2
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  [ -f "$aar" ] || continue
  dir="${aar%.aar}"
  [ "$aar" -nt "$dir/.unpacked" ] || continue
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # <id name="x"/> in values reads <item type="id" name="x"/> for aapt 1
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # format= on android: attributes inside declare-styleable redefines them for aapt 1
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    # forward @id/ references in layouts read @+id/
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir/.unpacked"
done
