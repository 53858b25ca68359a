#!/usr/bin/env bash
# Packs the app's resources with those of its AARs into target/app.ap_ (read by Robolectric through
# src/test/resources/com/android/tools/test_config.properties) and writes lorsadex.app.R, plus the R
# classes of the AAR packages whose classes use one, into target/generated-sources/r.
# Usage: scripts/aapt.sh [aapt] [framework-res.apk]; run after scripts/aars.sh.
# aapt1 cannot read some newer resource syntax, so each AAR's res/ is copied with three edits:
#   <id name="x"/> -> <item type="id" name="x"/>;  no format= on <attr name="android:..."> (declare-styleable);
#   "@id/ -> "@+id/ in XML files outside values*/.
set -euo pipefail
cd "$(dirname "$0")/.."
aapt=${1:-aapt}
framework=${2:-/usr/share/android-framework-res/framework-res.apk}
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r"

res_args=() packages=()
names=$( { grep -x 'material-.*' "$t/aars/order.txt" || true; grep -vx 'material-.*' "$t/aars/order.txt" || true; } )
for name in $names; do
  dir="$t/aars/$name"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  path=${package//.//}
  # an R class is needed where the AAR's classes use one and do not carry it
  if [ -f "$dir/classes.jar" ] && ! unzip -l "$dir/classes.jar" "$path/R.class" > /dev/null 2>&1 \
     && [ "$(unzip -p "$dir/classes.jar" '*.class' | LC_ALL=C grep -ac "$path/R\\$")" != 0 ]; then
    packages+=("$package")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$t/aar-res/$name"
  find "$t/aar-res/$name" -path '*/values*/*.xml' -exec perl -0pi -e '
    s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<id\s+name="([^"]+)"\s*>\s*<\/id>/<item type="id" name="$1"\/>/g;
    s{<attr\b([^>]*)>}{my $tag = $1; $tag =~ s/\s+format="[^"]*"// if $tag =~ /name="android:/; "<attr$tag>"}ge;' {} +
  find "$t/aar-res/$name" -name '*.xml' -not -path '*/values*/*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  res_args+=(-S "$t/aar-res/$name")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
"$aapt" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" "${extra[@]}" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"
echo "aapt: target/app.ap_, R for lorsadex.app and ${#packages[@]} AAR packages"
