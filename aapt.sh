#!/bin/sh
# Unpack AARs (copied to target/aar by maven-dependency-plugin), put their classes on the
# main output dir, and build R.java + resources.ap_ with ONE aapt call. Run by exec-maven-plugin.
# The manifest package is the application id; R stays in the package the sources import.
set -e
R_PACKAGE=com.mellelia.eng.alwayshome
T=$PWD/target; rm -rf "$T/aars" "$T/generated-sources/r"; mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=; P=
for f in "$T"/aar/*.aar; do
  d=$T/aars/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ] || continue
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  # androidx.* res duplicate com.android.support 28.0.0 res; aapt v1 rejects re-defined enum/flag attrs
  case $(basename "$f") in androidx.*) ;; *) S="$S -S $d/res";; esac
done
echo "aapt --extra-packages ${P#:}"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  --custom-package $R_PACKAGE \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "${P#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" "$R_PACKAGE" \
  > "$T/test-classes/com/android/tools/test_config.properties"
