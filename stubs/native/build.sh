#!/usr/bin/env bash
# Builds the JNI stand-ins sift and tiny (see README) into target/native, the folder that the
# start form's and the tests' java.library.path name. Installs VLFeat and libjpeg where missing.
set -euo pipefail
cd "$(dirname "$0")/../.."
need=()
[ -f /usr/include/vl/sift.h ] || need+=(libvlfeat-dev)
[ -f /usr/include/jpeglib.h ] || need+=(libjpeg-dev)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${need[@]}"
fi
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
for lib in sift tiny; do
  gcc -std=gnu99 -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
      stubs/native/$lib.c -o target/native/lib$lib.so -lvl -ljpeg
done
