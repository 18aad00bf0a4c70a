#!/usr/bin/env bash
# Build step that Maven can't do by itself for an Android app (called by pom.xml):
# unpacks the AARs' classes onto class path folders, builds R and the resource apk with aapt,
# tells Robolectric where they are, and makes the stand-in server's certificate.
# Arguments: app package, stand-in folder, key store password.
set -euo pipefail
cd "$(dirname "$0")"
package=$1 stubs=$2 password=$3
t=target

unpack() { # $1: folder of AARs, $2: class folder
    rm -rf "$2"
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        local dir=$t/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack $t/aars $t/aar-classes
unpack $t/test-aars $t/test-aar-classes

res=() packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name=.../> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$package
EOF

mkdir -p "$stubs"
[ -f "$stubs/uls.p12" ] || keytool -genkeypair -alias uls -keyalg RSA -validity 3650 -dname CN=verification-service.example \
    -ext SAN=dns:verification-service.example,dns:apiuls.installer.example -storetype PKCS12 \
    -keystore "$stubs/uls.p12" -storepass "$password" -keypass "$password" >/dev/null 2>&1
