#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#   1. unpack every AAR dependency; put its classes.jar (and libs/*.jar) on the classpath by
#      extracting it into target/classes (runtime AARs) or target/test-classes (test-only AARs);
#   2. run Debian's aapt (aapt1) over src/main/res + every AAR's res/ (+ src/main/assets):
#      R.java for the app package, a binary resource APK (target/resources.ap_) for Robolectric
#      and R.txt; then an R.java for every AAR package from the AAR's R.txt and the app's IDs;
#   3. write com/android/tools/test_config.properties into target/test-classes, which is how
#      Robolectric finds the manifest, the resource APK and the package name.
# Usage: build/prepare-android.sh <basedir> <build-dir> <framework-res.apk> <maven-local-repository>
# Inputs written by maven-dependency-plugin:build-classpath (':'-separated, in Maven resolution order,
# local repository replaced by @REPO@): <build-dir>/aars-main.txt and <build-dir>/aars-test.txt
set -euo pipefail
BASEDIR=$1
OUT=$2
FRAMEWORK=$3
REPO=$4
# Jetifier and its dependencies, as the pom's exec-maven-plugin resolves them
JETIFIER_CLASSPATH=
for jar in com/android/tools/build/jetifier/jetifier-processor/1.0.0-beta10/jetifier-processor-1.0.0-beta10.jar \
    com/android/tools/build/jetifier/jetifier-core/1.0.0-beta10/jetifier-core-1.0.0-beta10.jar \
    org/ow2/asm/asm/8.0.1/asm-8.0.1.jar org/ow2/asm/asm-util/8.0.1/asm-util-8.0.1.jar \
    org/ow2/asm/asm-commons/8.0.1/asm-commons-8.0.1.jar org/ow2/asm/asm-tree/8.0.1/asm-tree-8.0.1.jar \
    org/ow2/asm/asm-analysis/8.0.1/asm-analysis-8.0.1.jar org/jdom/jdom2/2.0.6/jdom2-2.0.6.jar \
    org/jetbrains/kotlin/kotlin-stdlib/1.3.71/kotlin-stdlib-1.3.71.jar \
    org/jetbrains/kotlin/kotlin-stdlib-common/1.3.71/kotlin-stdlib-common-1.3.71.jar \
    com/google/code/gson/gson/2.8.0/gson-2.8.0.jar; do
  JETIFIER_CLASSPATH=$JETIFIER_CLASSPATH${JETIFIER_CLASSPATH:+:}$REPO/$jar
done
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# AARs built by AGP 4+ contain two aapt2-only constructs in res/values*/*.xml that aapt1 rejects:
#   <id name="x"/>                       -> "Found tag id where item is expected"
#   <attr format="float" name="android:alpha"/> inside <declare-styleable>
#                                        -> "Attribute "android:alpha" has already been defined"
# Rewrite them to the aapt1 forms <item type="id" name="x"/> and <attr name="android:alpha"/>.
# aapt1 also rejects a forward reference @id/x to an id that the same layout declares later with @+id/x
# ("No resource found that matches the given name"): declare every @+id of a res dir in values/.
declare_ids() {  # declare_ids <res-dir> <values-xml-to-write>
  local ids
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' --include='*.xml' "$1" | sed 's#^@+id/##' | sort -u || true)
  [ -n "$ids" ] || return 0
  mkdir -p "$(dirname "$2")"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
    echo '</resources>'; } > "$2"
}
aapt1_compat() {
  [ -d "$1/res" ] || return 0
  declare_ids "$1/res" "$1/res/values/aapt1-ids.xml"
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{<attr\b([^>]*)>}{ my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a>" }ge;'
}

# unpack_aar <aar-path-with-@REPO@> <classes-dest> ; prints the unpacked directory
# AARs built on the support library whose classes and resources go to androidx (Jetifier)
JETIFY='@REPO@/com/yalantis/*'
unpack_aar() {
  local rel=${1#@REPO@/}
  local aar=$REPO/$rel
  local dir=$OUT/aars/$(dirname "$rel")
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    # shellcheck disable=SC2053
    if [[ $1 == $JETIFY ]]; then
      java -cp "$JETIFIER_CLASSPATH" "$(dirname "$0")/Jetify.java" "$aar" "$dir/jetified.aar" >&2
      aar=$dir/jetified.aar
    fi
    unzip -q -o "$aar" -d "$dir"
    aapt1_compat "$dir"
    local jar
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*'
    done
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/tmp"   # tmp: java.io.tmpdir of the test JVM

APP_PACKAGE=$(manifest_package "$MANIFEST")
rm -rf "$OUT/generated-res"
declare_ids "$RES" "$OUT/generated-res/values/ids.xml"
RES_ARGS=(-S "$RES")            # with several -S, the first one wins: app resources override libraries
[ -d "$OUT/generated-res" ] && RES_ARGS+=(-S "$OUT/generated-res")
LIB_R_TXT=()                    # package=path/to/R.txt of every AAR that references resources
IFS=':' read -r -a AARS < "$OUT/aars-main.txt" || true
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack_aar "$aar" "$OUT/classes")
  # The support library (under Glide 3 and the Facebook SDK) declares the same resources as its
  # androidx successors, some attrs in an incompatible format: aapt1 takes the androidx ones, and
  # the support packages' R classes below point at them.
  case "$aar" in
    @REPO@/com/android/support/*|@REPO@/android/arch/*) ;;
    *) if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi ;;
  esac
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    LIB_R_TXT+=("$pkg=$dir/R.txt")
  fi
done
IFS=':' read -r -a TEST_AARS < "$OUT/aars-test.txt" || true
for aar in "${TEST_AARS[@]}"; do
  [ -n "$aar" ] && unpack_aar "$aar" "$OUT/test-classes" >/dev/null
done

ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")

# Skip aapt when nothing changed since the last run (keeps R.java untouched -> no recompilation).
APK=$OUT/resources.ap_
CONFIG=$OUT/test-classes/com/android/tools/test_config.properties
if [ -f "$APK" ] && [ -f "$CONFIG" ] && [ -d "$OUT/generated-sources/r" ] &&
   [ -z "$(find "$MANIFEST" "$RES" "${ASSET_ARGS[@]:1}" "$OUT/aars-main.txt" "$0" -newer "$APK" 2>/dev/null | head -n 1)" ]; then
  echo "prepare-android.sh: resources up to date"
  exit 0
fi

rm -rf "$OUT/generated-sources/r" "$OUT/r-txt"
mkdir -p "$OUT/generated-sources/r" "$OUT/r-txt"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" \
  --output-text-symbols "$OUT/r-txt" \
  -F "$APK"
{ set +x; } 2>/dev/null

# R classes of the library packages, the way the Android Gradle plugin makes them: for every AAR whose
# R.txt lists symbols, an R class in the AAR's package holding just those symbols, with the final
# IDs that aapt gave them in the app (r-txt/R.txt). (aapt --extra-packages would also work, but writes
# the app's whole R into every package: ~1.4 million lines of Java for this dependency set.)
LIB_R=0
for entry in "${LIB_R_TXT[@]}"; do
  pkg=${entry%%=*}; rtxt=${entry#*=}
  mkdir -p "$OUT/generated-sources/r/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; kind[key] = $1; next }
    { key = $2 " " $3
      if (seen[key]++) next
      if (!($2 in types)) { types[$2] = 1; order[++ntypes] = $2 }
      # a symbol that no resource of this build declares (e.g. one the androidx successor of a
      # support library dropped) keeps the name its classes link against, with no resource behind it
      if (!(key in val)) { missing++; val[key] = ($1 == "int[]") ? "{ }" : "0"; kind[key] = $1 }
      decl = (kind[key] == "int[]") ? "int[]" : "int"
      fields[$2] = fields[$2] "    public static final " decl " " $3 " = " val[key] ";\n" }
    END {
      printf "/* generated by build/prepare-android.sh from the AAR R.txt */\npackage %s;\n\npublic final class R {\n", pkg
      for (i = 1; i <= ntypes; i++) printf "  public static final class %s {\n%s  }\n", order[i], fields[order[i]]
      print "}"
      if (missing) printf "note: %s: %d symbols of its R.txt are in no resource of this build (no id)\n", pkg, missing > "/dev/stderr"
    }' "$OUT/r-txt/R.txt" "$rtxt" > "$OUT/generated-sources/r/${pkg//.//}/R.java"
  LIB_R=$((LIB_R + 1))
done

CONFIG_DIR=$(dirname "$CONFIG")
mkdir -p "$CONFIG_DIR"
cat > "$CONFIG" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_merged_assets=$ASSETS
android_custom_package=$APP_PACKAGE
PROPS
echo "prepare-android.sh: ${#AARS[@]} runtime AARs, ${#TEST_AARS[@]} test AARs, R.java for $APP_PACKAGE + $LIB_R library packages"
