#!/usr/bin/env bash
# Called by Maven at generate-sources: puts the unpacked AARs' classes on the class path
# (target/classes), makes R for the app and every AAR with Debian's aapt, and writes the
# resource package and config that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res=() pkgs=()
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  # The old support classes serve Glide's signatures only, and the test AARs no screen.
  case $pkg in android.support.*|android.arch.*|androidx.test*) continue;; esac
  [ -d "$aar/res" ] && res+=(-S "$aar/res") && pkgs+=("$pkg")
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/app.ap_
android_custom_package=com.jalvinor.qingsu
CONF
