#!/bin/sh
# Makes the app's R and resource package with aapt, together with the R classes of the
# libraries' packages (Compose, lifecycle, savedstate, activity ... read their own R ids and
# strings at run time, and an AAR ships only R.txt).
# Each library's res is copied first and fitted to Debian's aapt and framework-res:
# aapt2's <id name=.../> is written as <item type="id" .../>, layouts (media3's refer to a
# library outside the set) and -v31 and later resources (they name newer framework resources)
# are left out, and android:lStar (API 31) is dropped from styleables.
# Usage: resources.sh AARS_DIR FRAMEWORK_RES R_SRC_DIR BUILD_DIR
set -e
aars=$1; framework=$2; rsrc=$3; build=$4
libres=$build/library-res
rm -rf "$libres"; mkdir -p "$libres" "$rsrc"
dirs=""; packages=""
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d")
  cp -r "$d/res" "$libres/$n"
  rm -rf "$libres/$n"/layout* "$libres/$n"/*-v3[1-9]* "$libres/$n"/*-v[4-9][0-9]*
  find "$libres/$n" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
  dirs="$dirs -S $libres/$n"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  packages="$packages:$p"
done
aapt package -f -m --auto-add-overlay -J "$rsrc" -M src/main/AndroidManifest.xml -S src/main/res $dirs \
  --extra-packages "$(echo "$packages" | cut -c2-)" -I "$framework" -F "$build/resources.ap_"
