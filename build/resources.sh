#!/usr/bin/env bash
# Unpacks the .aar libraries that Maven copied (main/ and test/) and puts their classes.jar contents
# into the app's and the tests' class folders; then compiles the app's res/ with the libraries' res/
# through Debian's aapt: R.java for the app and each library package, and the resource package that
# Robolectric reads.
# Arguments: project dir, .aar dir, classes dir, test classes dir, R.java dir, resource package, framework-res.apk.
set -euo pipefail
project=$1 aars=$2 classes=$3 test_classes=$4 gen=$5 apk=$6 framework=$7
unpack() { # $1: folder of .aar files, $2: classes destination
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    done
}
unpack "$aars/main" "$classes"
unpack "$aars/test" "$test_classes"
args=() packages=()
for manifest in "$aars"/main/*/AndroidManifest.xml; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p "$gen"
aapt package -f -m -J "$gen" -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${args[@]}" \
    -A "$project/src/main/assets" -I "$framework" --auto-add-overlay --extra-packages "$extra" -F "$apk"
