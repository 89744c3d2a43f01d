#!/bin/bash
# Run by the build: puts the AARs' classes in target/classes, and all resources, by aapt, in R and res.apk.
set -e
t=$PWD/target; rm -rf $t/aars $t/gen; mkdir -p $t/classes/com/android/tools $t/gen
res=(-S src/main/res); pk=
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar); mkdir -p $d; (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $t/classes && jar xf $d/classes.jar)
  if [ -d $d/res ]; then
    rm -rf $d/res/drawable-v31 $d/res/values*-v31
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && pk+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml):
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages ${pk%:} \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/res.apk
javac -d $t/classes $(find $t/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/res.apk $PWD/src/main/AndroidManifest.xml \
  >$t/classes/com/android/tools/test_config.properties
