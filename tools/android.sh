#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes), runs aapt (R sources, resources.ap_)
# and writes Robolectric's test_config.properties. Arg 1: Capacitor's src/main dir.
set -euo pipefail
cap=$1 t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
pk=com.norretia.plugins.browser:com.getcapacitor.android res=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x META-INF/MANIFEST.MF; done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pk=$pk:$p
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" --extra-packages "$pk" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cp "$t/resources.ap_" "$t/test-resources.ap_"
[ -d src/test/assets ] && jar --update --file "$t/test-resources.ap_" --no-manifest -C src/test assets
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > "$t/test-manifest.xml"
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norretia.autotempest\n' \
  "$t/test-manifest.xml" "$t/assets" "$t/test-resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
