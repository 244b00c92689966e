#!/bin/bash
# Part of the Maven build (generate-sources): unpacks the AARs on the classpath, puts their classes
# on the class path (target/classes), patches copies of their res for aapt v1, compiles the native
# stand-in, and runs Debian's aapt to make the R classes and the resource table Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
aar="$target/aar"; gen="$target/generated-sources/r"
rm -rf "$aar" "$gen"; mkdir -p "$aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(); packages=()
for file in $(tr ':' '\n' < "$target/classpath.txt" | grep '\.aar$'); do
  name="$(basename "$file" .aar)"; dir="$aar/$name"
  unzip -qo "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$target/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 fixes, on the copy only.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="dimension" name="android:(translation[XYZ])"\s*/>#<attr name="android:\1"/>#g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I "$framework" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenmenia.mobilesale
PROPS

# The native stand-in (stubs/native), built for this machine.
if [ -d "$base/stubs/native" ]; then
  mkdir -p "$target/native"
  jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base"/stubs/native/*.c -lm \
    -o "$target/native/libface3d.so"
fi
