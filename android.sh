#!/bin/bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin into target/aar), puts their
# classes on the class path and has Debian's aapt make R and the resource file that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=${1:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=()
for aar in $T/aar/*.aar; do
	dir=${aar%.aar}
	[ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
	out=$T/classes
	case "$aar" in *androidx.test*) out=$T/test-classes;; esac
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
	[ -d "$dir/res" ] && RES+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
	--extra-packages com.teltator.android.droidscanbase:com.teltator.android.droidscanextras:com.teltator.android.xcodeapps:com.teltator.android.support:android.support.v7.appcompat:android.support.design:android.support.compat:android.support.v7.preference:android.support.v7.recyclerview:android.support.transition:android.support.coordinatorlayout:android.support.v7.cardview:android.support.mediacompat
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T/resources.ap_)
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teltator.android.droidscanlite
PROPS
