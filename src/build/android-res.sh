#!/usr/bin/env bash
# Run by Maven before compiling (there is no Android SDK here): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class paths, packages the
# app's and their resources with Debian's aapt, compiles the libraries' R classes, and tells
# Robolectric where the resource package is. The committed com.talnoren.driverapp.R stays the app's R.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in "$t"/aar/$scope/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      # aapt v1 knows only <item type="id"> for ids.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
    fi
    if [ $scope = main ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
# --custom-package names a library, so aapt writes no second com.talnoren.driverapp.R.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --non-constant-id -m \
  -J "$t/r" --custom-package "${pkgs[0]}" --extra-packages "$extra" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
