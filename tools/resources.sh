#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes on the class path, and runs Debian's aapt to make R and the resource package
# that Robolectric reads (named in com/android/tools/test_config.properties).
set -euo pipefail
top=$(pwd)
out=$top/target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # aapt 10 reads these AAR values only in their older spelling.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=au.com.obratro.passwordcrypt
PROPERTIES
