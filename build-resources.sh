#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# compiles the app's and the libraries' resources with Debian's aapt into R classes and
# target/resources.ap_ (read by Robolectric), and puts the libraries' classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if [ ! -x /usr/bin/aapt ] || [ ! -f "$FW" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar/ids/values" "$T/classes" "$T/generated-sources/r"
res=() pkgs=() ids=()
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/classes" >/dev/null 2>&1
    done
    [ -d "$d/res" ] || continue
    # aapt 10 reads neither <id name=".."/> nor a format on an android: attr in a styleable.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -f "$d/R.txt" ] && ids+=($(awk '$2 == "id" {print $3}' "$d/R.txt"))
done
# Ids that the libraries' layouts use before they define them.
{
    echo '<resources>'
    printf '%s\n' "${ids[@]}" | sort -u | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
} > "$T/aar/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
    -S src/main/res "${res[@]}" -S "$T/aar/ids" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
