#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs (classes into target/classes), links the
# resources with aapt (R of the app and of each library, and the resource apk that Robolectric
# loads) and compiles the core's AIDL and Java from stubs/.
set -e
T=$PWD/target G=$PWD/target/generated-sources/app
rm -rf "$T/aar" "$G" && mkdir -p "$T/aar" "$G/rs/core" "$T/classes/com/android/tools"
S="" P=""
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  # Forms that aapt v1 rejects: <id/>, a format on an android: attr, @id/ before its declaration.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id /<item type="id" /g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" --extra-packages "${P#:}" -F "$T/resources.ap_"
aidl -Istubs -o"$G" stubs/rs/core/CoreInterface.aidl
cp stubs/rs/core/*.java "$G/rs/core/"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=rs.core.ui\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
