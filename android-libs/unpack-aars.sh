#!/usr/bin/env bash
# Unpacks each AAR of target/aars: classes.jar into target/classes, res/ into target/aar-res/<name>,
# and writes target/aar-packages.txt with the packages of the AARs that carry resources.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar-res"
: > "$target/aar-packages.txt"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && unzip -q -o "$jar"); fi
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    rm -rf "$target/aar-res/$name"; cp -r "$tmp/res" "$target/aar-res/$name"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$target/aar-packages.txt"
  fi
  rm -rf "$tmp"
done
rm -rf "$target/classes/META-INF"
