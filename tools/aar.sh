#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each AAR into target/aar-x/<name>, mends what aapt 1 can't
# read, makes R.java (app + every library package) and the resource APK, and writes the AAR class path.
set -euo pipefail
T=target; X=$T/aar-x
rm -rf "$X" "$T/gen"; mkdir -p "$X" "$T/gen" "$T/test-classes/com/android/tools"
res=(); pkgs=(); jars=()
for a in "$T"/aar/*.aar; do
  d=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$PWD/$j"); done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
(IFS=:; echo -n "${jars[*]}") > "$T/aar.cp"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calrivio.androidxr
P
