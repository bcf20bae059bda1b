#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class path, runs Debian's aapt over the app's and the AARs'
# resources (R sources and the resource APK), and writes the file through which Robolectric finds
# the manifest and resources.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=() pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -f "$dir/AndroidManifest.xml" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt 1 takes <item type="id"> but not <id> in values; API 29 has no android:lStar.
    if [ -d "$dir/res/values" ]; then
      sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/name="android:lStar"/d' "$dir"/res/values/*.xml
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads ColorStateListItem_android_lStar; with the attribute gone it takes the app's lStar.
find "$out/generated-sources/r" -name R.java -exec perl -pi -e \
  's/^(\s*public static (?:final )?int )ColorStateListItem_lStar(\s*=\s*\d+;)$/$&\n$1ColorStateListItem_android_lStar$2/' {} +
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.gallatra.app
PROPS
