#!/usr/bin/env bash
# Android resource step for a Maven build (no Gradle, no SDK):
#  1. unzip every AAR copied by maven-dependency-plugin into target/aars/<name>/
#  2. extract each AAR's classes.jar (+ libs/*.jar) into target/classes (compile + test classpath)
#     and test-scope AARs (androidx.test:monitor ...) into target/test-classes
#  3. aapt (v1, Debian) -> target/aapt/resources.ap_ (res + assets + manifest) and R.txt
#  4. verify that the app's ids equal the checked-in R.java (aapt's app R stays in target/aapt/app-r,
#     off the source path), then write one R.java per library package into
#     target/generated-sources/aapt from each AAR's R.txt and the merged table
#  5. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail

BASE=${1:?basedir}
TARGET=${2:?build dir}
APP_PKG=online.zenlevik.app
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

AARS=$TARGET/aars
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/aapt
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$AARS" "$GEN" "$OUT" "$TARGET/test-aars"
mkdir -p "$AARS" "$GEN" "$OUT/app-r" "$CLASSES" "$TEST_CLASSES"

extract() { # zip dest  (unzip is much faster than one JVM per jar; jar is the fallback)
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# --- 1 + 2: unpack AARs -------------------------------------------------------------------------
for aar in "$TARGET"/aar-files/main/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$AARS/$name"
  extract "$aar" "$AARS/$name"
  for j in "$AARS/$name/classes.jar" "$AARS/$name"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$CLASSES"
  done
done
if compgen -G "$TARGET/aar-files/test/*.aar" >/dev/null; then
  for aar in "$TARGET"/aar-files/test/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$TARGET/test-aars/$name"
    extract "$aar" "$TARGET/test-aars/$name"
    [ -f "$TARGET/test-aars/$name/classes.jar" ] && extract "$TARGET/test-aars/$name/classes.jar" "$TEST_CLASSES"
  done
fi
rm -rf "$CLASSES/META-INF" "$TEST_CLASSES/META-INF"

# aapt v1 does not know AAPT2's <id name="x"/> shorthand (lifecycle 2.3, savedstate 1.1): rewrite it
# to the equivalent <item type="id" name="x"/>.
grep -rlE '<id [^>]*name=' "$AARS"/*/res/values*/ 2>/dev/null | while read -r f; do
  sed -i -E 's#<id ([^>]*)name="([^"]*)"([^>]*)/>#<item type="id" name="\2"/>#g' "$f"
done
# aapt v1 treats <attr format=".." name="android:x"/> inside a declare-styleable as a redefinition of
# the framework attr (constraintlayout 2.x): drop the format, the framework's definition applies.
grep -rlE '<attr format="[^"]*" name="android:' "$AARS"/*/res/values*/ 2>/dev/null | while read -r f; do
  sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$f"
done
# AAPT2 lets a layout say @id/x before @+id/x; aapt v1 does not. Declare every id the AARs' R.txt
# list in a generated, lowest-priority values file.
mkdir -p "$OUT/aar-ids/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  cat "$AARS"/*/R.txt | awk '$2 == "id" { print $3 }' | LC_ALL=C sort -u |
    while read -r id; do echo "  <item type=\"id\" name=\"$id\"/>"; done
  echo '</resources>'; } > "$OUT/aar-ids/values/aar_ids.xml"

# --- 3: aapt --------------------------------------------------------------------------------------
# Overlay priority for aapt v1: the first -S wins. App first, then dependents before dependencies.
priority=(com.google.android.material.material androidx.appcompat.appcompat androidx.appcompat.appcompat-resources)
last=(androidx.core.core)
ordered=()
for p in "${priority[@]}"; do for d in "$AARS/$p"-[0-9]*; do [ -d "$d" ] && ordered+=("$d"); done; done
for d in "$AARS"/*; do
  n=$(basename "$d"); skip=
  for p in "${priority[@]}" "${last[@]}"; do [[ $n == "$p"-[0-9]* ]] && skip=1; done
  [ -z "$skip" ] && ordered+=("$d")
done
for p in "${last[@]}"; do for d in "$AARS/$p"-[0-9]*; do [ -d "$d" ] && ordered+=("$d"); done; done

res_args=(-S "$BASE/src/main/res")
for d in "${ordered[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
res_args+=(-S "$OUT/aar-ids")

assets_args=()
[ -d "$BASE/src/main/assets" ] && assets_args=(-A "$BASE/src/main/assets")

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets_args[@]}" \
  --output-text-symbols "$OUT" \
  -J "$OUT/app-r" \
  -F "$OUT/resources.ap_"

# --- 4: pinned ids ---------------------------------------------------------------------------------
APP_R_REL=$(echo "$APP_PKG" | tr . /)/R.java
GEN_APP_R=$OUT/app-r/$APP_R_REL
CHECKED_R=$BASE/src/main/java/$APP_R_REL
fields() { # R.java -> sorted "class.field decimal" lines for plain int fields (mawk-safe)
  awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); cls = substr($0, RSTART + 6, RLENGTH - 6) }
       /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/ {
         match($0, /int [A-Za-z0-9_]+/); f = substr($0, RSTART + 4, RLENGTH - 4)
         match($0, /= *(0x[0-9a-fA-F]+|[0-9]+);/); v = substr($0, RSTART, RLENGTH); gsub(/[= ;]/, "", v)
         print cls "." f " " v }' "$1" |
  while read -r k v; do printf '%s %d\n' "$k" "$v"; done | LC_ALL=C sort
}
[ -f "$GEN_APP_R" ] || { echo "ERROR: aapt wrote no $GEN_APP_R" >&2; exit 1; }
CHECKED_R_FIELDS=$OUT/checked-r.txt; GEN_R_FIELDS=$OUT/aapt-r.txt
fields "$CHECKED_R" > "$CHECKED_R_FIELDS"; fields "$GEN_APP_R" > "$GEN_R_FIELDS"
# R.java also names resources that this build does not ship; only those that exist are compared
diffs=$(LC_ALL=C join "$CHECKED_R_FIELDS" "$GEN_R_FIELDS" | awk '$2 != $3')
if [ -n "$diffs" ]; then
  echo "ERROR: resource ids differ from checked-in R.java (name, checked-in value, aapt value):" >&2
  echo "$diffs" >&2
  exit 1
fi
# (aapt's own R for the app package stays in target/aapt/app-r, off the source path: the checked-in
# R.java is the app's R)

# Library R classes: AGP-style, one R per library package holding only the symbols listed in that
# AAR's R.txt, with the values of the merged table (target/aapt/R.txt). Non-final, like AGP's.
gen_lib_r() { # pkg lib-R.txt
  local dir; dir="$GEN/$(echo "$1" | tr . /)"; mkdir -p "$dir"
  awk -v pkg="$1" '
    FNR == NR { k = $2 " " $3; line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line); val[k] = line; jt[k] = $1; next }
    { k = $2 " " $3
      if (!(k in val)) { missing++; next } # symbol of an older dependency version: dropped
      if (seen[k]++) next
      n[$2]++; out[$2, n[$2]] = "    public static " jt[k] " " $3 " = " val[k] ";"
      if (!($2 in typeseen)) { typeseen[$2] = 1; types[++nt] = $2 } }
    END { if (missing) printf "aapt: %s: %d R.txt symbols absent from the merged table (older dependency versions)\n", pkg, missing > "/dev/stderr"
          print "/* generated by tools/aapt.sh from the AAR R.txt and the merged resource table */"
          print "package " pkg ";"; print ""; print "public final class R {"; print "  private R() {}"
          for (t = 1; t <= nt; t++) { ty = types[t]
            print "  public static final class " ty " {"; print "    private " ty "() {}"
            for (i = 1; i <= n[ty]; i++) print out[ty, i]
            print "  }" }
          print "}" }' "$OUT/R.txt" "$2" > "$dir/R.java"
}
mkdir -p "$OUT/lib-rtxt"
for d in "${ordered[@]}"; do # a library needs an R class only if its R.txt lists symbols
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  cat "$d/R.txt" >> "$OUT/lib-rtxt/$pkg.txt" # AARs sharing a package share one R
done
for f in "$OUT"/lib-rtxt/*.txt; do gen_lib_r "$(basename "$f" .txt)" "$f"; done
echo "aapt: $(LC_ALL=C join "$CHECKED_R_FIELDS" "$GEN_R_FIELDS" | wc -l) pinned ids verified, $(ls "$OUT"/lib-rtxt | wc -l) library R classes"

# --- 5: Robolectric build-system config ------------------------------------------------------------
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
