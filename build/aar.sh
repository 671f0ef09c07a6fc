#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that maven-dependency-plugin copied to
# target/aars, puts its classes on the class path (target/classes), and links the app's res with
# every AAR's res through Debian's aapt into target/resources.ap_ (read by Robolectric) and the
# R classes in target/generated-sources/r.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
packages="com.ixvotec.tiles2:com.alvolor.helpchatter"
res_args=()
for aar in "$t"/aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 quirks: <id name="x"/> in values files, a format given to a framework attr,
            # and the API 31 attribute lStar.
            find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
                -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
                -e '/android:lStar/d'
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    [ -n "$package" ] && packages="$packages:$package"
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${asset_args[@]}" -I "$framework_res" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$packages"
# The app package's R and com.miterix.R are kept by hand in src (ids pinned by res/values/public.xml).
rm -f "$t/generated-sources/r/com/alvolor/pianotiles2gp/R.java" "$t/generated-sources/r/com/miterix/R.java"
