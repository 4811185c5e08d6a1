#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>/,
# puts their classes on the class path (target/classes or target/test-classes),
# and runs aapt over app + AAR resources (R.java for every package + resource apk),
# then writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES_ARGS=(-S src/main/res)
PKGS=()
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for scope_dir in "$T"/aar/*/; do
  scope=$(basename "$scope_dir")
  classes="$T/classes"; [ "$scope" = test ] && classes="$T/test-classes"
  for aar in "$scope_dir"*.aar; do
    d="$T/aars/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$classes"
    for lib in "$d"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$classes"; done
    [ "$scope" = test ] && continue
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quaronex.runescapetimers
PROPS
