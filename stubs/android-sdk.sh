#!/usr/bin/env bash
# Stand-in for the Android SDK, which no registry serves: lays out platform android-16 under
# build/android-sdk from the android.jar given as $1 (com.google.android:android:4.1.1.4) with the
# JDK's java/** classes added, and links build-tools 29.0.3 to Debian's android-sdk-build-tools.
set -euo pipefail
platform=build/android-sdk/platforms/android-16
[ -f $platform/android.jar ] && exit 0
mkdir -p $platform build/android-sdk/build-tools
ln -sfn /usr/lib/android-sdk/build-tools/29.0.3 build/android-sdk/build-tools/29.0.3
printf 'Pkg.Revision=1\nAndroidVersion.ApiLevel=16\nLayoutlib.Api=9\nLayoutlib.Revision=1\n' > $platform/source.properties
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1\n' > $platform/build.prop
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v jimage)")")")
rm -rf build/jdk-java && jimage extract --dir build/jdk-java --include 'regex:/java.base/java/.*' "$jdk/lib/modules"
cp "$1" $platform/android.tmp.jar
jar uf $platform/android.tmp.jar -C build/jdk-java/java.base java
mv $platform/android.tmp.jar $platform/android.jar
