#!/usr/bin/env bash
# Stand-in for the Android Gradle plugin, run by maven-antrun-plugin in generate-sources.
# Input : $OUT/aars/{main,test}/*.aar (copied by maven-dependency-plugin), src/main/res, src/main/AndroidManifest.xml
# Output: $OUT/classes + $OUT/test-classes  <- contents of every AAR's classes.jar (and libs/*.jar)
#         $OUT/resources.ap_                 <- resource APK (resources.arsc + binary manifest) for Robolectric
#         $OUT/generated-sources/aapt        <- R.java of every library package that has resources, and the app's
#                                               BuildConfig.java (BASE_URL from the Maven property base.url)
set -euo pipefail
: "${AAPT2:=aapt2}" "${ANDROID_JAR:=/usr/share/android-framework-res/framework-res.apk}"
: "${BASEDIR:=.}" "${OUT:=target}" "${JAVAP:=javap}" "${ANDROID_ALL:?path of the android-all jar}"
EXP=$OUT/aar-exploded FLAT=$OUT/aapt2-flat GEN=$OUT/generated-sources/aapt STUB=$OUT/android-stub
rm -rf "$EXP" "$FLAT" "$GEN" "$STUB"
mkdir -p "$EXP" "$FLAT" "$GEN" "$STUB/res/values" "$OUT/classes" "$OUT/test-classes"

# 1. Debian's framework-res.apk is API 29; AndroidX resources reference newer public attributes
#    (android:lStar, android:windowSplashScreen*, ...). Declare exactly the android.R.attr entries of the
#    test SDK's android-all jar that API 29 lacks, at their real public ids, in a stub "android" package
#    that is linked as a second -I. Nothing is removed from any library.
"$AAPT2" dump resources "$ANDROID_JAR" \
  | sed -n 's/^ *resource 0x01[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | LC_ALL=C sort -u > "$STUB/have.txt"
"$JAVAP" -constants -cp "$ANDROID_ALL" 'android.R$attr' \
  | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' | LC_ALL=C sort > "$STUB/all.txt"
{ echo '<resources>'
  LC_ALL=C join -v1 "$STUB/all.txt" "$STUB/have.txt" | while read -r name id; do
    printf '  <attr name="%s"/><public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"
  done
  echo '</resources>'; } > "$STUB/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$STUB/AndroidManifest.xml"   # aapt2 gives package "android" id 0x01
"$AAPT2" compile --dir "$STUB/res" -o "$STUB/res.zip"
"$AAPT2" link -o "$STUB/android-stub.apk" --manifest "$STUB/AndroidManifest.xml" "$STUB/res.zip"

# 2. Explode the AARs: classes -> class path, res -> compiled overlays, package -> R class to generate.
packages=() overlays=()
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar) dir=$EXP/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      "$AAPT2" compile --dir "$dir/res" -o "$FLAT/$name.zip"
      overlays+=(-R "$FLAT/$name.zip")
    fi
  done
done
"$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$FLAT/app.zip"
# The app's resources keep the ids of its hand-written R.java (a style's "_" stands for ".").
awk '/static final class/ { t = $5 } / int [A-Za-z0-9_]+ = [0-9]+;/ { n = $4; v = $6; sub(";", "", v)
  if (t == "style") gsub("_", ".", n); printf "com.example.itmda:%s/%s = 0x%08x\n", t, n, v }' \
  "$BASEDIR/src/main/java/com/example/itmda/R.java" > "$OUT/stable-ids.txt"

# 3. Link. The app's own R (com.example.itmda.R) is hand-written in src/main/java, so R.java is generated only
#    for the library packages: the first one via --custom-package, the rest via --extra-packages.
mapfile -t packages < <(printf '%s\n' "${packages[@]}" | LC_ALL=C sort -u)
"$AAPT2" link -o "$OUT/resources.ap_" -I "$ANDROID_JAR" -I "$STUB/android-stub.apk" \
  --manifest "$BASEDIR/src/main/AndroidManifest.xml" --stable-ids "$OUT/stable-ids.txt" \
  --auto-add-overlay "${overlays[@]}" -R "$FLAT/app.zip" \
  --java "$GEN" --custom-package "${packages[0]}" --extra-packages "$(IFS=:; echo "${packages[*]:1}")"
mkdir -p "$GEN/com/example/itmda"
cat > "$GEN/com/example/itmda/BuildConfig.java" <<JAVA
package com.example.itmda;

public final class BuildConfig {
  public static final String BASE_URL = "${BASE_URL:?base url of the backend}";
}
JAVA
echo "android-build: $((${#overlays[@]} / 2)) AAR res dirs, ${#packages[@]} R packages, $(grep -c '<attr ' "$STUB/res/values/attrs.xml") stub attrs -> $OUT/resources.ap_"
