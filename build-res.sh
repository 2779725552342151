#!/bin/bash
# Étape de build (appelée par Maven à la phase initialize) : décompresse les AAR, met leurs classes
# dans target/classes, adapte leurs ressources à aapt v1, puis génère R et target/app-res.apk.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for f in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    if [ -d "$d/res" ]; then
        # aapt v1 ne connaît ni <id name="x"/> (aapt2) ni android:lStar (API 31)
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
        RES+=(-S "$d/res")
    fi
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" \
    -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/app-res.apk
