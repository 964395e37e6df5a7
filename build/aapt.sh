#!/usr/bin/env bash
# Makes R for the app and every support library with Debian's aapt, puts the AARs' classes on the
# class paths and writes Robolectric's test_config.properties. Run by Maven at generate-sources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
gen="$target/generated-sources/aapt"
mkdir -p "$gen" "$target/classes" "$target/aar-classes" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar="$target/aars/$name"
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  case "$name" in
    monitor|espresso-idling-resource) dest="$target/test-classes" ;;
    *) dest="$target/classes" ;;
  esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest" -x 'META-INF/*'
  case "$dest" in *test-classes) continue ;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/aar-classes" -x 'META-INF/*'

  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=it.vallelor.agenti
PROPS
