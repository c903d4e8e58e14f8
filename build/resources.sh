#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with Debian's aapt (run by Maven, phase generate-sources).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=()
packages=()
while IFS= read -r line; do
    line=${line//[[:space:]]/}
    [[ $line == *:aar:* ]] || continue
    IFS=: read -r group artifact _ version scope path <<< "$line"
    dir=$target/aar/$group-$artifact-$version
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$path" -d "$dir"
    fi
    out=$target/classes
    [ "$scope" = test ] && out=$target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qqo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done < "$target/aars.txt"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.evsara\.education$' | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The committed Manifest.java stays the only one.
rm -f "$target/generated-sources/r/com/evsara/education/Manifest.java"

