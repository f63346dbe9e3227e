#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AndroidX AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), compiles the resources with aapt into
# target/resources.ap_ and R.java, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
res_args=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name=""/> nor the android:lStar attribute
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g; s# android:lStar="[^"]*"##g; /<attr name="android:lStar"/d' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" --custom-package app.soltanex --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# libraries read the dropped attribute's index under its aapt2 name
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's#^( *)public static (final )?int ColorStateListItem_lStar=([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' {} +
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.soltanex
PROPS
