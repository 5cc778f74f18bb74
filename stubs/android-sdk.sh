#!/usr/bin/env bash
# Stand-in for the Android SDK, which no registry serves: platform android-16 in build/android-sdk, from
# the android.jar given as $1 plus the JDK's java/** classes, and Debian's build-tools 29.0.3.
set -euo pipefail
p=build/android-sdk/platforms/android-16
[ -f $p/android.jar ] && exit 0
mkdir -p $p build/android-sdk/build-tools
ln -sfn /usr/lib/android-sdk/build-tools/29.0.3 build/android-sdk/build-tools/29.0.3
printf 'Pkg.Revision=1\nAndroidVersion.ApiLevel=16\nLayoutlib.Api=9\nLayoutlib.Revision=1\n' > $p/source.properties
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1\n' > $p/build.prop
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v jimage)")")")
rm -rf build/jdk && jimage extract --dir build/jdk --include 'regex:/java.base/java/.*' "$jdk/lib/modules"
cp "$1" $p/tmp.jar && jar uf $p/tmp.jar -C build/jdk/java.base java && mv $p/tmp.jar $p/android.jar
