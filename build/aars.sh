#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and makes R and the resource table
# (target/resources.ap_) with aapt, from src/main/res and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-unpacked
res=() packages=()
for aar in $t/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages+=("$pkg")
  # androidx.core's attributes repeat support-compat's with other formats: its package keeps an
  # R class, its resources stay out.
  if [ -d "$dir/res" ] && [[ "$pkg" != androidx.* ]]; then res+=(-S "$dir/res"); fi
done
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] && continue
  dir=$t/aar-unpacked/test-$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
