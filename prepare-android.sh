#!/bin/sh
# Run by Maven in initialize: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes (tests' in target/test-classes) and links the resources
# with Debian's aapt into target/resources.ap_ and the R classes in target/generated-sources/r.
set -e
t=target
gen=$t/generated-sources/r
rm -rf $t/aar/x "$gen"
mkdir -p $t/aar/x "$gen" $t/classes $t/test-classes
res=""
pkgs=""
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    case "$a" in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    case "$a" in */test/*) continue ;; esac
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    if [ -d "$d/res" ]; then
        # This aapt predates <id name="x"/> and android:lStar.
        [ -f "$d/res/values/values.xml" ] && sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e '/android:lStar/d' "$d/res/values/values.xml"
        res="$res -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(echo "${pkgs#:}" | tr ':' '\n' | sort -u | paste -sd ':')" -F $t/resources.ap_
# The committed R classes stay; res/values/public.xml pins their ids.
rm -f "$gen/az/xeberler/reader/R.java" "$gen/coil/base/R.java"
