#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): unpacks each AAR that dependency:copy-dependencies put
# in target/aar, puts its classes on the class path (target/classes), and has Debian's aapt build
# the app's and the libraries' resources into target/resources.ap_ and their R classes into
# target/gen. The app's own R stays src/main/java/com/quanolix/malkhana/R.java.
set -euo pipefail
t=target
rm -rf $t/aarx $t/gen $t/assets
mkdir -p $t/aarx $t/gen $t/assets $t/classes
res=() pkgs=()
for aar in $(find $t/aar -name '*.aar' | sort); do
  d=$t/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 reads neither <id> tags outside <item> nor the API 31 attribute android:lStar.
find $t/aarx -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/gen -A $t/assets -F $t/resources.ap_
rm $t/gen/com/quanolix/malkhana/R.java
