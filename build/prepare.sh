#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), compiles and links
# the resources with Debian's aapt2 into target/resources.ap_ and R.java for the app and every library,
# and writes the config that lets Robolectric find them. Called by the pom (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/res-compiled $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
packages=()
libres=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'; done
    touch "$dir"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/res-compiled/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/res-compiled/$name.zip
    libres+=(-R $T/res-compiled/$name.zip)
    packages+=("$pkg")
  fi
done
# android:attr/lStar (API 31) is missing from Debian's framework-res.apk (API 29): a small second include.
if [ ! -f $T/lstar/lstar.apk ]; then
  mkdir -p $T/lstar/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
  cat > $T/lstar/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
fi
# foregroundServiceType="health" (API 34) is not in that framework-res.apk: aapt2 links a copy of the manifest
# without it; Robolectric reads the source manifest, which keeps it.
sed 's/ *android:foregroundServiceType="health"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
extra=$(printf '%s:' "${packages[@]}")jp.co.drasato.mbcappli.main
aapt2 link --auto-add-overlay --warn-manifest-validation --manifest $T/AndroidManifest.xml -I $FW -I $T/lstar/lstar.apk \
  "${libres[@]}" -R $T/res-compiled/app.zip -o $T/resources.ap_ \
  --java $T/generated-sources/r --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=jp.co.drasato.mbcappli
PROPS
