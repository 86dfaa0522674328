/*
 * Stand-in for the app's native disk library (libdiskio): the JNI methods of ExtFileSystem,
 * FatFileSystem, F2FileSystem and GenericFileSystem, over block devices or the device stand-in's
 * image files. ext goes through libext2fs; FAT and F2FS are read directly; mount serves the found
 * entries as files through FUSE (libfuse3): "0:<startBlock>:<offset>:<size>[.ext]" reads blocks
 * from startBlock on, "1:<inode>:0:<size>[.ext]" a deleted file by its inode (FAT: start cluster).
 */
#define FUSE_USE_VERSION 31
#include <jni.h>
#include <ext2fs/ext2fs.h>
#include <fuse.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mount.h>
#include <sys/stat.h>
#include <unistd.h>

enum { EXT, FAT, F2, GENERIC };

typedef struct disk {
    int kind;
    ext2_filsys fs;
    int fd;
    int writable;
    uint64_t block_size, blocks;
    /* FAT: a block is a data cluster; block b is cluster b + 2 */
    uint64_t data_start, fat_start, root_start, root_size;
    uint32_t root_cluster, fat_bits;
    int closed;
    pthread_mutex_t lock;
} disk;

typedef struct mount_entry {
    char *point;
    struct fuse *fuse;
    pthread_t thread;
    struct mount_entry *next;
} mount_entry;

static mount_entry *mounts;
static pthread_mutex_t mounts_lock = PTHREAD_MUTEX_INITIALIZER;

#define HANDLE(h) ((disk *) (intptr_t) (h))

static uint32_t le16(const uint8_t *p) { return p[0] | (p[1] << 8); }
static uint32_t le32(const uint8_t *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24); }

static disk *new_disk(int kind, const char *path) {
    disk *d = calloc(1, sizeof(disk));
    d->kind = kind;
    d->fd = -1;
    d->writable = access(path, W_OK) == 0;
    pthread_mutex_init(&d->lock, NULL);
    return d;
}

/* The app may close a handle more than once: only the first close releases the file system, and
 * the handle itself stays allocated, so that a later close of it never meets another disk. */
static void close_disk(disk *d) {
    if (__atomic_exchange_n(&d->closed, 1, __ATOMIC_SEQ_CST)) return;
    if (d->fs) ext2fs_close_free(&d->fs);
    if (d->fd >= 0) close(d->fd);
    d->fd = -1;
}

static uint64_t block_offset(disk *d, uint64_t block) {
    return (d->kind == FAT ? d->data_start : 0) + block * d->block_size;
}

static int read_block(disk *d, uint64_t block, void *buf) {
    if (block >= d->blocks) return -1;
    if (d->kind == EXT) return io_channel_read_blk64(d->fs->io, block, 1, buf) == 0 ? 0 : -1;
    return pread(d->fd, buf, d->block_size, block_offset(d, block)) == (ssize_t) d->block_size ? 0 : -1;
}

/* ---- FAT ---- */

static uint32_t fat_entry(disk *d, uint32_t cluster) {
    uint8_t b[4] = {0};
    if (d->fat_bits == 12) {
        uint64_t off = d->fat_start + cluster + cluster / 2;
        pread(d->fd, b, 2, off);
        uint32_t v = le16(b);
        return (cluster & 1) ? v >> 4 : v & 0xfff;
    }
    if (d->fat_bits == 16) {
        pread(d->fd, b, 2, d->fat_start + cluster * 2);
        return le16(b);
    }
    pread(d->fd, b, 4, d->fat_start + cluster * 4);
    return le32(b) & 0x0fffffff;
}

static int fat_end(disk *d, uint32_t v) {
    return v < 2 || v >= (d->fat_bits == 12 ? 0xff7u : d->fat_bits == 16 ? 0xfff7u : 0x0ffffff7u);
}

static disk *fat_open(const char *path) {
    uint8_t bs[512];
    int fd = open(path, O_RDONLY);
    if (fd < 0) return NULL;
    if (pread(fd, bs, 512, 0) != 512 || bs[510] != 0x55 || bs[511] != 0xaa) { close(fd); return NULL; }
    uint32_t sector = le16(bs + 11), per_cluster = bs[13], reserved = le16(bs + 14), fats = bs[16];
    uint32_t root_entries = le16(bs + 17), total = le16(bs + 19), fat_size = le16(bs + 22);
    if (!total) total = le32(bs + 32);
    if (!fat_size) fat_size = le32(bs + 36);
    if (!sector || !per_cluster || !fats || !fat_size) { close(fd); return NULL; }
    disk *d = new_disk(FAT, path);
    d->fd = fd;
    d->block_size = (uint64_t) sector * per_cluster;
    d->fat_start = (uint64_t) reserved * sector;
    d->root_start = d->fat_start + (uint64_t) fats * fat_size * sector;
    d->root_size = (uint64_t) root_entries * 32;
    d->data_start = d->root_start + ((d->root_size + sector - 1) / sector) * sector;
    d->blocks = ((uint64_t) total * sector - d->data_start) / d->block_size;
    d->fat_bits = d->blocks < 4085 ? 12 : d->blocks < 65525 ? 16 : 32;
    d->root_cluster = d->fat_bits == 32 ? le32(bs + 44) : 0;
    return d;
}

typedef struct fat_scan { JNIEnv *env; jobject cb; jmethodID found; disk *d; } fat_scan;

/* Reads a directory: the root region, or the cluster chain of a live directory. */
static uint8_t *fat_read_dir(disk *d, uint32_t cluster, size_t *size) {
    if (cluster == 0 && d->fat_bits != 32) {
        uint8_t *buf = malloc(d->root_size);
        *size = pread(d->fd, buf, d->root_size, d->root_start) == (ssize_t) d->root_size ? d->root_size : 0;
        return buf;
    }
    if (cluster == 0) cluster = d->root_cluster;
    uint8_t *buf = NULL;
    *size = 0;
    for (int guard = 0; !fat_end(d, cluster) && cluster - 2 < d->blocks && guard < 65536; guard++) {
        buf = realloc(buf, *size + d->block_size);
        if (read_block(d, cluster - 2, buf + *size) != 0) break;
        *size += d->block_size;
        cluster = fat_entry(d, cluster);
    }
    return buf;
}

static void fat_walk(fat_scan *s, uint32_t cluster, const char *path, int depth) {
    size_t size;
    uint8_t *dir = fat_read_dir(s->d, cluster, &size);
    char lfn[256] = "";
    int lfn_len = 0;
    for (size_t i = 0; dir && i + 32 <= size; i += 32) {
        uint8_t *e = dir + i;
        if (e[0] == 0) break;
        if (e[11] == 0x0f) {
            /* long-name part: 13 UCS-2 characters, in reverse order of the parts */
            static const int at[13] = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};
            char part[14];
            int n = 0;
            for (int k = 0; k < 13; k++) {
                uint32_t c = le16(e + at[k]);
                if (c == 0 || c == 0xffff) break;
                part[n++] = c < 0x80 ? (char) c : '_';
            }
            part[n] = 0;
            if (lfn_len + n < 255) {
                memmove(lfn + n, lfn, lfn_len + 1);
                memcpy(lfn, part, n);
                lfn_len += n;
            }
            continue;
        }
        char name[256];
        if (lfn_len) {
            strcpy(name, lfn);
        } else {
            int n = 0;
            /* the NT flags (byte 12) mark a lower-case base name (8) and extension (16) */
            for (int k = 0; k < 8 && e[k] != ' '; k++) name[n++] = k == 0 && e[0] == 0xe5 ? '_' : (e[12] & 0x08) ? tolower(e[k]) : e[k];
            if (e[8] != ' ') {
                name[n++] = '.';
                for (int k = 8; k < 11 && e[k] != ' '; k++) name[n++] = (e[12] & 0x10) ? tolower(e[k]) : e[k];
            }
            name[n] = 0;
        }
        lfn_len = 0;
        lfn[0] = 0;
        uint32_t start = le16(e + 26) | (s->d->fat_bits == 32 ? le16(e + 20) << 16 : 0);
        uint32_t bytes = le32(e + 28);
        if (e[11] & 0x08) continue;
        if (e[11] & 0x10) {
            if (e[0] != 0xe5 && name[0] != '.' && start >= 2 && depth < 16) {
                char sub[4096];
                snprintf(sub, sizeof sub, "%s%s/", path, name);
                fat_walk(s, start, sub, depth + 1);
            }
            continue;
        }
        if (e[0] == 0xe5 && start >= 2) {
            int alloc = fat_entry(s->d, start) != 0;
            jstring jname = (*s->env)->NewStringUTF(s->env, name);
            jstring jpath = (*s->env)->NewStringUTF(s->env, path);
            (*s->env)->CallVoidMethod(s->env, s->cb, s->found, (jint) start, jname, jpath, (jint) alloc, (jint) 0, (jlong) bytes);
            (*s->env)->DeleteLocalRef(s->env, jname);
            (*s->env)->DeleteLocalRef(s->env, jpath);
        }
    }
    free(dir);
}

/* ---- ext (libext2fs) ---- */

typedef struct names { char **name, **path; ext2_ino_t count; } names;
typedef struct dir_walk { names *n; const char *path; ext2_ino_t *queue; char **queue_path; int *tail; ext2_ino_t cap; } dir_walk;

static int name_entry(ext2_ino_t dir, int entry, struct ext2_dir_entry *dirent, int offset, int blocksize, char *buf, void *priv) {
    dir_walk *w = priv;
    ext2_ino_t ino = dirent->inode;
    int len = ext2fs_dirent_name_len(dirent);
    if (!ino || ino > w->n->count || len == 0 || entry == DIRENT_DOT_FILE || entry == DIRENT_DOT_DOT_FILE) return 0;
    char *name = strndup(dirent->name, len);
    if (entry == DIRENT_DELETED_FILE || !w->n->name[ino - 1]) {
        free(w->n->name[ino - 1]);
        free(w->n->path[ino - 1]);
        w->n->name[ino - 1] = strdup(name);
        w->n->path[ino - 1] = strdup(w->path);
    }
    if (entry != DIRENT_DELETED_FILE && ext2fs_dirent_file_type(dirent) == EXT2_FT_DIR && *w->tail < (int) w->cap) {
        char *sub = malloc(strlen(w->path) + len + 2);
        sprintf(sub, "%s%s/", w->path, name);
        w->queue[*w->tail] = ino;
        w->queue_path[(*w->tail)++] = sub;
    }
    free(name);
    return 0;
}

/* Names of inodes, from live and removed directory entries, walking the tree from the root. */
static void ext_names(ext2_filsys fs, names *n) {
    n->count = fs->super->s_inodes_count;
    n->name = calloc(n->count, sizeof(char *));
    n->path = calloc(n->count, sizeof(char *));
    ext2_ino_t cap = n->count;
    ext2_ino_t *queue = malloc(cap * sizeof(ext2_ino_t));
    char **queue_path = malloc(cap * sizeof(char *));
    int head = 0, tail = 0;
    queue[tail] = EXT2_ROOT_INO;
    queue_path[tail++] = strdup("/");
    while (head < tail) {
        dir_walk w = {n, queue_path[head], queue, queue_path, &tail, cap};
        ext2fs_dir_iterate2(fs, queue[head], DIRENT_FLAG_INCLUDE_REMOVED, NULL, name_entry, &w);
        free(queue_path[head++]);
    }
    free(queue);
    free(queue_path);
}

typedef struct block_walk { disk *d; JNIEnv *env; jobject cb; jmethodID method; int allocated; long count; } block_walk;

static int block_entry(ext2_filsys fs, blk64_t *block, e2_blkcnt_t blockcnt, blk64_t ref, int ref_offset, void *priv) {
    block_walk *w = priv;
    if (blockcnt < 0) return 0;
    if (*block >= ext2fs_blocks_count(fs->super)) return BLOCK_ABORT;
    if (fs->block_map && ext2fs_test_block_bitmap2(fs->block_map, *block)) w->allocated = 1;
    if (w->cb) (*w->env)->CallVoidMethod(w->env, w->cb, w->method, (jlong) *block, (jlong) (blockcnt * (long long) fs->blocksize));
    w->count++;
    return 0;
}

/* ---- FUSE: found entries as files ---- */

typedef struct entry_name { int kind; long long id, offset, size; } entry_name;

/* The names the app builds: "<kind>:<id>:<offset>:<size>", then at most an extension of letters and
 * digits; any other name (a database's "-journal" beside it, say) is not there. */
static int parse_name(const char *path, entry_name *e) {
    int end = 0;
    if (*path == '/') path++;
    if (sscanf(path, "%d:%lld:%lld:%lld%n", &e->kind, &e->id, &e->offset, &e->size, &end) != 4 || (e->kind != 0 && e->kind != 1) || e->size < 0) return -1;
    const char *ext = path + end;
    if (*ext == '.') ext++;
    else if (*ext) return -1;
    for (; *ext; ext++) if (!isalnum((unsigned char) *ext)) return -1;
    return 0;
}

static int fs_getattr(const char *path, struct stat *st, struct fuse_file_info *fi) {
    memset(st, 0, sizeof *st);
    if (strcmp(path, "/") == 0) {
        st->st_mode = S_IFDIR | 0755;
        st->st_nlink = 2;
        return 0;
    }
    entry_name e;
    if (parse_name(path, &e) != 0) return -ENOENT;
    st->st_mode = S_IFREG | 0444;
    st->st_nlink = 1;
    st->st_size = e.size;
    return 0;
}

static int fs_readdir(const char *path, void *buf, fuse_fill_dir_t fill, off_t off, struct fuse_file_info *fi, enum fuse_readdir_flags flags) {
    fill(buf, ".", NULL, 0, 0);
    fill(buf, "..", NULL, 0, 0);
    return 0;
}

static int fs_open(const char *path, struct fuse_file_info *fi) {
    entry_name e;
    if (parse_name(path, &e) != 0) return -ENOENT;
    return (fi->flags & O_ACCMODE) == O_RDONLY ? 0 : -EACCES;
}

/* The device offset of a byte of an entry; -1 past its blocks. */
static long long entry_offset(disk *d, entry_name *e, long long pos) {
    if (e->kind == 0) return block_offset(d, e->id) + e->offset + pos;
    if (d->kind == FAT) return block_offset(d, e->id - 2) + pos;
    if (d->kind != EXT) return -1;
    struct ext2_inode inode;
    blk64_t physical = 0;
    if (ext2fs_read_inode(d->fs, e->id, &inode) || ext2fs_bmap2(d->fs, e->id, &inode, NULL, 0, pos / d->block_size, NULL, &physical) || !physical) return -1;
    return (long long) physical * d->block_size + pos % d->block_size;
}

static int fs_read(const char *path, char *buf, size_t size, off_t off, struct fuse_file_info *fi) {
    disk *d = fuse_get_context()->private_data;
    entry_name e;
    if (parse_name(path, &e) != 0) return -ENOENT;
    if (off >= e.size) return 0;
    if ((long long) (off + size) > e.size) size = e.size - off;
    size_t done = 0;
    pthread_mutex_lock(&d->lock);
    while (done < size) {
        long long at = entry_offset(d, &e, off + done);
        size_t chunk = d->block_size - (off + done) % d->block_size;
        if (chunk > size - done) chunk = size - done;
        if (at < 0 || pread(d->fd, buf + done, chunk, at) != (ssize_t) chunk) break;
        done += chunk;
    }
    pthread_mutex_unlock(&d->lock);
    return done;
}

static const struct fuse_operations entry_ops = {
    .getattr = fs_getattr, .readdir = fs_readdir, .open = fs_open, .read = fs_read,
};

static void *serve(void *arg) {
    fuse_loop(arg);
    return NULL;
}

static int unmount_point(const char *point) {
    pthread_mutex_lock(&mounts_lock);
    mount_entry **link = &mounts, *m = NULL;
    while (*link && strcmp((*link)->point, point) != 0) link = &(*link)->next;
    if (*link) {
        m = *link;
        *link = m->next;
    }
    pthread_mutex_unlock(&mounts_lock);
    if (!m) return umount2(point, MNT_DETACH) == 0 ? 0 : -1;
    fuse_exit(m->fuse);
    fuse_unmount(m->fuse);
    /* A file of the mount that is still open (a preview's player keeps one) holds the detached
     * mount, and the serving thread stays waiting for it: the thread is left to end by itself,
     * with its fuse, not joined. */
    pthread_detach(m->thread);
    free(m->point);
    free(m);
    return 0;
}

static void unmount_all(void) {
    while (mounts) unmount_point(mounts->point);
}

static int mount_disk(disk *d, const char *point) {
    static int registered;
    unmount_point(point);
    char *argv[] = {"diskio", "-o", "ro,default_permissions", NULL};
    struct fuse_args args = FUSE_ARGS_INIT(3, argv);
    struct fuse *f = fuse_new(&args, &entry_ops, sizeof entry_ops, d);
    if (!f) return -1;
    if (fuse_mount(f, point) != 0) {
        fuse_destroy(f);
        return -1;
    }
    mount_entry *m = calloc(1, sizeof *m);
    m->point = strdup(point);
    m->fuse = f;
    pthread_create(&m->thread, NULL, serve, f);
    pthread_mutex_lock(&mounts_lock);
    m->next = mounts;
    mounts = m;
    if (!registered++) atexit(unmount_all);
    pthread_mutex_unlock(&mounts_lock);
    return 0;
}

/* ---- JNI ---- */

#define EXT_FN(name) Java_fennevio_apps_undelete_storage_ext_ExtFileSystem_##name
#define FAT_FN(name) Java_fennevio_apps_undelete_storage_fat_FatFileSystem_##name
#define F2_FN(name) Java_fennevio_apps_undelete_storage_f2_F2FileSystem_##name
#define GEN_FN(name) Java_fennevio_apps_undelete_storage_generic_GenericFileSystem_##name

static jint do_mount(JNIEnv *env, jlong h, jstring point) {
    const char *p = (*env)->GetStringUTFChars(env, point, NULL);
    int r = mount_disk(HANDLE(h), p);
    (*env)->ReleaseStringUTFChars(env, point, p);
    return r;
}

static jlong do_read(JNIEnv *env, jlong h, jlong block, jbyteArray buffer) {
    disk *d = HANDLE(h);
    if ((*env)->GetArrayLength(env, buffer) < (jsize) d->block_size) return -1;
    jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    pthread_mutex_lock(&d->lock);
    int r = read_block(d, block, buf);
    pthread_mutex_unlock(&d->lock);
    (*env)->ReleaseByteArrayElements(env, buffer, buf, r == 0 ? 0 : JNI_ABORT);
    return r;
}

static jlong do_write(JNIEnv *env, jlong h, jlong block, jbyteArray buffer) {
    disk *d = HANDLE(h);
    if (!d->writable || block < 0 || (uint64_t) block >= d->blocks || (*env)->GetArrayLength(env, buffer) < (jsize) d->block_size) return -1;
    jbyte *buf = (*env)->GetByteArrayElements(env, buffer, NULL);
    pthread_mutex_lock(&d->lock);
    int r = d->kind == EXT ? (io_channel_write_blk64(d->fs->io, block, 1, buf) == 0 && io_channel_flush(d->fs->io) == 0 ? 0 : -1)
                           : (pwrite(d->fd, buf, d->block_size, block_offset(d, block)) == (ssize_t) d->block_size ? 0 : -1);
    pthread_mutex_unlock(&d->lock);
    (*env)->ReleaseByteArrayElements(env, buffer, buf, JNI_ABORT);
    return r;
}

static disk *raw_open(JNIEnv *env, jstring volume, int kind) {
    const char *path = (*env)->GetStringUTFChars(env, volume, NULL);
    disk *d = NULL;
    if (kind == FAT) {
        d = fat_open(path);
    } else {
        int fd = open(path, access(path, W_OK) == 0 ? O_RDWR : O_RDONLY);
        struct stat st;
        if (fd >= 0 && fstat(fd, &st) == 0) {
            d = new_disk(kind, path);
            d->fd = fd;
            uint64_t length = S_ISBLK(st.st_mode) ? (uint64_t) lseek(fd, 0, SEEK_END) : (uint64_t) st.st_size;
            d->block_size = 4096;
            if (kind == F2) {
                uint8_t sb[64];
                if (pread(fd, sb, sizeof sb, 1024) != sizeof sb || le32(sb) != 0xF2F52010u) {
                    close_disk(d);
                    d = NULL;
                } else {
                    d->block_size = 1u << le32(sb + 16);
                    length = (uint64_t) le32(sb + 36) * d->block_size;
                }
            }
            if (d) d->blocks = length / d->block_size;
        } else if (fd >= 0) {
            close(fd);
        }
    }
    (*env)->ReleaseStringUTFChars(env, volume, path);
    return d;
}

JNIEXPORT jlong JNICALL EXT_FN(nativeOpen)(JNIEnv *env, jclass c, jstring device) {
    const char *path = (*env)->GetStringUTFChars(env, device, NULL);
    disk *d = new_disk(EXT, path);
    int flags = EXT2_FLAG_64BITS | (d->writable ? EXT2_FLAG_RW : 0);
    errcode_t err = ext2fs_open(path, flags, 0, 0, unix_io_manager, &d->fs);
    (*env)->ReleaseStringUTFChars(env, device, path);
    if (err) {
        d->fs = NULL;
        close_disk(d);
        return 0;
    }
    d->block_size = d->fs->blocksize;
    d->blocks = ext2fs_blocks_count(d->fs->super);
    /* the mount reads files by byte offset on a descriptor of its own */
    d->fd = open(d->fs->device_name, O_RDONLY);
    return (jlong) (intptr_t) d;
}

JNIEXPORT jlong JNICALL EXT_FN(nativeClose)(JNIEnv *env, jobject o, jlong h) { close_disk(HANDLE(h)); return 0; }
JNIEXPORT jboolean JNICALL EXT_FN(nativeIsWriteable)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->writable; }
JNIEXPORT jlong JNICALL EXT_FN(nativeGetBlockSize)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->block_size; }
JNIEXPORT jlong JNICALL EXT_FN(nativeGetBlocksCount)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->blocks; }

JNIEXPORT jlong JNICALL EXT_FN(nativeEnumBlocks)(JNIEnv *env, jobject o, jlong h, jint inode, jobject cb) {
    disk *d = HANDLE(h);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onEnumBlock", "(JJ)V");
    block_walk w = {d, env, cb, method, 0, 0};
    pthread_mutex_lock(&d->lock);
    ext2fs_block_iterate3(d->fs, inode, BLOCK_FLAG_READ_ONLY | BLOCK_FLAG_DATA_ONLY, NULL, block_entry, &w);
    pthread_mutex_unlock(&d->lock);
    return w.count;
}

JNIEXPORT jint JNICALL EXT_FN(nativeGetBlockAllocation)(JNIEnv *env, jobject o, jlong h, jlong block) {
    disk *d = HANDLE(h);
    return d->fs->block_map && (uint64_t) block < d->blocks && ext2fs_test_block_bitmap2(d->fs->block_map, block) ? 1 : 0;
}

JNIEXPORT jint JNICALL EXT_FN(nativeLoadSuperBlock)(JNIEnv *env, jobject o, jlong h) {
    return HANDLE(h)->fs->super->s_magic == EXT2_SUPER_MAGIC ? 0 : 1;
}

JNIEXPORT jint JNICALL EXT_FN(nativeLoadMetaData)(JNIEnv *env, jobject o, jlong h) {
    disk *d = HANDLE(h);
    pthread_mutex_lock(&d->lock);
    errcode_t err = d->fs->block_map ? 0 : ext2fs_read_bitmaps(d->fs);
    pthread_mutex_unlock(&d->lock);
    return err ? 1 : 0;
}

/* ext2 keeps no journal; ext3/4 journals are not read here, so the deleted-inode scan stands for it. */
JNIEXPORT jint JNICALL EXT_FN(nativeReadJournal)(JNIEnv *env, jobject o, jlong h) { return 0; }

JNIEXPORT jint JNICALL EXT_FN(nativeMount)(JNIEnv *env, jobject o, jlong h, jstring device, jstring point, jint flags, jint a, jint b) {
    return do_mount(env, h, point);
}

JNIEXPORT jboolean JNICALL EXT_FN(nativeScanJournalForDeletedFiles)(JNIEnv *env, jobject o, jlong h, jobject cb, jobject listener) {
    disk *d = HANDLE(h);
    jmethodID found = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onNodeFound", "(ILjava/lang/String;Ljava/lang/String;IIJ)V");
    jmethodID progress = listener ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(JJIJ)V") : NULL;
    names n;
    ext2_inode_scan scan;
    pthread_mutex_lock(&d->lock);
    if (!d->fs->block_map) ext2fs_read_bitmaps(d->fs);
    ext_names(d->fs, &n);
    if (ext2fs_open_inode_scan(d->fs, 0, &scan)) {
        pthread_mutex_unlock(&d->lock);
        return JNI_FALSE;
    }
    ext2_ino_t ino;
    struct ext2_inode inode;
    while (ext2fs_get_next_inode(scan, &ino, &inode) == 0 && ino) {
        if (progress && ino % 64 == 0) (*env)->CallVoidMethod(env, listener, progress, (jlong) n.count, (jlong) ino, 1, (jlong) 0);
        if (!inode.i_dtime || inode.i_links_count || !LINUX_S_ISREG(inode.i_mode) || !EXT2_I_SIZE(&inode)) continue;
        if (progress) (*env)->CallVoidMethod(env, listener, progress, (jlong) -1, (jlong) 0, 3, (jlong) ino);
        block_walk w = {d, env, NULL, NULL, 0, 0};
        ext2fs_block_iterate3(d->fs, ino, BLOCK_FLAG_READ_ONLY | BLOCK_FLAG_DATA_ONLY, NULL, block_entry, &w);
        jstring name = n.name[ino - 1] ? (*env)->NewStringUTF(env, n.name[ino - 1]) : NULL;
        jstring path = (*env)->NewStringUTF(env, n.path[ino - 1] ? n.path[ino - 1] : "/");
        pthread_mutex_unlock(&d->lock);
        (*env)->CallVoidMethod(env, cb, found, (jint) ino, name, path, (jint) (w.allocated || !w.count), (jint) inode.i_uid, (jlong) EXT2_I_SIZE(&inode));
        pthread_mutex_lock(&d->lock);
        if (name) (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, path);
    }
    ext2fs_close_inode_scan(scan);
    for (ext2_ino_t i = 0; i < n.count; i++) {
        free(n.name[i]);
        free(n.path[i]);
    }
    free(n.name);
    free(n.path);
    pthread_mutex_unlock(&d->lock);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL EXT_FN(nativeReadBlock)(JNIEnv *env, jobject o, jlong h, jlong block, jbyteArray buffer) { return do_read(env, h, block, buffer); }
JNIEXPORT jlong JNICALL EXT_FN(nativeWriteBlock)(JNIEnv *env, jobject o, jlong h, jlong block, jbyteArray buffer) { return do_write(env, h, block, buffer); }

JNIEXPORT jlong JNICALL FAT_FN(nativeOpen)(JNIEnv *env, jclass c, jstring volume) { return (jlong) (intptr_t) raw_open(env, volume, FAT); }
JNIEXPORT jlong JNICALL FAT_FN(nativeClose)(JNIEnv *env, jclass c, jlong h) { close_disk(HANDLE(h)); return 0; }

JNIEXPORT jlong JNICALL FAT_FN(nativeEnumBlocks)(JNIEnv *env, jobject o, jlong h, jint start, jlong size, jobject cb) {
    disk *d = HANDLE(h);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onEnumBlock", "(JJ)V");
    long count = 0;
    for (uint64_t offset = 0; offset < (uint64_t) size && start - 2 + count < (long) d->blocks; offset += d->block_size, count++)
        (*env)->CallVoidMethod(env, cb, method, (jlong) (start - 2 + count), (jlong) offset);
    return count;
}

JNIEXPORT jlong JNICALL FAT_FN(nativeGetBlocksCount)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->blocks; }
JNIEXPORT jlong JNICALL FAT_FN(nativeGetBlockSize)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->block_size; }
JNIEXPORT jint JNICALL FAT_FN(nativeGetBlockAllocation)(JNIEnv *env, jobject o, jlong h, jlong block) { return fat_entry(HANDLE(h), block + 2) != 0; }

JNIEXPORT jboolean JNICALL FAT_FN(nativeScanJournalForDeletedFiles)(JNIEnv *env, jobject o, jlong h, jobject cb) {
    fat_scan s = {env, cb, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onNodeFound", "(ILjava/lang/String;Ljava/lang/String;IIJ)V"), HANDLE(h)};
    pthread_mutex_lock(&s.d->lock);
    fat_walk(&s, 0, "/", 0);
    pthread_mutex_unlock(&s.d->lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FAT_FN(nativeMount)(JNIEnv *env, jobject o, jlong h, jstring volume, jstring point, jint flags, jint a, jint b) { return do_mount(env, h, point); }
/* FAT and generic volumes take no block writes (their Java writeBlock refuses), so they are not writeable. */
JNIEXPORT jboolean JNICALL FAT_FN(nativeIsWriteable)(JNIEnv *env, jobject o, jlong h) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL FAT_FN(nativeReadBlock)(JNIEnv *env, jobject o, jlong h, jlong block, jbyteArray buffer) { return do_read(env, h, block, buffer) == 0 ? HANDLE(h)->block_size : 0; }

JNIEXPORT jlong JNICALL F2_FN(nativeOpen)(JNIEnv *env, jclass c, jstring volume) { return (jlong) (intptr_t) raw_open(env, volume, F2); }
JNIEXPORT jlong JNICALL F2_FN(nativeClose)(JNIEnv *env, jobject o, jlong h) { close_disk(HANDLE(h)); return 0; }
JNIEXPORT jlong JNICALL F2_FN(nativeGetBlocksCount)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->blocks; }
JNIEXPORT jlong JNICALL F2_FN(nativeGetBlockSize)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->block_size; }
/* F2FS's validity bitmaps are not read: every block counts as free. */
JNIEXPORT jint JNICALL F2_FN(nativeGetBlockAllocation)(JNIEnv *env, jobject o, jlong h, jlong block) { return 0; }
JNIEXPORT jlong JNICALL F2_FN(nativeReadBlock)(JNIEnv *env, jobject o, jlong h, jlong block, jbyteArray buffer) { return do_read(env, h, block, buffer) == 0 ? HANDLE(h)->block_size : 0; }
JNIEXPORT jlong JNICALL F2_FN(nativeWriteBlock)(JNIEnv *env, jobject o, jlong h, jlong block, jbyteArray buffer) { return do_write(env, h, block, buffer) == 0 ? HANDLE(h)->block_size : 0; }
JNIEXPORT jint JNICALL F2_FN(nativeMount)(JNIEnv *env, jobject o, jlong h, jstring volume, jstring point, jint flags, jint a, jint b) { return do_mount(env, h, point); }
JNIEXPORT jboolean JNICALL F2_FN(nativeIsWriteable)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->writable; }

JNIEXPORT jboolean JNICALL GEN_FN(nativeIsBlockDevice)(JNIEnv *env, jclass c, jstring volume) {
    const char *path = (*env)->GetStringUTFChars(env, volume, NULL);
    struct stat st;
    /* the device stand-in's images are regular files that count as block devices */
    int r = stat(path, &st) == 0 && (S_ISBLK(st.st_mode) || S_ISREG(st.st_mode));
    (*env)->ReleaseStringUTFChars(env, volume, path);
    return r;
}

JNIEXPORT jlong JNICALL GEN_FN(nativeOpen)(JNIEnv *env, jclass c, jstring volume) { return (jlong) (intptr_t) raw_open(env, volume, GENERIC); }

JNIEXPORT jint JNICALL GEN_FN(nativeUnMount)(JNIEnv *env, jclass c, jstring point) {
    const char *p = (*env)->GetStringUTFChars(env, point, NULL);
    int r = unmount_point(p);
    (*env)->ReleaseStringUTFChars(env, point, p);
    return r;
}

JNIEXPORT jlong JNICALL GEN_FN(nativeClose)(JNIEnv *env, jobject o, jlong h) { close_disk(HANDLE(h)); return 0; }
JNIEXPORT jlong JNICALL GEN_FN(nativeGetBlocksCount)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->blocks; }
JNIEXPORT jlong JNICALL GEN_FN(nativeGetBlockSize)(JNIEnv *env, jobject o, jlong h) { return HANDLE(h)->block_size; }
JNIEXPORT jlong JNICALL GEN_FN(nativeReadBlock)(JNIEnv *env, jobject o, jlong h, jlong block, jbyteArray buffer) { return do_read(env, h, block, buffer) == 0 ? HANDLE(h)->block_size : 0; }
JNIEXPORT jint JNICALL GEN_FN(nativeMount)(JNIEnv *env, jobject o, jlong h, jstring volume, jstring point, jint flags, jint a, jint b) { return do_mount(env, h, point); }
JNIEXPORT jboolean JNICALL GEN_FN(nativeIsWriteable)(JNIEnv *env, jobject o, jlong h) { return JNI_FALSE; }
