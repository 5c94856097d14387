#!/usr/bin/env bash
# Ouvre les AAR copiés par Maven et compile les ressources avec l'aapt de Debian.
# Les classes des AAR vont dans target/classes (ou target/test-classes pour ceux des tests),
# les R des bibliothèques dans target/generated-sources/aapt, l'APK de ressources dans target/zenriro.apk.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aar_dir=$target/aar
gen=$target/generated-sources/aapt
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes" "$target/tmp"
rm -rf "$gen" && mkdir -p "$gen"

resources=(-S "$root/src/main/res")
packages=()
for scope in main test; do
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$aar_dir/$name
    # Un AAR déjà ouvert pour le code principal n'est pas repris pour les tests.
    if [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ]; then continue; fi
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      classes=$target/classes
      [ "$scope" = test ] && classes=$target/test-classes
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
      done
      rm -rf "$classes/META-INF"
      # framework-res (API 29) n'a pas android:lStar ; aapt1 refuse <id name="x"/>.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      resources+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${resources[@]}" \
  -I "$framework" ${extra:+--extra-packages "$extra"} -J "$gen" -F "$target/zenriro.apk"
# R.java de l'application reste celui écrit à la main (mêmes identifiants par public.xml).
rm -f "$gen/com/zenriro/tv/R.java"
