#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries, puts their classes on the
# class path, fixes two library resource files that aapt v1 cannot read, and runs aapt, which makes R
# (in the code's package) and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes"
for f in "$t"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "$t/aar/$n"
  if [ -f "$t/aar/$n/classes.jar" ]; then unzip -qo "$t/aar/$n/classes.jar" -d "$t/classes"; fi
done
sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$t/aar/core/res/values/values.xml"
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$t"/aar/*/res/values/*.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t"/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
libraries=()
for d in "$t"/aar/*/res; do libraries+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libraries[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --custom-package com.dalrivio.callcontrolforbroadworks --extra-packages "$packages" -F "$t/resources.ap_"
