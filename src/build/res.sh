#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar (their
# classes into target/classes), packages the manifest, res/ and assets/ with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and compiles the AARs' R classes. The module's own
# R.java is checked in (res/values/public.xml pins its ids), so aapt's copy of it is dropped.
set -euo pipefail
out=$PWD/target
gen=$out/gen
rm -rf "$gen"
mkdir -p "$out/classes" "$gen"
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    if [ -d "$dir/res" ]; then
        # aapt1 does not know aapt2's <id name="x"/> shorthand.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets -F "$out/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -r "$gen/com/lanrelix"
javac -nowarn -d "$out/classes" $(find "$gen" -name R.java)
