#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of each AAR (androidx.core, androidx.work and
# what they bring) into target/classes, androidx.test's monitor onto the test class path, and has
# aapt make the R classes and the resource package (target/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar-unpacked"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    dir="$t/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$t"/aar-test/monitor-*.aar; do
    unzip -q -o -p "$aar" classes.jar > "$t/aar-test/monitor.jar"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$t/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$t/resources.ap_" \
    --custom-package com.unity3d.player \
    --extra-packages "$extra"
