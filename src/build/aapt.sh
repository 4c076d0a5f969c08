#!/usr/bin/env bash
# Unpacks the AARs and jars that Maven copied to target/aar (classes into target/classes) and
# target/test-aar (into target/test-classes), and packages the app's and the libraries' resources
# with Debian's aapt into target/resources.ap_, with the libraries' R.java in
# target/generated-sources/r. The app's own R.java is checked in.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/classes gen=target/generated-sources/r
rm -rf target/aar-x "$gen" && mkdir -p target/aar-x "$out" "$gen"
res=() pkgs=()
for f in target/aar/*; do
    d=target/aar-x/$(basename "$f")
    case $f in
    *.jar) unzip -qo "$f" -d "$out" ;;
    *.aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$out"
        done
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [ -d "$d/res" ]; then
            # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31)
            find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
            res+=(-S "$d/res")
        fi ;;
    esac
done
mkdir -p target/test-classes
for f in target/test-aar/*.aar; do unzip -qo -p "$f" classes.jar > target/aar-x/test.jar && unzip -qo target/aar-x/test.jar -d target/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F target/resources.ap_
rm "$gen/com/midaren/chat/R.java"
# androidx.core's classes link R.styleable.ColorStateListItem_android_lStar: give it lStar's index
sed -i 's/\( *\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$gen/androidx/core/R.java"
