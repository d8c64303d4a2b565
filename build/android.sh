#!/bin/bash
# Run by Maven at generate-sources. Puts the classes of the AARs that maven-dependency-plugin
# copied into target/aar on the class paths, compiles their resources with the app's through
# Debian's aapt for Robolectric, and makes what the update server stand-in (stubs/) needs.
set -e
cd "$(dirname "$0")/.."
T=target FW=/usr/share/android-framework-res/framework-res.apk PASS=whozeboss
rm -rf $T/aar/x $T/r
mkdir -p $T/aar/x $T/r $T/classes $T/test-classes/com/android/tools $T/host
res=() pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  x=$T/aar/x/$(basename $aar .aar)
  unzip -qo $aar -d $x
  out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
  for jar in $x/classes.jar $x/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $out; done
  if [[ $aar == */main/* && -n "$(ls $x/res 2>/dev/null)" ]]; then
    # Debian's aapt reads neither aapt2's <id name=""/> nor API 31's android:lStar.
    find $x/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S $x/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/r -F $T/app.ap_
# The app keeps its own R.java (src/main/java); the libraries' R classes are compiled here.
rm $T/r/fr/velnolix/whozeboss/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties

# Keys: the app's signer, another signer, and the TLS certificate of updates.example.
cd $T/host
key() { [ -f $1.p12 ] || keytool -genkeypair -keystore $1.p12 -storetype PKCS12 -storepass $PASS -alias $1 \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "$2" "${@:3}"; }
key app CN=WHOZEBOSS; key other CN=Autre; key tls CN=updates.example -ext san=dns:updates.example
keytool -exportcert -keystore app.p12 -storepass $PASS -alias app -file app.crt
[ -f trust.p12 ] || keytool -exportcert -keystore tls.p12 -storepass $PASS -alias tls -rfc \
  | keytool -importcert -noprompt -keystore trust.p12 -storetype PKCS12 -storepass $PASS -alias tls
echo '127.0.0.1 updates.example' > hosts
# Releases of this app for the update server stand-in: name, version code, minSdk, signer.
for release in "newer 2 26 app" "same 1 26 app" "future 2 99 app" "other 2 26 other"; do
  set -- $release
  mkdir -p $1
  sed -e "s/versionCode=\"1\"/versionCode=\"$2\"/" -e "s/versionName=\"1.0\"/versionName=\"$2.0\"/" \
    -e "s/minSdkVersion=\"26\"/minSdkVersion=\"$3\"/" ../../src/main/AndroidManifest.xml > $1/AndroidManifest.xml
  aapt package -f -M $1/AndroidManifest.xml -S ../../src/main/res -I $FW -F $1.unsigned
  apksigner sign --ks $4.p12 --ks-pass pass:$PASS --v4-signing-enabled false --out $1.apk $1.unsigned
done
