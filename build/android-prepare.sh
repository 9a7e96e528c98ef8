#!/usr/bin/env bash
# Puts the androidx AARs on the class path and makes the R classes, as the Android Gradle plugin would:
# each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, and one run of Debian's aapt
# makes R for the app, the design library and every AAR package with resources, plus target/resources.ap_
# for Robolectric. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
ex=$t/aar-unpacked
gen=$t/generated-sources/r
rm -rf "$ex" "$gen"
mkdir -p "$ex" "$gen" "$t/classes"
res=()
pkgs=(com.fenvevo.designlib.circuitui)
for aar in "$t"/aars/*.aar; do
  d=$ex/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt (API 29) rejects <id name=".."/> in values and attributes newer than API 29.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -E '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
