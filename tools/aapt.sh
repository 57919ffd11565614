#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied into target/aar, puts their classes
# on the class path (target/classes), makes R with Debian's aapt from res/ and the AARs' res/, and
# writes the test_config.properties that points Robolectric at the manifest and the resources.
set -e
T="$1"
cd "$(dirname "$0")/.."
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S res)
packages=com.galrelin.common.bluebuddy:com.galrelin.common.bluebuddyapp:com.galrelin.common.camera
packages=$packages:com.galrelin.common.divelog:com.galrelin.common.mapping:com.galrelin.common.networking
packages=$packages:com.galrelin.common.sdc:com.galrelin.common.ui
packages=$packages:com.galrelin.common.billing
for a in "$T"/aar/*.aar; do
	d="$T/aar-x/$(basename "$a" .aar)"
	[ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
	[ -d "$d/res" ] && res+=(-S "$d/res")
	if [ -s "$d/R.txt" ]; then
		packages=$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
	fi
done
aapt package -f -m -J "$T/generated-sources/r" -M AndroidManifest.xml "${res[@]}" --auto-add-overlay \
	--extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.galrelin.watershot
EOT
