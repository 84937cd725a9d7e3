#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches build/android.deps, unpacks their classes, links all resources.
set -euo pipefail
shopt -s nullglob
T=target D=target/deps
# Maven reads no AAR's dependencies right, so each is fetched alone.
rm -rf $D && mkdir -p $D
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>d</groupId><artifactId>d</artifactId><version>1</version><dependencies>'
  scope=compile
  while IFS=: read -r g a v t; do
    [ "$g" = test ] && scope=test && continue
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < build/android.deps
  echo '</dependencies></project>'
} > $D/pom.xml
mvn -q -B -f $D/pom.xml -Dmaven.repo.local="$1" dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true
for scope in compile test; do
  out=$T/classes && [ $scope = test ] && out=$T/test-classes
  mkdir -p $out && d=$D/target/dependency/$scope
  for a in $d/*.aar; do unzip -qo "$a" -d "${a%.aar}"; done
  for j in $d/*.jar $d/*/classes.jar $d/*/libs/*.jar; do unzip -qo "$j" -d $out -x 'META-INF/MANIFEST.MF'; done
done
# aapt v1 knows no <id name=".."/>, and API 29 no android:lStar.
find $D -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar" ?/>#<attr name="android_lStar" format="float"/>#' {} +
S=() P=()
for d in $D/target/dependency/*/*/; do
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
R=$T/generated-sources/r
rm -rf $R && mkdir -p $R
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $R -F $T/app-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")"
# The app's R is hand-written.
rm -r $R/com/zallevo/codenbrowser
