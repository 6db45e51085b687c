#!/usr/bin/env bash
# Packages the app's resources with the libraries' (unpacked by android-prep.sh) using
# Debian's aapt against framework-res.apk, generates R (the app's and every library's) and
# compiles it into <target>/classes ahead of the app, and tells Robolectric where the packaged
# resources and the manifest are.
# usage: aapt.sh <basedir> <target>
set -euo pipefail
base=$1 target=$2
manifest="$base/src/main/AndroidManifest.xml"
[ -f "$manifest" ] || exit 0
framework=/usr/share/android-framework-res/framework-res.apk
args=() pkgs=()
for dir in "$target"/aars/*/; do
  if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
find "$target/generated-sources/r" -name R.java > "$target/generated-sources/r.txt"
javac -nowarn -source 11 -target 11 -d "$target/classes" @"$target/generated-sources/r.txt"
{
  echo "android_merged_manifest=$manifest"
  echo "android_resource_apk=$target/resources.ap_"
  if [ -d "$base/src/main/assets" ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
