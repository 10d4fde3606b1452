#!/usr/bin/env bash
# Builds the JNI stand-in for the native library mitsuffmpeg (stubs/native) into target/native, which the
# tests put on java.library.path. Argument: the JDK's home (for jni.h).
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libmitsuffmpeg.so stubs/native/mitsuffmpeg.c
