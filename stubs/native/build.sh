#!/bin/sh
# Builds the stand-in native libraries into OUTDIR: libdiskio.so (diskio.c) and, under the names
# the storage service loads, the system's libext2fs and its companions. Usage: build.sh OUTDIR JAVA_HOME
set -e
out=$1
mkdir -p "$out"
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -o "$out/libdiskio.so" diskio.c -I"$2/include" -I"$2/include/linux" $(pkg-config --cflags --libs fuse3 ext2fs com_err)
for lib in ext2fs_c:ext2fs.so.2 ext2_uuid_c:uuid.so.1 ext2_blkid_c:blkid.so.1 ext2_e2p_c:e2p.so.2 ext2_com_err_c:com_err.so.2; do
    echo 'void diskio_stand_in(void) {}' | gcc -shared -fPIC -x c -o "$out/lib${lib%%:*}.so" - -Wl,--no-as-needed -l:lib${lib#*:}
done
