#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs and the apklib that
# maven-dependency-plugin copied to target/aars, runs aapt over the app's resources and the
# libraries' with the app's assets (R for every package, target/resources.ap_ for Robolectric) and compiles R.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
classes=$target/classes
gen=$target/generated-sources/aapt
mkdir -p "$work" "$classes" "$gen" "$target/generated-sources/apklib"
res=()
packages=(com.evletix.player)

for lib in "$target"/aars/*.aar "$target"/aars/*.apklib; do
    [ -f "$lib" ] || continue
    dir=$work/$(basename "$lib")
    if [ ! -d "$dir" ]; then
        unzip -qo "$lib" -d "$dir"
    fi
    if [ ! -f "$classes/.unpacked-$(basename "$lib")" ]; then
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            case "$lib" in *.apklib) continue ;; esac
            [ -f "$jar" ] || continue
            unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? = 11 ]  # 11: nothing but META-INF
        done
        if [ -d "$dir/src" ]; then
            cp -r "$dir/src/." "$target/generated-sources/apklib/"
        fi
        touch "$classes/.unpacked-$(basename "$lib")"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Test-only AARs (androidx.test pieces that Robolectric brings): their classes go to test-classes.
mkdir -p "$target/test-classes"
for lib in "$target"/test-aars/*.aar; do
    [ -f "$lib" ] || continue
    [ -f "$target/aars/$(basename "$lib")" ] && continue
    [ -f "$target/test-classes/.unpacked-$(basename "$lib")" ] && continue
    dir=$work/$(basename "$lib")
    [ -d "$dir" ] || unzip -qo "$lib" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -d "$target/test-classes" -x 'META-INF/*' || [ $? = 11 ]  # 11: nothing but META-INF
    done
    touch "$target/test-classes/.unpacked-$(basename "$lib")"
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

javac -nowarn -encoding UTF-8 -d "$classes" $(find "$gen" -name R.java)
