#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths,
# links the app's and the AARs' resources with Debian's aapt into R classes and a resource apk,
# and tells Robolectric where the manifest and that apk are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-unpacked
rm -rf "$X" "$T/generated-sources/r" "$T/android"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/android/shim/res/values"

unpack_classes() { # aar, class output folder
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/module-info.class" "$2/META-INF/versions"
}
for aar in $T/aar/main/*.aar; do unpack_classes "$aar" $T/classes; done
for aar in $T/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" $T/test-classes
done

# aapt v1 reads the AARs' aapt2-era resources after these rewrites
res_args=()
for d in $X/*/; do
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
    s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
    s{<attr format="[^"]*" name="(android:[^"]*)"\s*/>}{<attr name="$1"/>}g;
    s{<attr name="(android:[^"]*)" format="[^"]*"\s*/>}{<attr name="$1"/>}g;' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
  res_args+=(-S "$d/res")
done

# android:lStar (API 31) under its real id, for the AARs that use it
cat > $T/android/shim/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/android/shim/res/values/values.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/android/shim/AndroidManifest.xml -S $T/android/shim/res -F $T/android/shim.apk >$T/android/shim.log 2>&1

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -I $T/android/shim.apk --output-text-symbols $T/android \
  -J $T/generated-sources/r -F $T/android/resources.ap_ >$T/android/aapt.log 2>&1 \
  || { grep -v 'ResourceType' $T/android/aapt.log >&2; exit 1; }

# each library reads its own R: its R.txt's symbols with the app's values
for d in $X/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  echo "$pkg $d/R.txt"
done | sort | awk -v app="$T/android/R.txt" -v out="$T/generated-sources/r" '
  BEGIN { while ((getline line < app) > 0) { split(line, f, " "); key = f[2] " " f[3]; val[key] = line } }
  function flush() { if (pkg == "") return
    dir = out "/" pkg; gsub(/\./, "/", dir); system("mkdir -p " dir); file = dir "/R.java"
    printf "package %s;\npublic final class R {\n", pkg > file
    for (t in types) { printf "  public static final class %s {\n", t > file
      for (k in syms) { split(k, p, " "); if (p[1] != t) continue
        n = split(val[k], v, " "); value = v[4]; for (i = 5; i <= n; i++) value = value " " v[i]
        printf "    public static final %s %s = %s;\n", v[1], p[2], (v[1] == "int[]" ? "new int[]" value : value) > file }
      printf "  }\n" > file }
    printf "}\n" > file; close(file); delete types; delete syms }
  { if ($1 != pkg) { flush(); pkg = $1 }
    while ((getline line < $2) > 0) { split(line, f, " "); key = f[2] " " f[3]
      if (key in val) { types[f[2]] = 1; syms[key] = 1 } } close($2) }
  END { flush() }'

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=xp.print.printserviceneutral
EOF
