#!/usr/bin/env bash
# Joins the AAR libraries to the Maven build: their classes go to target/classes, and aapt links
# the app's resources with theirs into target/app.ap_ (read by Robolectric) and writes their R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; mkdir -p $t/classes $t/gen $t/test-classes/com/android/tools
res=(-S src/main/res); pk=()
for a in $t/aar/*.aar; do
  d=${a%.aar}/; mkdir -p "$d"; unzip -q -o "$a" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
  [[ -f $d/classes.jar ]] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $t/classes 2>/dev/null
  [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]] || continue
  # Debian's aapt reads ids only in the older <item type="id"> form, and its framework (Android
  # 10) lacks android:lStar (Android 12).
  sed -i 's/<id name=/<item type="id" name=/; /"android:lStar"/d' "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
  pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/gen -F $t/app.ap_
# The app's own R.java is the hand-written one in src/main/java.
rm -f $t/gen/lat/nrh/musicayoutube/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=lat.nrh.musicayoutube
P
