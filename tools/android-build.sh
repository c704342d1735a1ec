#!/usr/bin/env bash
# Maven runs this at generate-sources (see pom.xml). It unpacks the classes of the AARs that
# maven-dependency-plugin copied into target/aar (target/aar-test: test only), compiles the app's
# and the libraries' resources with Debian's aapt into target/resources.apk, compiles the libraries'
# R classes (the app keeps its own R.java), and tells Robolectric where the manifest and resources are.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r-gen
mkdir -p $t/aar-x $t/r-gen $t/classes $t/test-classes/com/android/tools
pkgs=()
res=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    out=$t/classes
    [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    [[ $aar == $t/aar-test/* ]] && continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
        # The AARs' values are written for aapt2; aapt (v1) wants ids as items and knows no android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/r-gen \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
find $t/r-gen -name R.java ! -path '*/gr/dralemex/netspike/*' > $t/r-files
javac -nowarn -d $t/classes @$t/r-files
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=gr.dralemex.netspike\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
