#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, their
# resources are compiled with the app's and Capacitor's by Debian's aapt into target/resources.ap_
# (the resource APK that Robolectric loads), and the libraries' R classes are written to
# target/generated-sources/aapt. Run by Maven in generate-sources; $1 is Capacitor's src/main.
set -euo pipefail
cap="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/assets" "$t/generated-sources/aapt"

res_args=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes"; done
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31, newer than its framework).
        find "$d/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
        res_args+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

cp -r "$cap/assets/." "$t/assets/"
cp -r src/main/assets/. "$t/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$t/assets" \
    -J "$t/generated-sources/aapt" \
    --custom-package com.getcapacitor.android --extra-packages "$extra" \
    -F "$t/resources.ap_"
