#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar and target/aar-test, puts their classes on the
# class path, and runs Debian's aapt once over the app's and the libraries' resources: it writes R
# (for the app and, with the same ids, for every library package) and the resource APK that
# Robolectric reads. Called by maven-antrun-plugin in generate-sources.
set -euo pipefail
base="$1"
target="$2"
app_package=com.talnora.android.followme.aas_meetings
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-aar-classes"

res_args=()
packages=(com.evernote.androidsdk androidx.work)
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.core repeats support-compat's resources in other formats: its R gets theirs.
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$package" != androidx.core ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then packages+=("$package"); fi
done

gen="$target/generated-sources/r"
mkdir -p "$gen" "$base/src/main/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$app_package" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
# The first commit holds aas_meetings/Manifest.java itself: aapt's copy is not built twice.
rm -f "$gen/com/talnora/android/followme/aas_meetings/Manifest.java"

# Robolectric's DefaultManifestFactory reads this to find the manifest and the resource APK.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
