#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the .aar libraries that maven-dependency-plugin copied
# to target/aar, puts their classes on the class paths, and makes R.java and the resource package
# with Debian's aapt. Robolectric finds the package through test_config.properties.
set -euo pipefail

base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: class output folder, $3: folder of those to leave out
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ -n "${3:-}" ] && [ -e "$3/$(basename "$aar")" ] && continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qqo "$jar" -d "$2"
        done
        echo "$dir"
    done
}

libraries=$(unpack "$target/aar/main" "$target/classes")
unpack "$target/aar/test" "$target/test-classes" "$target/aar/main" > /dev/null

resources=(-S "$base/src/main/res")
packages=()
for dir in $libraries; do
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${resources[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.fenledor.record
EOF
