#!/usr/bin/env bash
# Android library + resource step for a plain Maven build (no Android Gradle plugin, no SDK).
#
#   android-res.sh <project basedir> <build dir> <framework-res.apk> <app package>
#
# Inputs (written just before by maven-dependency-plugin:build-classpath, includeTypes=aar):
#   <build dir>/aar-classpath.txt       AARs of compile+runtime scope, in Maven's dependency order
#   <build dir>/aar-test-classpath.txt  all AARs incl. test scope (Robolectric's androidx.test ones)
# For every AAR it
#   1. unpacks it once into <build dir>/aars/<artifactId-version>/
#   2. extracts its classes.jar (+ libs/*.jar) into <build dir>/classes (test-only AARs: into
#      <build dir>/test-classes). The output directory is on every Maven classpath (javac,
#      kotlinc, surefire), which is how the AAR classes reach them.
#   3. collects its res/ dir (aapt overlay) and its manifest package (for an R class).
# Then it runs Debian's aapt (Android 10, API 29) once, against Debian's framework-res.apk:
#   - R.java for the app package AND for every library package (--extra-packages), all with the
#     same ids, into <build dir>/generated-sources/aapt (library code reads e.g.
#     androidx.appcompat.R$styleable at run time: AARs do not ship R classes)
#   - a binary resource apk <build dir>/resources.ap_ that Robolectric loads
#     (src/test/resources/com/android/tools/test_config.properties -> android_resource_apk).
set -euo pipefail

base=$1 build=$2 fw=$3 app_pkg=$4
unpack="$build/aars"
classes="$build/classes"
test_classes="$build/test-classes"
gen="$build/generated-sources/aapt"
apk="$build/resources.ap_"
mkdir -p "$unpack" "$classes" "$test_classes"

# unzip is much faster than `jar xf` (one JVM per call); fall back to jar if it is missing.
if command -v unzip >/dev/null 2>&1; then
  xzip() { unzip -q -o "$1" -d "$2" "${@:3}" 2>/dev/null || [ $? -eq 11 ]; }   # 11 = no matching entries
else
  xzip() { (cd "$2" && jar xf "$1" "${@:3}"); }
fi

read_list() { [ -f "$1" ] || return 0; tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t aars < <(read_list "$build/aar-classpath.txt")
mapfile -t test_aars < <(read_list "$build/aar-test-classpath.txt")

unpack_aar() {  # $1 = aar path -> prints its unpack dir
  local d="$unpack/$(basename "$1" .aar)"
  if [ ! -f "$d/.unpacked" ] || [ "$1" -nt "$d/.unpacked" ]; then
    rm -rf "$d" && mkdir -p "$d"
    xzip "$1" "$d"
    touch "$d/.unpacked"
  fi
  echo "$d"
}

extract_classes() {  # $1 = unpack dir, $2 = destination dir, $3 = stamp name
  local j
  [ -f "$1/.$3" ] && [ "$1/.$3" -nt "$1/.unpacked" ] && [ -d "$2/META-INF" ] && return 0
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    xzip "$j" "$2" -x 'META-INF/MANIFEST.MF'
  done
  touch "$1/.$3"
}

res_args=(-S "$base/src/main/res")
pkgs=()
for aar in "${aars[@]}"; do
  d=$(unpack_aar "$aar")
  extract_classes "$d" "$classes" extracted-main
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then
      case " ${pkgs[*]:-} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
    fi
  fi
done

# AARs only needed by tests (androidx.test:monitor etc. from Robolectric): classes only.
for aar in "${test_aars[@]}"; do
  case " ${aars[*]:-} " in *" $aar "*) continue ;; esac
  extract_classes "$(unpack_aar "$aar")" "$test_classes" extracted-test
done
# They ship Kotlin >= 1.9 module metadata that kotlinc 1.7 (the last one with
# kotlinx.android.synthetic) cannot parse; no Kotlin API of theirs is used.
rm -f "$test_classes"/META-INF/*.kotlin_module

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
# three adapters import ru.zallalin.androidkids.R (the kids build of the same code)
pkgs+=(ru.zallalin.androidkids)
extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

# The app's sources as compiled: src/main/java plus stubs/android.
src="$build/app-src"
rm -rf "$src" && mkdir -p "$src"
cp -r "$base/src/main/java/." "$base/stubs/android/." "$src/"

rm -rf "$gen" && mkdir -p "$gen"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$fw" \
  -J "$gen" "${extra[@]}" \
  -F "$apk"
