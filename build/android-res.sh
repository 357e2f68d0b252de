#!/bin/bash
# The Android part of the build, run by Maven (exec-maven-plugin) in generate-sources.
# 1. Unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}: its
#    classes.jar (and libs/*.jar) go into target/classes, or target/test-classes for an AAR that
#    only the tests use, so they are on the compile and test class path.
# 2. Links src/main/res with every AAR's res/ against Debian's framework-res.apk (Debian's aapt),
#    writing R for the app, the other own packages and each AAR's package to
#    target/generated-sources/r and the packaged resources to target/resources.ap_.
# 3. Writes com/android/tools/test_config.properties, through which Robolectric reads them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OWN_PACKAGES=com.jalritec.ychmusic:com.zennerel.tuner

mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r
STAMP=$T/aar/x/.unpacked
fresh=1
for f in $T/aar/main/*.aar $T/aar/test/*.aar; do
    [ -e "$STAMP" ] && [ "$STAMP" -nt "$f" ] || fresh=0
done

res_dirs=()
packages=$OWN_PACKAGES
for f in $T/aar/test/*.aar; do
    name=$(basename "$f" .aar)
    dir=$T/aar/x/$name
    if [ -e "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    if [ $fresh = 0 ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$f" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && { unzip -qqo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; }
        done
    fi
    [ "$out" = $T/classes ] || continue
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages=$packages:$pkg
done
touch $STAMP

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# With a second argument "lenient" (the -Pall report), a failed link keeps the last R.
aapt package -f -m --auto-add-overlay --no-crunch \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$packages" || [ "${2:-}" = lenient ]

mkdir -p $T/test-classes/com/android/tools
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.zennerel.yinyueba
EOF
