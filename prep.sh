#!/usr/bin/env bash
# Build prep, run by maven-antrun in generate-sources: unpacks the AARs that Maven copied to
# target/aars (their classes into target/classes, their res for aapt), runs Debian's aapt for the R
# classes and the resource apk (resources + assets) that Robolectric reads, writes Robolectric's
# test_config.properties, compiles the stand-in native library with gcc, and prepares the stand-in
# server (certificate, trust store, hosts file, classes).
set -euo pipefail
T="$1"
ROOT="$(cd "$(dirname "$0")" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/native"

res_args=()
packages=(com.alrira.joipad)
for aar in "$T"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
      monitor-*|espresso-idling-resource-*) dest="$T/test-classes" ;;
      *) dest="$T/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # kept whole: Kotlin finds the libraries' top-level functions through META-INF/*.kotlin_module
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$dest" || [ $? -eq 1 ]; }
    done
    # aapt v1 rejects <id name="x"/> in values files
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" "${res_args[@]}" \
  -A "$ROOT/src/main/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.alrira.alrira
EOF

JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$T/native/libalrira.so" "$ROOT/stubs/native/alrira.c"

# The stand-in server for the hosts the code names (stubs/server): a self-signed certificate for
# the three names, a trust store holding it and a hosts file mapping them to 127.0.0.1 (pom.xml's
# app.jvm.flags point the JVMs at both), and the server's classes.
S="$T/stubs"
mkdir -p "$S/classes"
if [ ! -f "$S/server.p12" ] || [ ! -f "$S/truststore.p12" ]; then
  rm -f "$S/server.p12" "$S/truststore.p12" "$S/server.crt"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:launcher.example,dns:www.patreon.com,dns:compat-db.example \
    -keystore "$S/server.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore "$S/server.p12" -storepass standin -file "$S/server.crt"
  keytool -importcert -noprompt -alias standin -file "$S/server.crt" \
    -keystore "$S/truststore.p12" -storetype PKCS12 -storepass standin
fi
echo "127.0.0.1 localhost launcher.example www.patreon.com compat-db.example" > "$S/hosts"
if [ ! -f "$S/classes/StandInServer.class" ] || [ "$ROOT/stubs/server/StandInServer.java" -nt "$S/classes/StandInServer.class" ]; then
  javac --release 17 -d "$S/classes" "$ROOT/stubs/server/StandInServer.java"
fi
