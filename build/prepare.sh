#!/usr/bin/env bash
# Build step run by Maven before compiling: makes R with Debian's aapt from the app's res and every
# AAR's res, puts each AAR's classes into target/classes, writes the file through which Robolectric
# finds the binary resources, builds the native libQRCronto stand-in, and makes the activation
# server stand-in's key store and the trust store that runs and tests use.
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aar unpacked=$target/aar-unpacked gen=$target/generated-sources/r
rm -rf "$unpacked" && mkdir -p "$unpacked" "$gen" "$target/classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-config/com/android/tools" "$target/assets"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.MelteVio.lotustoken
PROPS
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -o "$target/native/libQRCronto.so" "$base/stubs/qrcronto/QRCronto.c"
server=$target/server
if [ ! -f "$server/truststore.p12" ]; then
  mkdir -p "$server"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=etoken.bank.example \
    -ext SAN=dns:etoken.bank.example,dns:token.bank.example -storetype PKCS12 \
    -keystore "$server/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias server -keystore "$server/server.p12" -storepass changeit -file "$server/server.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias server -file "$server/server.cer" -storetype PKCS12 \
    -keystore "$server/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
