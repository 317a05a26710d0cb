#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the libraries
# copied to target/libs: their classes go to target/classes, their res is compiled with the app's
# and the framework replacement's by Debian's aapt into target/resources.ap_ (the table Robolectric
# loads), and each library package gets its R class with the ids of that merged table.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen $t/generated-sources/r
mkdir -p $t/aar $t/gen $t/classes $t/generated-sources/r
unpack() { unzip -qo "$1" -d $t/classes; }
res=()
for f in $t/libs/*.jar; do unpack "$f"; done
for f in $t/libs/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j"; done
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
# Two things Debian's aapt (v1) rejects in the libraries' values.
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g;
    s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#' $t/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S stubs/res "${res[@]}" -A src/main/assets \
    -F $t/resources.ap_ -J $t/gen --output-text-symbols $t/gen
# Each library's R holds the symbols of its R.txt with their values in the merged table.
for d in $t/aar/*; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    out=$t/generated-sources/r/${pkg//.//}/R.java
    mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" '
        NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
        { k = $2 " " $3; if (k in val) byType[$2] = byType[$2] sprintf("    public static final %s %s = %s;\n", jt[k], $3, val[k]) }
        END {
            printf "package %s;\n\npublic final class R {\n", pkg
            for (type in byType) printf "  public static final class %s {\n%s  }\n", type, byType[type]
            print "}"
        }' $t/gen/R.txt "$d/R.txt" > "$out"
done
mkdir -p $t/classes/com/android/tools
printf '%s\n' "android_merged_manifest=src/main/AndroidManifest.xml" "android_resource_apk=$t/resources.ap_" \
    "android_custom_package=com.valnorio.app" > $t/classes/com/android/tools/test_config.properties
