#!/usr/bin/env bash
# Android part of the Maven build (phase generate-sources), run by exec-maven-plugin:
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the class
# paths, compiles the app's res with the libraries' and Capacitor's by Debian's aapt into the resources
# apk that Robolectric reads, makes the libraries' R classes, builds the native stand-in of
# bradevia_llama (stubs/llama) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || { echo "Capacitor is missing: run npm ci first" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

res=(-S src/main/res)   # the app's res first, so its styles override the libraries'
pkgs=com.getcapacitor.android
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  unzip -qo "$a" -d "$d"
  case $n in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac   # Robolectric's own
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 takes <item type="id"/> rather than aapt2's <id/>, and knows no android:lStar (API 31).
    { grep -rlE '<id name=|"android:lStar"' "$d/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/"android:lStar"/d'
    res+=(-S "$d/res")
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
assets=(-A "$CAP/assets"); [ -d src/main/assets ] && assets=(-A src/main/assets "${assets[@]}")
# API 29's framework-res knows no "microphone" service type (API 30): aapt gets a copy without it.
mkdir -p "$T/aapt"; sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" \
  "${res[@]}" -S "$CAP/res" "${assets[@]}" -I "$FW" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java is the app's R; androidx.core still reads the dropped lStar index.
rm "$T/generated-sources/r/com/bradevia/app/R.java"
sed -i -E 's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  "$T/generated-sources/r/androidx/core/R.java"

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/llama/bradevia_llama.c -o "$T/native/libbradevia_llama.so"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.bradevia.app
CFG
