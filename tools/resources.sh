#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt (v1), run by app/pom.xml in generate-sources:
# target/resources.ap_ (resources, assets, manifest; Robolectric loads it), R.java for the app and a small R for
# each library package (its nested classes extend the app's), and target/res/app, the app's res as aapt gets it.
# Usage: resources.sh <repo root> <app target dir>; the AARs are in <target>/aars.
set -euo pipefail
root=$1 target=$2
res=$target/res gen=$target/generated-sources/r
rm -rf "$res" "$gen"
mkdir -p "$res/lib" "$gen"

# Library res: aapt v1 rejects a few newer forms in them.
for aar in "$target"/aars/*.aar; do
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$res/lib/$(basename "$aar" .aar)" >/dev/null 2>&1 || [ $? = 11 ]
done
find "$res/lib" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find "$res/lib" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +

# The app's res: aapt v1 has no navigation type, so navigation*/ goes in as xml*/ and R.navigation aliases R.xml.
cp -r "$root/src/main/res" "$res/app"
navs=""
for d in "$res"/app/navigation*; do
    [ -d "$d" ] || continue
    x=$res/app/xml${d##*/navigation}
    mkdir -p "$x"
    for f in "$d"/*.xml; do navs+=" $(basename "$f" .xml)"; mv "$f" "$x/"; done
    rmdir "$d"
done
find "$res/app" -name '*.xml' -exec sed -i 's/@navigation\//@xml\//g' {} +
find "$res/app" -path '*/layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +

libs=()
for d in $(find "$res/lib" -mindepth 2 -maxdepth 2 -name res -type d | sort); do libs+=(-S "$d"); done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    -S "$res/app" "${libs[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.ap_"

app_r=$(find "$gen" -name R.java)
app_pkg=$(sed -n 's/^package \(.*\);/\1/p' "$app_r")
sed -i 's/public static final class /public static class /' "$app_r"
nav_class="    public static class navigation {"
for n in $(echo $navs | tr ' ' '\n' | sort -u); do nav_class+=" public static final int $n = xml.$n;"; done
sed -i "0,/^public final class R {/s//public final class R {\n$nav_class }/" "$app_r"

types=$(sed -n 's/^    public static class \([a-z]*\) .*/\1/p' "$app_r")
for m in $(find "$res/lib" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml | sort); do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ -d "$(dirname "$m")/res" ] || continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for t in $types; do echo "    public static class $t extends $app_pkg.R.$t {}"; done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done
