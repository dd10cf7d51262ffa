#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths and
# links the app's resources with aapt: R.java for com.syririo and each AAR package, and
# target/resources.ap_ with the test_config.properties that Robolectric reads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
base=$(pwd)
target="$base/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1: folder of .aar files, $2: folder that gets their classes
    for aar in "$target/aars/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aars-unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
        done
        echo "$dir" >> "$target/aars-unpacked/$1.list"
    done
}
rm -rf "$target/aars-unpacked" && mkdir -p "$target/aars-unpacked"
unpack main "$target/classes"
unpack test "$target/test-classes"

res_args=() packages=()
while read -r dir; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done < "$target/aars-unpacked/main.list"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.syririo
PROPS
