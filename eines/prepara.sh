#!/usr/bin/env bash
# Fa per a Maven el que Gradle faria en una app Capacitor: porta la font de Capacitor (el paquet
# npm @capacitor/android), posa les classes de cada AAR al class path i enllaça una sola taula de
# recursos (aapt de Debian) per a l'app, Capacitor i els AAR, amb l'R de cada paquet menys el de
# l'app, que és escrit a mà. Maven el crida a generate-sources, després de copiar els AAR.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=7.4.4
if [ ! -f $T/capacitor/package/package.json ]; then
    mkdir -p $T/capacitor
    (cd $T/capacitor && npm pack --silent @capacitor/android@$CAP > /dev/null && tar xzf capacitor-android-$CAP.tgz)
fi
CAPS=$T/capacitor/package/capacitor/src/main
# Res a refer si la taula és més nova que el manifest, els recursos, el pom i aquest script
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/AndroidManifest.xml src/main/res pom.xml eines -newer $T/resources.ap_)" ]; then
    exit 0
fi
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
paquets=com.getcapacitor.android
for a in $T/aar/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar-x/$n
    unzip -qo "$a" -d "$d"
    # Els AAR de Robolectric només van al class path de les proves
    case $n in monitor-*|espresso-idling-resource-*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qqo "$j" -d $classes -x 'META-INF/*' 2> /dev/null; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
        # aapt 1 no accepta <id name="x"/>, i el framework-res de Debian (API 29) no té lStar
        find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/"android:lStar"/d' {} +
        res+=(-S "$d/res")
        paquets+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res \
    -S $CAPS/res "${res[@]}" -A $CAPS/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages $paquets -J $T/generated-sources/r -F $T/resources.ap_
# L'R de l'app és R.java, amb els valors que public.xml fixa
rm $T/generated-sources/r/cat/xoriguer/arxius/R.java
# El codi de core demana l'índex de l'atribut que s'ha tret: pren el de lStar
for f in $(grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r); do
    sed -i 's/\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \3;/' "$f"
done
# Les claus que Robolectric llegeix fora de Gradle
cat > $T/test-classes/com/android/tools/test_config.properties <<FI
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cat.xoriguer.arxius
FI
