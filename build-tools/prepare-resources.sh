#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin, runs aapt once over the app's and the
# AARs' resources, and writes Robolectric's test_config.properties. Usage: prepare-resources.sh <basedir>
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

res_args=() pkgs=(com.welmevel.sup.android.common)
for dir in aars test-aars; do
  [ -d "$t/$dir" ] || continue
  out="$t/classes"; [ "$dir" = test-aars ] && out="$t/test-classes"
  for aar in "$t/$dir"/*.aar; do
    [ -e "$aar" ] || continue
    u="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$u"
    for jar in "$u"/classes.jar "$u"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    rm -rf "$out/META-INF"
    [ "$dir" = aars ] || continue
    if [ -d "$u/res" ]; then
      # aapt1 wants <item type="id" name="x"/>, not <id name="x"/>.
      find "$u/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$u/res")
    fi
    if [ -s "$u/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)")
    fi
  done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# -0 "": store every asset uncompressed so AssetManager.openFd works.
aapt package -f -m --auto-add-overlay -0 "" \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cfg="$t/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.welmevel.sup.android
PROPS
