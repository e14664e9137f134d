#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, and
# Debian's aapt makes their R classes and the resource APK that Robolectric reads.
set -euo pipefail
t=target x=target/aar
rm -rf "$x" "$t/gen" && mkdir -p "$x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d=$x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  # react-android's resources need appcompat's; the module uses none of them.
  [[ $d == */react-android* ]] && continue
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt1 knows neither android:lStar nor <id name=".."/>.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.norrivo.trackplayer
END
