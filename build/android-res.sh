#!/usr/bin/env bash
# Prepares the Android parts that Maven does not: unpacks the AARs' classes onto the class path,
# links the app's and the libraries' resources with Debian's aapt (R.java and a resources apk) and
# writes the properties that Robolectric's binary resource mode reads.
# Usage: build/android-res.sh <basedir>   (run by Maven in generate-sources)
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
pkgs=()
resdirs=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r=$t/aar-res/$n
    cp -r "$d/res" "$r"
    # aapt 1 can't read these: API 30+ folders, <id/> tags, formats on android: attrs, android:lStar.
    find "$r" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    find "$r" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resdirs+=(-S "$r")
    p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -rf "$t/classes/META-INF/versions" "$t/classes/META-INF/MANIFEST.MF"
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$t/assets"
[ -d "$base/src/main/assets" ] && cp -rL "$base/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -A "$t/assets" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
mkdir -p "$t/assets"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.obbelix.widget.stickynotes
P
