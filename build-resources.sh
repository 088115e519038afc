#!/bin/bash
# Unpacks the AARs, puts their classes beside the app's (as an APK's dex would hold them) and has
# Debian's aapt make R and the resources package from the app's and the AARs' resources.
set -e
# A new machine lacks Debian's aapt and the framework resources it links against.
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update -q && apt-get install -y -q aapt android-framework-res
fi
cd "$(dirname "$0")/target"
rm -rf aars test-aars && mkdir -p aars test-aars classes test-classes generated-sources/r
# Each AAR is unpacked in a folder of its own, and its classes go to the folder given.
unpack() {
	for aar in $1/*.aar; do
		name=$(basename "$aar" .aar)
		mkdir -p $2/$name
		(cd $2/$name && jar xf "../../$aar")
		if [ -f $2/$name/classes.jar ]; then (cd $3 && jar xf "../$2/$name/classes.jar"); fi
	done
}
unpack aar-files aars classes
# Test-only AARs (androidx.test's monitor) go beside the test classes.
unpack aar-test-files test-aars test-classes
# Debian's aapt rejects <id name="x"/> in values files.
sed -i 's/<id name=/<item type="id" name=/g' aars/*/res/values/*.xml
resources=""
for res in aars/*/res; do resources="$resources -S target/$res"; done
cd ..
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resources \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
	--extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.activity:com.google.android.gms.base:com.google.android.gms.common \
	-F target/resources.ap_
# Robolectric finds the app's manifest and resources through this file on the test class path.
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.briravex.batterynotifier
END
