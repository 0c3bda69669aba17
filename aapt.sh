#!/bin/sh
# Run by Maven: puts the classes of the AARs in target/aar on the class path and links all
# resources into target/app.apk, which Robolectric reads, and the R classes in target/r.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res"
pkgs=
for a in aar/*.aar; do
	d=${a%.aar}
	rm -rf $d
	unzip -q $a -d $d
	[ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
	[ ! -d $d/res ] || res="$res -S $d/res"
	[ ! -s $d/R.txt ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 rejects <id name=…/> in values.
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values/values.xml
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A $cap/assets \
	-I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r \
	--custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
