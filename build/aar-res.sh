#!/bin/bash
# aar-res.sh <basedir> <app-package> <classpath>: run by Maven (exec, generate-sources) after copy-dependencies.
# Maven puts no AAR on a class path, so this unpacks every AAR of target/aar-files:
#   its classes.jar and libs/*.jar go into target/classes (META-INF/*.kotlin_module kept, for Kotlin top-level functions);
#   its res/ (fixed up for Debian's aapt v1) is linked with src/main/res into target/resources.ap_ and R.java;
#   target/test-classes/com/android/tools/test_config.properties points Robolectric at that apk.
# Assets (src/main/assets and the fonts) go into that apk too.
# The pre-AndroidX materialedittext AAR is jetified first (build/Jetify.java, jetifier-processor from <classpath>).
set -euo pipefail
BASE="$1"; PKG="$2"; CP="$3"
T="$BASE/target"; AARS="$T/aars"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$AARS" "$T/generated-sources/r"; mkdir -p "$AARS" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
MET="$T/aar-files/com.rengwuxian.materialedittext.library-2.1.4.aar"
if [ ! -f "$T/jetified.aar" ]; then java -cp "$CP" "$BASE/build/Jetify.java" "$MET" "$T/jetified.aar"; fi
cp "$T/jetified.aar" "$MET"
for a in "$T"/aar-files/*.aar; do n=$(basename "$a" .aar); mkdir -p "$AARS/$n"; (cd "$AARS/$n" && unzip -qo "$a"); done
# aapt v1 fix-ups: <id name=x/> -> <item type="id" name=x/>; no format= on redeclared android: attrs; forward @id refs -> @+id
find "$AARS" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
find "$AARS" -path '*/res/*/*.xml' ! -path '*/res/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
resargs=(-S "$BASE/src/main/res"); pkgs=(com.torvirel.base)
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -qo "$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$T/classes" && unzip -qo "$j"); done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  { [ -s "$d/R.txt" ] || [ -d "$d/res" ]; } && [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T"/classes/META-INF/*.SF "$T"/classes/META-INF/*.RSA "$T"/classes/META-INF/*.DSA
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
# the fonts the code loads from assets are copies of Debian's DejaVu (package fonts-dejavu-core)
DV=/usr/share/fonts/truetype/dejavu; rm -rf "$T/assets"; mkdir -p "$T/assets/fonts"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/assets/"
cp "$DV/DejaVuSans.ttf" "$T/assets/fonts/poppins.ttf"; cp "$DV/DejaVuSans-Bold.ttf" "$T/assets/fonts/poppins_bold.ttf"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" "${resargs[@]}" -A "$T/assets" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --custom-package "$PKG" --extra-packages "$extra" --min-sdk-version 21 --target-sdk-version 29
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
P
