#!/bin/sh
# Compiles res/ (with the pull-to-refresh apklib's res/) and AndroidManifest.xml with Debian's aapt,
# after pinning every resource that res/ defines to the id the first commit's R.java gives it.
set -e
rm -rf app/target/app-src
unzip -oq app/target/ptr.apklib "src/*" "res/*" -d app/target/ptr
python3 app/pin_resources.py src/main/java/com/calbevo/lib/R.java res
mkdir -p app/target/generated-sources/r app/target/res
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res -S app/target/ptr/res \
  -I /usr/share/android-framework-res/framework-res.apk -F app/target/res/resources.ap_ \
  -J app/target/generated-sources/r --extra-packages com.calbevo.lib:com.handmark.pulltorefresh.library:com.nordavo.glowpadview
