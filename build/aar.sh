#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar/<main|test>: their
# classes go to target/classes (main) or target/test-classes (test). For main it then runs
# Debian's aapt over the app's and every library's res/, writing R.java for each package and
# target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
kind=$1
cd "$(dirname "$0")/.."
out=target/classes
[ "$kind" = test ] && out=target/test-classes
mkdir -p "$out"
res=() packages=()
for aar in target/aar/$kind/*.aar; do
    dir=target/aar-unpacked/$kind/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$OLDPWD/$jar")
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$out/META-INF"
[ "$kind" = test ] && exit 0

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$2" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melnetia.owsoundboard
PROPS
