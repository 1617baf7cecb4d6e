#!/bin/sh
# Unpacks the served AARs (copied to target/aar by Maven) into target/classes and links the app's
# resources with theirs by Debian's aapt: R into target/generated-sources/r, the resources apk that
# Robolectric reads into target/commoncore8th.apk.
set -e
cd "$(dirname "$0")"
T=$(pwd)/target
mkdir -p "$T/generated-sources/r" "$T/classes"
LIBS=""
PACKAGES=""
for aar in "$T"/aar/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then
    # aapt 10 does not know <id name="x"/> in values files
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    LIBS="$LIBS -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PACKAGES#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $LIBS -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/commoncore8th.apk"
