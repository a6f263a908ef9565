#!/usr/bin/env bash
# Prepares what Maven cannot: Capacitor's sources from npm, the AARs' classes on the class path,
# and the resource apk (Debian's aapt v1) with the R classes and the config Robolectric reads.
#   build/prepare.sh <build dir> <capacitor version> <android-all jar>
set -euo pipefail
B=$1; CAP=$2; ALL=$3
top=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/gen"

# Capacitor's Android library comes from its npm package; none of it is committed.
if [ ! -f "$B/capacitor/package/package.json" ]; then
    mkdir -p "$B/capacitor"
    (cd "$B/capacitor" && npm pack --silent "@capacitor/android@$CAP" >/dev/null \
        && tar xzf "capacitor-android-$CAP.tgz")
fi

# Each AAR's classes.jar and libs/*.jar go into the output folders, which are on the class path.
unpack() { # $1 folder of AARs, $2 classes folder, $3 folder of AARs to skip
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        [ -n "${3:-}" ] && [ -f "$3/$name.aar" ] && continue
        x="$B/aar/$name"
        if [ ! -d "$x" ]; then
            mkdir -p "$x" && unzip -qo "$aar" -d "$x"
        fi
        [ -f "$2/.$name" ] && continue
        for jar in "$x/classes.jar" "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
        done
        touch "$2/.$name"
    done
}
unpack "$B/aars/main" "$B/classes"
unpack "$B/aars/test" "$B/test-classes" "$B/aars/main"

# aapt v1 knows no aapt2 shorthand <id name="x"/>: each library's res is read from a copy.
res=(-S "$top/src/main/res" -S "$B/capacitor/package/capacitor/src/main/res")
extra=()
for aar in "$B/aars/main"/*.aar; do
    x="$B/aar/$(basename "$aar" .aar)"
    if [ -d "$x/res" ]; then
        if [ ! -d "$x/res-aapt" ]; then
            cp -r "$x/res" "$x/res-aapt"
            find "$x/res-aapt" -name '*.xml' -path '*values*' -exec \
                sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        fi
        res+=(-S "$x/res-aapt")
    fi
    if [ -s "$x/R.txt" ]; then
        extra+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
done

# Debian's framework-res is older than androidx.core: a second "android" package declares the
# attributes it lacks at their real ids (read from android-all).
ids=$(javap -cp "$ALL" -constants 'android.R$attr' \
    | sed -n -E 's/.* int (lStar) = ([0-9]+);/\1 \2/p')
X="$B/android-extra"
rm -rf "$X" && mkdir -p "$X/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$X/AndroidManifest.xml"
{
    echo '<resources>'
    while read -r name id; do
        printf '  <attr name="%s" format="float|string|integer"/>\n' "$name"
        printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
    done <<< "$ids"
    echo '</resources>'
} > "$X/res/values/attrs.xml"
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -I "$FW" -F "$X/android-extra.apk"

# The assets Robolectric serves: Capacitor's bridge script and the app's own files.
rm -rf "$B/assets" && mkdir -p "$B/assets"
cp -r "$B/capacitor/package/capacitor/src/main/assets/." "$B/assets/"
cp -r "$top/src/main/assets/." "$B/assets/"

# The main R goes to Capacitor's package, so the committed com.zenmerix.app.R stays the app's.
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$B/assets" -I "$FW" -I "$X/android-extra.apk" -J "$B/gen" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$B/resources.ap_" \
    2> >(grep -v '^ResourceType W' >&2)

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.zenmerix.app
PROPS
