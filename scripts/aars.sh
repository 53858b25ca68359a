#!/usr/bin/env bash
# Puts the AAR dependencies where Maven and aapt can use them (Maven itself puts no AAR on a class path).
# Reads target/aars-main.txt and target/aars-test.txt (written by maven-dependency-plugin build-classpath).
# Each AAR is unpacked into target/aars/<name>/. Its classes.jar and libs/*.jar go into target/classes
# (test-only AARs into target/test-classes); the classes of AARs built against the old support library
# are first rewritten to androidx by scripts/Jetify.java. target/aars/order.txt lists the main AARs for aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aars" "$t/classes" "$t/test-classes"
{ tr ':' '\n' < "$t/aars-main.txt"; echo; } | sed '/^$/d' > "$t/aars/main.list"
{ tr ':' '\n' < "$t/aars-test.txt"; echo; } | sed '/^$/d' | grep -vxF -f "$t/aars/main.list" > "$t/aars/test.list" || true

jetify_cp="$t/tools/asm.jar:$t/tools/asm-commons.jar"
: > "$t/aars/order.txt"
unpack() { # aar-file classes-dir
  local aar=$1 out=$2 name dir jar
  name=$(basename "$aar" .aar)
  dir="$t/aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    case "$aar" in
      */androidx/*|*/com/google/android/material/*) unzip -q -o "$jar" -d "$out" ;;
      *)
        if [ "$(unzip -p "$jar" | LC_ALL=C grep -ac 'android/support/')" != 0 ]; then
          java -cp "$jetify_cp" scripts/Jetify.java "$t/tools/jetifier-core.jar" "$jar" "$out" >&2
        else
          unzip -q -o "$jar" -d "$out"
        fi ;;
    esac
  done
  echo "$name"
}
while read -r aar; do unpack "$aar" "$t/classes" >> "$t/aars/order.txt"; done < "$t/aars/main.list"
while read -r aar; do unpack "$aar" "$t/test-classes" > /dev/null; done < "$t/aars/test.list"
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
echo "aars: $(wc -l < "$t/aars/main.list") main, $(wc -l < "$t/aars/test.list") test-only"
