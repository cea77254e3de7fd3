#!/usr/bin/env bash
# Build step (generate-sources, run by Maven): puts the AARs' classes on the class paths and
# packages the app's res with Capacitor's and the libraries' res through Debian's aapt v1 into the
# resources APK that Robolectric loads, generating the R classes of the library packages.
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/res-lib" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar/x" "$t/res-lib" "$t/assets" \
  "$t/generated-sources/r"

res_args=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
# Unpacks an AAR, its classes.jar and libs/*.jar into $2, and a copy of its res that aapt v1 reads.
unpack() {
  local name d
  name=$(basename "$1" .aar)
  d=$t/aar/x/$name
  mkdir -p "$d"
  (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$t/res-lib/$name"
    # aapt v1 knows neither <id name="x"/> nor API 31's android:lStar.
    find "$t/res-lib/$name" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$t/res-lib/$name")
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    case "$pkg" in tr.com.zenmeria.app|androidx.viewpager) ;; *) packages+=":$pkg" ;; esac
  fi
}
for a in "$t"/aar/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aar/test/*.aar; do unpack "$a" "$t/test-classes"; done

cp -r "$cap/assets/." "$t/assets/"
cp -r "$base/src/main/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"

# The committed R.java files are the only R of their packages.
rm -f "$t/generated-sources/r/tr/com/zenmeria/app/R.java" "$t/generated-sources/r/androidx/viewpager/R.java"
# androidx.core's compiled code reads ColorStateListItem_android_lStar: point it at lStar's index.
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=tr.com.zenmeria.app
PROPS
