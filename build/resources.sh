#!/usr/bin/env bash
# Unpacks the AndroidX and zxing AARs that Maven copied to target/aars (classes into the class
# path), runs Debian's aapt over the app's res/ and the libraries' res/ (the resource table that
# Robolectric reads, and the libraries' R classes), and writes Robolectric's test config.
set -euo pipefail
T=$PWD/target; A=$T/aar; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$GEN" "$T/lstar"; mkdir -p "$A" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$A/$n; unzip -qo "$f" -d "$d"
  # Robolectric's own AARs belong to the tests alone
  case $n in monitor-*|espresso-idling-resource-*) out=$T/test-classes; test=1;; *) out=$T/classes; test=0;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ $test = 1 ] && continue
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ "$p" != androidx.recyclerview ]; then pkgs+=("$p"); fi
done
# android:lStar (API 31) is unknown to framework-res 29: a second "android" package declares it
mkdir -p "$T/lstar/res/values"
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/public.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$FW" -I "$T/lstar.apk" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_" \
  2>&1 | { grep -v 'is beyond type entryCount' || true; }
# the app's own R is given in src/main/java
rm -f "$GEN/com/norvalor/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.norvalor.app
P
