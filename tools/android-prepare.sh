#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies into target/classes,
# makes R.java and the resource table with Debian's aapt, turns the AIDL files into Java and
# writes BuildConfig.java from the Maven properties given as arguments.
# Usage: android-prepare.sh <basedir> <debug> <serverBaseUrl> <linkToken> <s3EndpointBase> [appBuildId]
# An empty appBuildId gives this build's time in epoch seconds.
set -euo pipefail
base=$1; debug=$2; server=$3; link=$4; s3=$5; build_id=${6:-$(date +%s)}
target=$base/target
gen=$target/generated-sources
rm -rf "$target/aar-x" "$gen/r" "$gen/aidl" "$gen/buildconfig"
mkdir -p "$target/aar-x" "$gen/r" "$gen/aidl" "$gen/buildconfig/com/garriria/clipper" "$target/classes"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$target/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    # unzip exits 11 when the jar has no manifest to leave out.
    unzip -q -o "$dir/classes.jar" -x META-INF/MANIFEST.MF -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # aapt1 cannot read these newer attribute forms.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    packages+=("$pkg")
  fi
done

# Debian's framework (API 29) has no "camera" foreground service type; Robolectric reads the
# manifest itself, so aapt gets a copy without that attribute.
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="[^"]*"//' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J "$gen/r" -F "$target/resources.ap_"

if [ -d "$base/src/main/aidl" ]; then
  find "$base/src/main/aidl" -name '*.aidl' -exec aidl -I "$base/src/main/aidl" -o "$gen/aidl" {} \;
fi

s3_java=null
[ -z "$s3" ] || s3_java="\"$s3\""
cat > "$gen/buildconfig/com/garriria/clipper/BuildConfig.java" <<JAVA
package com.garriria.clipper;

public final class BuildConfig {
  public static final boolean DEBUG = $debug;
  public static final String APPLICATION_ID = "com.garriria.clipper";
  public static final String SERVER_BASE_URL = "$server";
  public static final String LINK_TOKEN = "$link";
  public static final String S3_ENDPOINT_BASE = $s3_java;
  public static final long APP_BUILD_ID = ${build_id}L;
}
JAVA
