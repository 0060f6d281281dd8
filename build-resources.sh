#!/usr/bin/env bash
# Run by the build (exec-maven-plugin, generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes in target/aar-classes, compiles their resources and the project's with
# Debian's aapt2, links them into target/resources.apk with R classes in target/generated-sources/r, and
# writes the test_config.properties through which Robolectric finds the resources and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
target="$PWD/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/aar-classes" "$target/compiled-res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-classes" "$target/compiled-res" "$target/generated-sources/r" \
    "$target/test-config/com/android/tools"

overlays=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/aar-classes" && jar xf "$jar")
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/compiled-res/$name.zip"
        overlays+=(-R "$target/compiled-res/$name.zip")
    fi
done
rm -rf "$target/aar-classes/META-INF"

aapt2 compile --dir src/main/res -o "$target/compiled-res/app.zip"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml \
    --java "$target/generated-sources/r" --custom-package net.allavik.passwebview \
    --extra-packages androidx.core:androidx.recyclerview:androidx.viewpager2:androidx.customview.poolingcontainer \
    --stable-ids src/main/stable-ids.txt --auto-add-overlay \
    "${overlays[@]}" -R "$target/compiled-res/app.zip" -o "$target/resources.apk"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
