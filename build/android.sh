#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks the support-library AARs that
# Maven resolved (classes into the build output, res/ for aapt), then compiles the app's
# resources with Debian's aapt into R.java and a resource package, and tells Robolectric where
# they are (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-test-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"

res_args=()
packages=()
unpack() { # $1 = one copied AAR (its name carries the group: two artifacts are named "runtime"), $2 = class output
    local aar=$1 dir pkg
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
    fi
}
for a in "$T"/aars/main/*/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*/*.aar; do
    [ -n "$(ls "$T"/aars/main/*/"$(basename "$a")" 2>/dev/null)" ] || unpack "$a" "$T/aar-test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

root=$(pwd)
{
    echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$root/$T/resources.ap_"
    [ -d src/main/assets ] && echo "android_merged_assets=$root/src/main/assets"
    echo "android_custom_package=com.obrovio.cliff2020"
} > "$T/test-classes/com/android/tools/test_config.properties"
