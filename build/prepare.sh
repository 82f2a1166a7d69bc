#!/bin/bash
# Build step run by Maven at initialize: stages the sources (less pom.xml's exclude list), unpacks the
# AARs' classes, and has Debian's aapt make R and the resource apk that Robolectric reads.
set -euo pipefail
T="$1"; EXCLUDES="${2:-}"
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
PKGS="com.android.launcher3:com.welrovan.smart.android.beta.widget:com.welrovan.smart.android.beta.theme:com.welrovan.smart.android.beta.dytheme:com.welrovan.smart.android.beta.snakegame:com.welrovan.smart.android.beta.weather:com.welrovan.smart.android.news"

rm -rf "$T/src-main"; mkdir -p "$T/src-main" "$T/classes" "$T/test-classes"
cp -rs "$PWD/src/main/java/." "$T/src-main/"
for f in $EXCLUDES; do rm -f "$T/src-main/$f"; done

unpack() { # aar folder, class folder, stamp
  [ -f "$3" ] && return 0
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d="$T/aar-x/$n"; rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qq -o "$j" -d "$2" -x "META-INF/*" module-info.class 2>/dev/null || [ $? -eq 11 ]; }
      # Kotlin finds the top-level functions of a library through its META-INF/*.kotlin_module
      [ -f "$j" ] && { unzip -qq -o "$j" "META-INF/*.kotlin_module" -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
    done
  done
  touch "$3"
}
unpack "$T/aars" "$T/classes" "$T/aars.stamp"
unpack "$T/test-aars" "$T/test-classes" "$T/test-aars.stamp"

# AAR resources as overlays, with their R packages
OVERLAYS=(); for d in "$T"/aar-x/*/; do
  n=$(basename "$d"); [ -f "$T/aars/$n.aar" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    grep -rl '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    OVERLAYS+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# attributes newer than the framework-res apk (API 29) that the AARs use, at their real ids
X="$T/android-extra"; if [ ! -f "$X.apk" ]; then
  mkdir -p "$X/res/values"
  cat > "$X/AndroidManifest.xml" <<'M'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
M
  cat > "$X/res/values/public.xml" <<'M'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowOptOutEdgeToEdgeEnforcement" format="boolean"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowOptOutEdgeToEdgeEnforcement" id="0x0101069a"/>
</resources>
M
  aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -I "$FW" -F "$X.apk" 2>/dev/null
fi

mkdir -p "$T/generated-sources/r"; rm -f "$T/resources.ap_"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${OVERLAYS[@]}" \
  -I "$FW" -I "$X.apk" --extra-packages "$PKGS" "${ASSETS[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 \
  | grep -v -e 'warning' -e 'ResourceType W' -e '^$' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
