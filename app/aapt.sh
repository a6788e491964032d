#!/usr/bin/env bash
# Makes R (io.meldatix.dieselmobile, kg.mobilnik.sdk and the libraries' packages) and the compiled resources
# with Debian's aapt, and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
main=$app/../src/main
libs=$app/../android-libs/target
target=$app/target
res_dirs=""
for d in "$libs"/aar-res/*; do res_dirs="$res_dirs -S $d"; done
packages=$(grep -v '^android$' "$libs/aar-packages.txt" | tr '\n' ':')kg.mobilnik.sdk
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" -S "$main/res" $res_dirs \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=io.meldatix.dieselmobile
PROPS
