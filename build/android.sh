#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AAR dependencies' classes on the class path
# (target/classes, test-only ones in target/test-classes), links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ and R.java, and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/aar-res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

main_aars=$(tr ':' '\n' < $T/aars-main.txt | sort -u)
test_aars=$(tr ':' '\n' < $T/aars-test.txt | sort -u)

res_args=()
packages=()
unpack() { # $1 the AAR, $2 where its classes go
  local name d p
  name=$(basename "$1" .aar)
  d=$T/aar/$name
  [ -d "$d" ] || unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads neither <id name=...>, format= on android: attrs, nor "@id/ of ids it has not seen
    if [ ! -d "$T/aar-res/$name" ]; then
      cp -r "$d/res" "$T/aar-res/$name"
      find "$T/aar-res/$name" -name '*.xml' -print0 | xargs -0 -r sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
      find "$T/aar-res/$name" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's/"@id\//"@+id\//g'
    fi
    res_args+=(-S "$T/aar-res/$name")
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.cardview.R is the first commit's own (src/main/java/androidx/cardview/R.java)
  if [ -s "$d/R.txt" ] && [ "$p" != "androidx.cardview" ]; then packages+=("$p"); fi
}

for a in $main_aars; do unpack "$a" $T/classes; done
for a in $test_aars; do
  grep -qxF "$a" <<<"$main_aars" || unpack "$a" $T/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bravotix.nmp3000quicktracker
EOF
