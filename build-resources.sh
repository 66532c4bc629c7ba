#!/bin/sh
# Run by the pom in generate-sources: unzips each AAR that maven-dependency-plugin copied to
# target/aar, puts its classes in target/classes, makes R with Debian's aapt and tells Robolectric
# where the resources are.
set -e
top=$PWD
cd target/aar
for aar in *.aar; do
    unzip -qo "$aar" -d "${aar%.aar}"
    [ ! -f "${aar%.aar}/classes.jar" ] || unzip -qo "${aar%.aar}/classes.jar" -d ../classes
done
cd "$top"
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$top/src/main/res" \
    $(for res in "$top"/target/aar/*/res; do echo -S "$res"; done) -J "$top/target/generated-sources/r" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material \
    -F "$top/target/resources.ap_"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.jalmebex.mcserverconnector
END
