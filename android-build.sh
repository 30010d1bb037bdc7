#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (no Android Gradle plugin here): puts each AAR's
# classes on the class path, compiles the app's and the libraries' resources with Debian's aapt
# into the resource apk that Robolectric reads, generates the libraries' R classes, and writes
# Robolectric's test config. Argument: Capacitor's src/main folder.
set -euo pipefail
cd "$(dirname "$0")"
cap=$1
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar" "$gen" "$out/assets"
mkdir -p "$out/aar" "$out/assets" "$out/classes" "$gen" "$out/test-classes/com/android/tools" "$out/framework-extra/res/values"

res=()
packages=(com.getcapacitor.android)
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt does not know the <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Framework attributes newer than Debian's framework-res, at their public ids.
cat > "$out/framework-extra/AndroidManifest.xml" <<'XML'
<manifest package="android" />
XML
cat > "$out/framework-extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$out/framework-extra/AndroidManifest.xml" -S "$out/framework-extra/res" \
  -I "$framework" -F "$out/framework-extra.apk" 2> "$out/aapt.log" || { cat "$out/aapt.log" >&2; exit 1; }

cp -r "$cap/assets/." src/main/assets/. "$out/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A "$out/assets" \
  -I "$framework" -I "$out/framework-extra.apk" \
  -S src/main/res -S "$cap/res" "${res[@]}" \
  -J "$gen" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  2> "$out/aapt.log" || { cat "$out/aapt.log" >&2; exit 1; }
# The committed R.java holds the app's ids.
rm "$gen/com/garrator/app/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.garrator.app
PROPS
