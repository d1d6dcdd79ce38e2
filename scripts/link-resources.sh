#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts every AAR's classes on the class path (target/classes), links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.apk, writes
# the libraries' R classes, and tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/assets $T/lstar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/assets $T/lstar/res/values $T/generated-sources/r $T/test-classes/com/android/tools

resources=()
packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 knows no aapt2 <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id \(name="[^"]*"\)/<item type="id" \1/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." $T/assets; fi
done
cp -r $CAP/assets/. $T/assets

# framework-res.apk here is API 29: android:lStar (API 31, used by androidx.core) comes from a shim.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > $T/lstar/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.apk

aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${resources[@]}" -A $T/assets \
  -I $T/lstar.apk -I $FRAMEWORK --min-sdk-version 23 \
  -F $T/resources.apk -m -J $T/generated-sources/r --extra-packages $packages \
  2> >(grep -v 'entryCount\|nothing matches overlay' >&2)
# The app's own R is src/main/java/com/altario/app/R.java.
rm $T/generated-sources/r/com/altario/app/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.altario.app
PROPERTIES
