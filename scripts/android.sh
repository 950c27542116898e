#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (what the Android Gradle plugin would do):
# - puts each AAR's classes.jar (and libs/*.jar) on the class path: target/classes for the app's
#   AARs, target/test-classes for those that only the tests bring (Robolectric's androidx.test);
# - links src/main/res and src/main/assets with the AARs' resources using Debian's aapt
#   (packages aapt and android-framework-res) into target/app.ap_, and writes the R classes of the
#   library packages to target/generated-sources/r. The app's own R.java and androidx.cardview's
#   R.java are first-commit sources: aapt's copies of those two are dropped, and res/values/public.xml
#   keeps the ids they give;
# - links target/test.ap_ the same way with the settings overlay src/test/res on top (the three
#   server addresses pointed at this machine), and tells Robolectric where the app is through
#   com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar"

unpack() { # the AAR, the class folder its jars go to
    local dir=$target/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        # aapt 1 reads an id declared as <id name="x"/> only in the form <item type="id" name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
link() { # the resource package to write, then aapt's further options
    local out=$1
    shift
    aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
        "$@" -S "$base/src/main/res" "${resources[@]}" -A "$base/src/main/assets" \
        -F "$out" --extra-packages "$extra"
}
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
link "$target/app.ap_" -m -J "$target/generated-sources/r"
rm "$target/generated-sources/r/jp/co/calnetro/aigala/R.java" "$target/generated-sources/r/androidx/cardview/R.java"
link "$target/test.ap_" -S "$base/src/test/res"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/test.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=jp.co.calnetro.aigala
EOF
