#!/usr/bin/env bash
# Puts each support AAR's classes on the class path (as an app build would pack them in) and compiles
# src/main/res with the AARs' res/ into R.java (final ids) and a resource package for Robolectric.
set -eu
out=${1:-target}
mkdir -p "$out/generated-sources/r" "$out/classes" "$out/test-classes"
args=(-S src/main/res)
pkgs=com.welbelia.privacymanager:com.welbelia.lunasolcallibrary
for a in "$out"/aars/*.aar; do
  d=${a%.aar}
  case "$d" in *androidx.test.*) dest="$out/test-classes" ;; *) dest="$out/classes" ;; esac
  [ -d "$d" ] || { unzip -qo "$a" -d "$d"; unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$dest"; }
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$pkgs" -F "$out/resources.ap_"
