#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on both class paths (target/classes), rewrites their resources for Debian's
# aapt 1, then packages the app's and the libraries' resources into target/resources.ap_ and
# writes every library's R class to target/generated-sources/r (the app's R.java is in src).
set -euo pipefail
out=target/aar-x
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
framework=/usr/share/android-framework-res/framework-res.apk
perl tools/aapt1-res.pl <(aapt dump resources "$framework") "$out"/*/res
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$framework" -J target/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F target/resources.ap_
rm target/generated-sources/r/store/cloudiva/android/R.java
