#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven (pom.xml runs this at generate-sources):
# puts each AAR's classes on the class path, makes every package's R and the resource table with
# Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
T=target A=target/aar
rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for f in "$T"/aars/*.aar; do
  d="$A/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# aapt v1 reads neither <id name="x"/> nor the API 31 attr android:lStar.
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
# The API 29 framework that aapt links against knows no "health" service type; Robolectric reads the
# shipped manifest, which keeps it.
sed 's/android:foregroundServiceType="health"//' \
  src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$A/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# core reads the dropped attr's index; it points at its twin, lStar.
sed -i -E 's/( *public static final int )ColorStateListItem_lStar( = [0-9]+;)/&\n\1ColorStateListItem_android_lStar\2/' \
  "$T/generated-sources/r/androidx/core/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galvarel.wear
android_merged_assets=$PWD/$T/assets
PROPS
