#!/usr/bin/env bash
# Run by Maven before compiling. It turns the AARs and jars that Maven copied to target/libs into
# what javac and Robolectric use: their classes unpacked into target/classes, and one resource
# package that Debian's aapt builds from the app's res, Capacitor's and every AAR's, with R.java for
# Capacitor and each AAR's package, named to Robolectric in com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD target=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
[ -d "$cap" ] || npm ci --no-audit --no-fund

res=() packages=com.getcapacitor.android
mkdir -p "$target/classes"
for lib in "$target"/libs/*; do
  case "$lib" in
    *.jar) (cd "$target/classes" && jar xf "$lib") ;;
    *.aar)
      dir="$target/aar/$(basename "$lib" .aar)"
      rm -rf "$dir" && mkdir -p "$dir"
      (cd "$dir" && jar xf "$lib")
      (cd "$target/classes" && jar xf "$dir/classes.jar")
      [ -d "$dir/res" ] || continue
      # aapt 1 reads <item type="id"/>, not <id/>; framework-res (API 29) has no android:lStar (API 31).
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1) ;;
  esac
done
rm -rf "$target/classes/module-info.class" "$target/classes/META-INF/versions"

r="$target/generated-sources/r"
rm -rf "$r" && mkdir -p "$r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$cap/assets" -I "$framework" -J "$r" --extra-packages "$packages" -F "$target/resources.ap_"
# The app compiles its own R.java, whose ids src/main/res/values/public.xml pins.
rm "$r/com/fenvora/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$cap/assets
android_custom_package=com.fenvora.app
EOF
