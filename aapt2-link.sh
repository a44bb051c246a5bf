#!/usr/bin/env bash
# Build step (run by Maven in generate-resources): puts the AARs' classes on the class path,
# links the app's, Capacitor's and the AARs' resources with Debian's aapt2 against Debian's
# framework-res.apk, keeping the ids of the committed R.java, and generates the libraries' R classes.
set -euo pipefail
t=target
rm -rf $t/flat $t/generated-sources/r && mkdir -p $t/flat $t/classes $t/generated-sources/r
res=() pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
  a=${f%.aar}/ && rm -rf "$a" && unzip -qo "$f" -d "$a"
  for j in "$a"classes.jar "$a"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  [ -d "$a"res ] && res+=("$a"res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a"AndroidManifest.xml | head -1)
done
res+=(node_modules/@capacitor/android/capacitor/src/main/res src/main/res)
link=()
for i in "${!res[@]}"; do
  aapt2 compile --dir "${res[$i]}" -o $t/flat/$i.zip
  link+=(-R $t/flat/$i.zip)
done
# R.java's "public static int name = id;" lines become aapt2's "package:type/name = 0xid".
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
                           printf "za.co.lormevan.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/za/co/lormevan/app/R.java > $t/stable-ids.txt
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --stable-ids $t/stable-ids.txt --extra-packages "$pkgs" "${link[@]}" \
  -A src/main/assets -A node_modules/@capacitor/android/capacitor/src/main/assets \
  --java $t/generated-sources/r -o $t/app.apk
# The app keeps its committed R.java.
rm $t/generated-sources/r/za/co/lormevan/app/R.java
