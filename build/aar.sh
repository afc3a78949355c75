#!/usr/bin/env bash
# Puts the classes of the AARs that Maven resolved on the class paths, and compiles the app's
# resources with theirs through Debian's aapt into R classes and a resource package for Robolectric.
set -euo pipefail
target=target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=() n=0
jar() { # jar, folder; an empty jar (support-v4's) gives 1
  unzip -q -o "$1" -d "$2" || [ $? = 1 ]
}
unpack() { # list file, class folder
  local aar dir
  # the list has no final newline: read the last entry too
  while IFS= read -r -d ':' aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    n=$((n + 1)); dir=$target/aar/$n
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then jar "$dir/classes.jar" "$2"; fi
    for lib in "$dir"/libs/*.jar; do if [ -f "$lib" ]; then jar "$lib" "$2"; fi; done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done < <(tr -d '\n' < "$1")
}
unpack "$target/aars-main.txt" "$target/classes"
unpack "$target/aars-test.txt" "$target/test-classes"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd ':')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# the jars' META-INF folders overwrite each other: none is kept
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
# the project keeps its own Manifest class
find "$gen" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.galtalia.irzquickfind
PROPS
