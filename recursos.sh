#!/usr/bin/env bash
# Parte do build (o Maven chama na fase generate-sources): abre as AARs que o
# maven-dependency-plugin copiou para target/aar, põe as classes delas em
# target/classes, liga todos os recursos com o aapt2 num só APK de recursos e
# escreve o que o Robolectric lê (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
raiz=$PWD
t=$raiz/target
capacitor=$raiz/node_modules/@capacitor/android/capacitor/src/main
# O Capacitor (fontes, res e native-bridge.js) vem do npm.
[ -d "$capacitor" ] || npm ci
rm -rf "$t/aar-aberta" "$t/flat" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-aberta" "$t/flat" "$t/generated-sources/r" "$t/classes" \
    "$t/test-classes/com/android/tools"

pacotes=com.getcapacitor.android
bibliotecas=()
for aar in "$t"/aar/*.aar; do
    nome=$(basename "$aar" .aar)
    d=$t/aar-aberta/$nome
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
    done
    if [ -s "$d/R.txt" ]; then
        pacotes=$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # O framework-res.apk do Debian (Android 10) não tem android:attr/lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
        aapt2 compile --dir "$d/res" -o "$t/flat/$nome.zip"
        bibliotecas+=(-R "$t/flat/$nome.zip")
    fi
done
rm -rf "$t/classes/META-INF"
aapt2 compile --dir "$capacitor/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"

mkdir -p "$t/assets"
cp -r "$capacitor/assets/." src/main/assets/. "$t/assets/"
aapt2 link -o "$t/recursos.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${bibliotecas[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip" \
    --extra-packages "$pacotes" --java "$t/generated-sources/r" -A "$t/assets"

# O R do aplicativo é o src/main/java/.../R.java do projeto; os das bibliotecas vêm daqui.
rm -rf "$t/generated-sources/r/dev/pages/radio_alfa/twa"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIM
android_resource_apk=$t/recursos.apk
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=dev.pages.radio_alfa.twa
FIM
