#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: unpacks each copied AAR's classes onto
# the class path (target/classes, test AARs in target/test-classes), links all resources and assets
# with Debian's aapt into target/app.apk, writes the library packages' R classes to target/gen, and
# tells Robolectric where the apk is.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/res $t/assets $t/gen
mkdir -p $t/classes $t/test-classes/com/android/tools $t/assets $t/gen
res=(-S src/main/res -S $cap/res)
classes() { # AAR, folder
  unzip -qo "$1" classes.jar -d $t/jar && unzip -qo $t/jar/classes.jar -d "$2" && rm $t/jar/classes.jar
}
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar)
  classes "$a" $t/classes
  # Copies, since aapt 1 reads no <id name=".."/> and its API 29 framework has no android:lStar.
  mkdir -p $t/res/$n && unzip -qo "$a" 'res/*' -d $t/res/$n 2>/dev/null || continue
  find $t/res/$n -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/lStar/d' {} +
  res+=(-S $t/res/$n/res)
done
for a in $t/aar-test/*.aar; do classes "$a" $t/test-classes; done
cp -r src/main/assets/. $cap/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets -J $t/gen -F $t/app.apk \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.getcapacitor.android
# The app's R is src/main/java's R.java; public.xml gives the apk the same ids.
rm $t/gen/online/renvanor/stocktake/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=online.renvanor.stocktake
PROPS
