#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the support AARs' classes into target/classes, links the
# resources and assets with aapt into R and target/resources.ap_ (Robolectric reads both), and
# builds the native engine's stand-in into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."

res=()
packages=()
for aar in target/aar/*.aar; do
	dir=target/aar-unpacked/$(basename "$aar" .aar)
	rm -rf "$dir" && mkdir -p "$dir" target/classes
	unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes
	if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
		res+=(-S "$dir/res")
		packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	fi
done

rm -rf target/assets
mkdir -p target/assets/www target/generated-sources/r target/native
cp stubs/plaincode-node-webview.html target/assets/www/
if [ -d src/test/assets ]; then cp -r src/test/assets/. target/assets/; fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-I /usr/share/android-framework-res/framework-res.apk -A target/assets -0 "" \
	-J target/generated-sources/r -F target/resources.ap_

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o target/native/libengine.so stubs/engine.c
