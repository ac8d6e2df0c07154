#!/usr/bin/env bash
# Gradle-less Android build step, run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied every AAR into target/aar/{main,test}.
#  1. unzip each AAR; its classes.jar and libs/*.jar go into target/classes
#     (test-only AARs: target/test-classes), so kotlinc, javac and surefire all see them
#  2. aapt (Debian, API 29 framework-res) over src/main/res + every AAR's res:
#     R.java for the app and each library package -> compiled into target/classes,
#     and target/resources.ap_ (binary resources for Robolectric)
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric
#  0. target/sources: src/main/java less build-excludes.txt, plus the stand-ins in stubs/*/java
# Usage: android-prepare.sh <app package> [extra package:extra package...]
set -euo pipefail

APP_PKG=${1:?app package}
EXTRA_APP_PKGS=${2:-}
BASE=$(pwd)
SELF=$(readlink -f "$0")
T=$BASE/target
A=$T/aar
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets

JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
for tool in aapt unzip "$JAVAC"; do
  command -v $tool >/dev/null || { echo "android-prepare: '$tool' missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-prepare: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes"

# ---------- 0. sources: src/main/java less the files of build-excludes.txt, plus every stubs/*/java ----------
SRC=$T/sources
rm -rf "$SRC"; mkdir -p "$SRC"
cp -r "$BASE/src/main/java/." "$SRC/"
while read -r path _; do
  case "$path" in ""|"#"*) continue;; esac
  rm -rf "${SRC:?}/$path"
done < "$BASE/build-excludes.txt"
for d in "$BASE"/stubs/*/java; do [ -d "$d" ] && cp -r "$d/." "$SRC/"; done

# ---------- 1. explode AARs, copy their classes ----------
explode() { # $1 = scope dir (main|test), $2 = class output dir
  local scope=$1 out=$2 aar name dir
  shopt -s nullglob
  for aar in "$A/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$A/x/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # no module-info / multi-release parts: target/classes must stay a plain class-path root
      unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' '*/module-info.class' 2>&1 \
        | { grep -v 'excluded filename not matched' || true; }
    done
    echo "$scope $name" >> "$T/aar/exploded.txt"
  done
}
rm -f "$T/aar/exploded.txt"
explode main "$T/classes"
explode test "$T/test-classes"

# ---------- 2. resources ----------
# AAR res is written for aapt2; rewrite what aapt 1 (Debian's) rejects, into a copy:
#  - <id name="x"/>                      -> <item type="id" name="x"/>
#  - <attr name="android:foo" format=..> -> no format (aapt 1: "already defined")
#  - "@id/x" in layouts etc.            -> "@+id/x" (forward references)
fix_res() { # $1 = AAR res dir, $2 = fixed copy
  local src=$1 dst=$2
  if [ -d "$dst" ] && [ ! "$src" -nt "$dst" ] && [ ! "$SELF" -nt "$dst" ]; then return; fi
  rm -rf "$dst"; mkdir -p "$(dirname "$dst")"; cp -r "$src" "$dst"
  find "$dst" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' \
    -e 's#(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g'
  # aapt 1 knows no forward @id/x references (aapt2 does): declare them with @+id/x
  find "$dst" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  touch "$dst"
}

# library res dirs, and the packages that need an R class (with the R.txt that lists its symbols)
RES_ARGS=(-S "$RES")
for d in "$BASE"/stubs/*/res; do [ -d "$d" ] && RES_ARGS+=(-S "$d"); done
LIB_R=()
while read -r scope name; do
  dir="$A/x/$name"
  if [ "$scope" != main ]; then
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && echo "android-prepare: WARNING test-only AAR $name has res/ (not linked)" >&2
    continue
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    fix_res "$dir/res" "$A/res/$name"
    RES_ARGS+=(-S "$A/res/$name")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -s "$dir/R.txt" ]; then LIB_R+=("$pkg=$dir/R.txt"); fi
done < "$T/aar/exploded.txt"
EXTRA_APP=()
if [ -n "$EXTRA_APP_PKGS" ]; then IFS=: read -r -a EXTRA_APP <<< "$EXTRA_APP_PKGS"; fi

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
# one aapt run links everything: R.java for the app package, R.txt with every final id,
# and the binary resource table + compiled XML in resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --custom-package "$APP_PKG" -J "$GEN" --output-text-symbols "$T" -F "$T/resources.ap_"

APP_R=$GEN/${APP_PKG//.//}/R.java
# further app packages: a full copy of the app's R
for pkg in "${EXTRA_APP[@]}"; do
  mkdir -p "$GEN/${pkg//.//}"
  sed "s/^package $APP_PKG;/package $pkg;/" "$APP_R" > "$GEN/${pkg//.//}/R.java"
done
# library packages: an R with just the symbols of the AAR's R.txt, values from the app's R.txt
# (what the Android Gradle plugin does; aapt --extra-packages would write the full R, ~2 MB
#  of source, for each of ~50 packages: 8 s of aapt and 5 s of javac)
for lib in "${LIB_R[@]}"; do
  pkg=${lib%%=*}; rtxt=${lib#*=}
  [ "$pkg" = "$APP_PKG" ] && continue
  out=$GEN/${pkg//.//}/R.java
  [ -f "$out" ] && continue   # several AARs can share a package
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v rtxt="$rtxt" '
    FNR == NR { key = $2 " " $3
                if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); val[key] = v } else val[key] = $4
                next }
    { key = $2 " " $3
      if (!(key in val)) { miss++; next }
      if (!($2 in seen)) { seen[$2] = 1; types[++n] = $2 }
      if ($1 == "int[]") body[$2] = body[$2] "    public static final int[] " $3 " = " val[key] ";\n"
      else body[$2] = body[$2] "    public static final int " $3 " = " val[key] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}"
          if (miss) printf "android-prepare: %d symbols of %s not linked\n", miss, rtxt > "/dev/stderr"
          exit 0 }' "$T/R.txt" "$rtxt" > "$out"
done

# R classes: compiled here, once, straight into target/classes (kotlinc and javac then
# see them as classes instead of re-parsing the sources)
find "$GEN" -name '*.java' > "$T/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/r-sources.txt"

# ---------- 3. Robolectric build-system config (read by 4.18.1 DefaultManifestFactory) ----------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prepare: $(grep -c . "$T/aar/exploded.txt") AARs, $(grep -c . "$T/r-sources.txt") R classes, $(stat -c %s "$T/resources.ap_") bytes resources.ap_"
