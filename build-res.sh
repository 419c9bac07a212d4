#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, from the project base directory.
# 1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}
#    and puts their classes.jar (+ libs/*.jar) contents into target/classes
#    (resp. target/test-classes), so javac and surefire see them;
# 2. links app + library resources with Debian's aapt into R.java (app package
#    plus one R per library package) and a resource apk for Robolectric;
# 3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
TARGET=${1:-target}
BASE=$(pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml

command -v "$AAPT" >/dev/null || { echo "build-res.sh: $AAPT not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-res.sh: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(manifest_pkg "$MANIFEST")

UNPACKED=$TARGET/aar-unpacked
GEN=$TARGET/generated-sources/r
rm -rf "$UNPACKED" "$GEN" "$TARGET/generated-res"
mkdir -p "$UNPACKED" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

res_args=()
extra_pkgs=()
for kind in main test; do
  dest=$TARGET/classes; [ "$kind" = test ] && dest=$TARGET/test-classes
  for aar in "$TARGET"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$UNPACKED/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ "$kind" = main ]; then
      pkg=$(manifest_pkg "$dir/AndroidManifest.xml")
      if [ -n "$pkg" ]; then extra_pkgs+=("$pkg"); fi
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    fi
  done
done

# the speedviewlib stand-in (stubs/) reads its gauge attribute through its own R, as the library does
extra_pkgs+=(com.github.anastr.speedviewlib)

# generated placeholders (the live-speed icons SpeedService looks up by name)
python3 tools/make_speed_icons.py "$TARGET/generated-res"
res_args=(-S "$TARGET/generated-res" "${res_args[@]}")

asset_args=()
if [ -d src/main/assets ]; then asset_args=(-A src/main/assets); fi

# Several -S dirs: the first (the app's) wins; the others are overlays, which
# aapt refuses to add new resources from unless --auto-add-overlay is given.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S src/main/res "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")" \
  -F "$TARGET/resources.ap_"

ABS_TARGET=$(cd "$TARGET" && pwd)
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/$MANIFEST
android_resource_apk=$ABS_TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS
