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
# As Gradle's merge does, the built manifest carries the application id (BuildConfig.APPLICATION_ID) as its
# package, with the class names written out; R stays in the source manifest's package.
mkdir -p "$target"
sed -e 's/package="io.meldatix.dieselmobile"/package="diesel.mobile"/' -e 's/android:name="\./android:name="io.meldatix.dieselmobile./' \
  -e 's/\${applicationId}/diesel.mobile/g' "$main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$target/AndroidManifest.xml" --custom-package io.meldatix.dieselmobile -S "$main/res" $res_dirs \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$target/AndroidManifest.xml
android_custom_package=io.meldatix.dieselmobile
PROPS
