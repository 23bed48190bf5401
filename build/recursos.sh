#!/usr/bin/env bash
# Prepara les llibreries d'Android per a Maven i Robolectric:
#  - desempaqueta cada AAR: les classes de les de compilació van a target/classes, les de prova a
#    target/test-classes;
#  - l'aapt de Debian fa la R de cada llibreria i el paquet de recursos (target/recursos.ap_) amb
#    els recursos de l'app i de les llibreries;
#  - escriu la configuració que Robolectric llegeix (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/atributs-nous"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

recursos=() paquets=()
for aar in "$T"/aar-totes/*.aar; do
  nom=$(basename "$aar" .aar)
  dir="$T/aar-x/$nom"
  unzip -qo "$aar" -d "$dir"
  desti="$T/test-classes"
  [[ -f "$T/aar-main/$nom.aar" ]] && desti="$T/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$desti" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true
  done
  # Els recursos de androidx.window (regles de divisió de pantalla) no serveixen aquí i l'aapt
  # d'Android 10 no els llegeix.
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]] && [[ $nom != window-* ]]; then
    # L'aapt d'Android 10 no accepta <id name=…/> dins de values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    recursos+=(-S "$dir/res")
    paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Atributs del marc d'Android posteriors a l'API 29, amb els identificadors reals (android.R.attr).
A="$T/atributs-nous"
mkdir -p "$A/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/AndroidManifest.xml"
cat > "$A/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="fontProviderSystemFontFamily" format="string"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="fontProviderSystemFontFamily" id="0x01010622"/>
</resources>
XML
aapt package -f -x -M "$A/AndroidManifest.xml" -S "$A/res" -F "$A/atributs.apk"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" -A src/main/assets \
  -I "$FW" -I "$A/atributs.apk" \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
  -J "$T/generated-sources/r" -F "$T/recursos.ap_"
# La R de l'app és la de src/main/java (public.xml en conserva els identificadors).
rm -f "$T/generated-sources/r/cat/xoriguer/lectura/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/recursos.ap_
android_custom_package=cat.xoriguer.lectura
PROP
