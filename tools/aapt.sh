#!/usr/bin/env bash
# Unpacks the Support Library AARs, puts their classes on the class path and links the app's
# resources with theirs through Debian's aapt (R classes and the resource package Robolectric loads).
set -euo pipefail
target="$1"; rdir="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"; classes="$target/classes"; testclasses="$target/test-aar-classes"
mkdir -p "$classes" "$testclasses" "$rdir"
resargs=()
for aar in "$aars"/main/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$aars/unpacked/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resargs+=(-S "$dir/res"); fi
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  dir="$aars/unpacked-test/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$testclasses"
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resargs[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.recyclerview \
  -F "$target/resources.ap_"
