#!/usr/bin/env bash
# Links the app's resources with Capacitor's and the AARs' (Debian's aapt), generates the libraries' R classes,
# puts the AARs' classes on the class paths and writes Robolectric's test_config.properties.
# Run by Maven in generate-sources, after the AARs are copied to target/aar. $1: Capacitor's src/main.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aars $t/assets $t/generated-sources/r
mkdir -p $t/aars $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
# target/aar/classes holds the app's AARs, target/aar/test-classes the tests' alone
for aar in $t/aar/*/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/$(basename "$(dirname "$aar")")"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$pkgs" -F $t/app.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_assets=$PWD/$t/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=eu.melrino.work
PROPS
