#!/usr/bin/env bash
# Puts the classes of the unpacked AARs into the build's classes folder (as an APK holds them)
# and links the app's resources with theirs into app.ap_, with R classes for every package.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1 out=$2
mkdir -p "$out/classes" "$out/generated-sources/r"
res=() packages=()
for file in "$out"/aar/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$aar" || true
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x "META-INF/*" -d "$out/classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/app.ap_"
