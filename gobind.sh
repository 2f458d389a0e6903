#!/bin/bash
# Builds target/libgojni.so, gobind's JNI glue for src/main/go, and target/voiceserver.
set -e
g=target/gobind/src/gobind
rm -rf target/gobind
go tool gobind -lang=go,java -outdir=target/gobind ./src/main/go
for f in $g/*_android.[cg]*; do mv "$f" "${f/_android./_linux.}"; done
sed -i '/#cgo/s/ -llog\| -Werror//' $g/seq_linux.go
sed -i 's/AttachCurrentThread(/AttachCurrentThreadAsDaemon(/' $g/seq_linux.c
: "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
CGO_CFLAGS="-D__GOBIND_ANDROID__ -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -I$PWD/stubs -Wno-incompatible-pointer-types" \
	go build -buildmode=c-shared -o target/libgojni.so ./$g
mkdir -p target/generated-sources/gobind/go
cp target/gobind/java/go/*.java target/generated-sources/gobind/go
go build -o target/voiceserver ./stubs/voiceserver
