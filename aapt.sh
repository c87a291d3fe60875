#!/bin/sh
# Run by Maven in generate-sources: unpacks the classes of each AAR that Maven copied into
# target/aar-main and target/aar-test, then has aapt make R and target/resources.ap_ from the
# app's resources and the libraries', and tells Robolectric where they are.
set -e
cd target
res= pacotes=
for a in aar-main/*.aar aar-test/*.aar; do
    x=aar/$(basename "$a" .aar)
    saida=classes; case "$a" in aar-test/*) saida=test-classes ;; esac
    rm -rf "$x"; mkdir -p "$x" "$saida"; unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$saida"; done
    if [ $saida = classes ] && [ -n "$(ls "$x"/res 2>/dev/null)" ]; then
        res="$res -S $x/res"
        pacotes="$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml)"
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    -J generated-sources/r -F resources.ap_ --extra-packages "${pacotes#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$(dirname "$PWD")/src/main/AndroidManifest.xml" "$PWD/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
