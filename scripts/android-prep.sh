#!/usr/bin/env bash
# Maven (generate-sources) runs this after copying the AndroidX/Hilt/WireGuard AARs into
# target/aars/{main,test}: it puts each AAR's classes on the class path (Maven cannot), links the
# app's and the AARs' resources with aapt into target/resources.ap_ and writes the libraries' R
# classes into target/generated-sources/r. com.brivofen.R is committed and not written here.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Pass 2 of javac (dagger-compiler) runs only when its sources look stale: drop its outputs.
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/annotations" \
  "$T"/classes/com/brivofen/{DaggerBrivoFen,BrivoFen_HiltComponents,Hilt_}*.class \
  "$T"/classes/com/brivofen/ui/*/*_HiltModules*.class
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # aar, class output folder
  local aar=$1 out=$2 x="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$out"
  done
  rm -rf "$out"/META-INF/versions "$out"/META-INF/*.SF "$out"/META-INF/*.RSA "$out"/META-INF/MANIFEST.MF
}

RES_ARGS=() PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  x="$T/aar/$(basename "$aar" .aar)"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 reads neither aapt2's <id name="x"/> nor API 31's android:lStar (framework-res here is API 29).
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    find "$x/res" -name '*.xml' -exec sed -i -e 's| android:lStar="[^"]*"||g' {} +
    RES_ARGS+=(-S "$x/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$x/res" ] && PACKAGES+=("$pkg")
done
for aar in "$T"/aars/test/*.aar; do
  [ -e "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --custom-package "${PACKAGES[0]}" --extra-packages "$EXTRA"

# The lStar attribute was stripped above: point the framework name at the library's own lStar.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r"); do
  sed -i 's|\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);|&\n\1public static \2int ColorStateListItem_android_lStar = \3;|' "$r"
done
