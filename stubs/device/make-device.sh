#!/bin/sh
# Stand-in for the phone's storage (not code of the app): builds, with Debian's tools, an ext2 and
# a FAT disk image, each holding files that were written and then deleted (a JPEG, a PNG, a PDF,
# an MP3 and a ZIP; the FAT one also a GIF, a WAV, an OGG, an MP4, a DOCX, an EPUB and two SQLite databases; the ext2 one also a 10 MB video) beside live ones, an empty ext2 cache image, and the
# mount table "mounts": the ext2 image as the internal storage (/data), the FAT one as a memory
# card, the cache, and a line that is no image ("no-images" holds that line alone).
# Usage: make-device.sh OUTDIR
set -e
out=$(mkdir -p "$1" && cd "$1" && pwd)
rm -rf "$out/files" "$out"/*.img
mkdir -p "$out/files"
cd "$out/files"

# A 64x48 JPEG of a colour gradient
python3 -c '
import sys
w, h = 64, 48
sys.stdout.buffer.write(b"P6\n%d %d\n255\n" % (w, h) + bytes(v for y in range(h) for x in range(w) for v in (x * 4, y * 5, 128)))
' | cjpeg -quality 90 > holiday_photo.jpg

python3 - <<'PY'
import io, struct, zipfile
# A one-page PDF whose cross-reference offsets are counted
objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R >>"]
text = b"BT /F1 12 Tf 20 100 Td (Deleted report) Tj ET"
objs.append(b"<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text))
pdf, offsets = bytearray(b"%PDF-1.4\n"), []
for i, body in enumerate(objs, 1):
    offsets.append(len(pdf))
    pdf += b"%d 0 obj\n%s\nendobj\n" % (i, body)
xref = len(pdf)
pdf += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offsets)
pdf += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
open("annual_report.pdf", "wb").write(pdf)

# An MP3: an ID3v2.3 tag (title, artist) and 40 MPEG-1 layer III frames (128 kbit/s, 44.1 kHz)
# of patterned data (no all-zero blocks, which mke2fs -d would leave as holes)
def frame(fid, text):
    data = b"\x00" + text.encode("latin-1")
    return fid + struct.pack(">I", len(data)) + b"\x00\x00" + data
tags = frame(b"TIT2", "Lost song") + frame(b"TPE1", "The Band")
size = len(tags)
syncsafe = bytes([(size >> 21) & 0x7f, (size >> 14) & 0x7f, (size >> 7) & 0x7f, size & 0x7f])
open("lost_song.mp3", "wb").write(b"ID3\x03\x00\x00" + syncsafe + tags + (b"\xff\xfb\x90\x00" + bytes(range(1, 256)) + bytes(range(1, 159))) * 40)

# A 40x30 PNG of a gradient
import zlib
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
rows = b"".join(b"\x00" + bytes(v for x in range(40) for v in (x * 6, y * 8, 90)) for y in range(30))
open("sunset_view.png", "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 40, 30, 8, 2, 0, 0, 0))
                                   + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

# A ZIP with two text entries
with zipfile.ZipFile("old_archive.zip", "w", zipfile.ZIP_DEFLATED) as z:
    z.writestr("readme.txt", "Files that were deleted.\n" * 20)
    z.writestr("notes/list.txt", "\n".join("line %d" % i for i in range(200)))

# A 1x1 GIF
open("tiny_icon.gif", "wb").write(b"GIF89a\x01\x00\x01\x00\x80\x00\x00\x00\x00\x00\xff\xff\xff!\xf9\x04\x01\x00\x00\x00\x00"
                                  b",\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02D\x01\x00;")

# A WAV: 8 kHz mono 8-bit, a second of a sawtooth
samples = bytes(1 + (i % 250) for i in range(8000))
open("voice_note.wav", "wb").write(b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
                                   + b"data" + struct.pack("<I", len(samples)) + samples)

# A DOCX and an EPUB: ZIPs with the parts that name their kind
with zipfile.ZipFile("letter.docx", "w", zipfile.ZIP_DEFLATED) as z:
    z.writestr("[Content_Types].xml", '<?xml version="1.0"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"/>')
    z.writestr("word/document.xml", '<?xml version="1.0"?><w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"/>')
with zipfile.ZipFile("short_story.epub", "w") as z:
    z.writestr("mimetype", "application/epub+zip")
    z.writestr("META-INF/container.xml", '<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">'
               '<rootfiles><rootfile full-path="content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>')
    z.writestr("content.opf", '<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0" unique-identifier="id">'
               '<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Short story</dc:title><dc:creator>A. Writer</dc:creator>'
               '<dc:identifier id="id">story-1</dc:identifier><meta name="cover" content="cover"/></metadata><manifest>'
               '<item id="cover" href="cover.png" media-type="image/png"/><item id="title" href="title.xhtml" media-type="application/xhtml+xml"/>'
               '<item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="c2.xhtml" media-type="application/xhtml+xml"/></manifest>'
               '<spine><itemref idref="title"/><itemref idref="c1"/><itemref idref="c2"/></spine></package>')
    z.writestr("cover.png", open("sunset_view.png", "rb").read())
    for name, text in (("title", "Short story"), ("c1", "Once."), ("c2", "The end.")):
        z.writestr(name + ".xhtml", '<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>%s</title></head><body><p>%s</p></body></html>' % (name, text))

# An Ogg Vorbis stream: the three header packets (identification, comments with a title, setup),
# then audio packets, the last page marking the end of the stream
def ogg_crc(data):
    crc = 0
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04c11db7 if crc & 0x80000000 else crc << 1) & 0xffffffff
    return crc
def ogg_page(packets, seq, granule, flags):
    lacing = b"".join(bytes([255] * (len(p) // 255) + [len(p) % 255]) for p in packets)
    head = b"OggS\x00" + bytes([flags]) + struct.pack("<qII", granule, 4242, seq) + b"\x00\x00\x00\x00" + bytes([len(lacing)]) + lacing
    body = b"".join(packets)
    return head[:22] + struct.pack("<I", ogg_crc(head + body)) + head[26:] + body
ident = b"\x01vorbis" + struct.pack("<IBIiii", 0, 1, 8000, 0, 16000, 0) + b"\xb8\x01"
comments = b"\x03vorbis" + struct.pack("<I", 4) + b"test" + struct.pack("<II", 1, 10) + b"TITLE=Rain" + b"\x01"
setup = b"\x05vorbis" + bytes(range(1, 200))
audio = [bytes((i * 7 + j) % 255 + 1 for j in range(300)) for i in range(6)]
open("rain.ogg", "wb").write(ogg_page([ident], 0, 0, 2) + ogg_page([comments, setup], 1, 0, 0)
                             + ogg_page(audio[:3], 2, 3000, 0) + ogg_page(audio[3:], 3, 6000, 4))

# An MP4: the file type, a movie of 5 s with one video track, and its media data
def box(kind, body):
    return struct.pack(">I", 8 + len(body)) + kind + body
mvhd = box(b"mvhd", struct.pack(">IIIII", 0, 3600000000, 3600000000, 1000, 5000) + bytes(80))
hdlr = box(b"hdlr", struct.pack(">II", 0, 0) + b"vide" + bytes(12) + b"Video\x00")
open("beach_clip.mp4", "wb").write(box(b"ftyp", b"isom\x00\x00\x02\x00isommp41") + box(b"moov", mvhd + box(b"trak", box(b"mdia", hdlr)))
                                   + box(b"mdat", bytes(i % 251 + 1 for i in range(3000))))

# Two SQLite databases: a plain one and one shaped as the system's SMS store
import sqlite3
db = sqlite3.connect("shopping.db")
db.execute("CREATE TABLE items (name TEXT, count INTEGER)")
db.executemany("INSERT INTO items VALUES (?, ?)", [("apples", 4), ("bread", 1), ("milk", 2)])
db.commit(); db.close()
db = sqlite3.connect("mmssms.db")
db.execute("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)")
db.execute("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, body TEXT)")
db.execute("INSERT INTO sms VALUES (1, 1, '+15550100', 1700000000000, 'See you at noon')")
db.commit(); db.close()

open("notes.txt", "w").write("A live file.\n" * 40)
open("todo.txt", "w").write("Another live file.\n" * 30)
PY

cd "$out"
# The internal storage also held a video of more than 10000 blocks, whose extents a scan reports
# in slices.
rm -rf ext2-root && mkdir ext2-root && cp files/* ext2-root/
python3 -c 'import random, sys; random.seed(7); sys.stdout.buffer.write(random.randbytes(10600000))' > ext2-root/holiday_video.mp4
mke2fs -q -F -t ext2 -b 1024 -d ext2-root ext2.img 16M
for f in holiday_photo.jpg annual_report.pdf lost_song.mp3 old_archive.zip sunset_view.png holiday_video.mp4; do debugfs -w -R "rm $f" ext2.img >/dev/null 2>&1; done

mke2fs -q -F -t ext2 cache.img 1M

# 4 KB clusters, the data region on a 4 KB boundary (as a card's is), so files start on the
# blocks a generic scan reads.
mkfs.vfat -s 8 -R 2 -C fat.img 4096 >/dev/null
mcopy -i fat.img files/* ::/
for f in holiday_photo.jpg annual_report.pdf lost_song.mp3 old_archive.zip sunset_view.png tiny_icon.gif voice_note.wav letter.docx short_story.epub shopping.db mmssms.db rain.ogg beach_clip.mp4; do mdel -i fat.img "::/$f"; done

# The apps' data folders (the system property undelete.dataRoot points at data/): each app's
# database, where some rows were deleted after they were written, so that they sit in the free
# space of the file (a rowid above 16383 among them); a live message holds a body of over 8 KB.
python3 - <<'PY'
import os, sqlite3
def database(package, name, schema, rows, deleted):
    os.makedirs("data/%s/databases" % package, exist_ok=True)
    path = "data/%s/databases/%s" % (package, name)
    if os.path.exists(path): os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA secure_delete = OFF")
    db.execute(schema)
    table = schema.split()[2]
    for row in rows:
        db.execute("INSERT INTO %s VALUES (%s)" % (table, ", ".join("?" * len(row))), row)
    db.commit()
    for rowid in deleted:
        db.execute("DELETE FROM %s WHERE _id = ?" % table, (rowid,))
    db.commit(); db.close()
base = 1700000000000
database("com.android.providers.telephony", "mmssms.db",
         "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, date INTEGER, type INTEGER, body TEXT)",
         [(1, 1, "+15550100", base, 1, "See you at noon"), (2, 1, "+15550100", base + 60000, 2, "On my way"),
          (3, 2, "+15550101", base + 120000, 1, "The code is 4711"), (4, 2, "+15550101", base + 180000, 1, "Long letter: " + "word " * 1700),
          (20000, 3, "+15550102", base + 240000, 1, "Delete this one")],
         [3, 20000])
database("com.android.providers.contacts", "calllog.db",
         "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)",
         [(1, "+15550100", base, 75, 1), (2, "+15550101", base + 60000, 30, 2), (3, "+15550102", base + 120000, 0, 3),
          (20000, "+15550103", base + 180000, 125, 1)],
         [2, 20000])
database("com.whatsapp", "msgstore.db",
         "CREATE TABLE messages (_id INTEGER PRIMARY KEY, key_remote_jid TEXT, key_from_me INTEGER, data TEXT, timestamp INTEGER, media_caption TEXT)",
         [(1, "15550100@s.whatsapp.net", 0, "Hello there", base, None), (2, "15550100@s.whatsapp.net", 1, "Hi!", base + 60000, None),
          (3, "15550101@s.whatsapp.net", 0, "Secret plan", base + 120000, None)],
         [3])
database("com.viber.voip", "viber_messages",
         "CREATE TABLE messages (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, type INTEGER, body TEXT, description TEXT)",
         [(1, "+15550100", base, 0, "Ping", None), (2, "+15550100", base + 60000, 1, "Pong", None),
          (3, "+15550101", base + 120000, 0, "Gone message", None)],
         [3])
PY

cat > mounts <<TABLE
$out/ext2.img /data ext2 rw,relatime 0 0
$out/fat.img /mnt/media_rw/sdcard vfat rw,relatime 0 0
$out/cache.img /cache ext2 rw,relatime 0 0
proc /proc proc rw,nosuid,nodev,noexec 0 0
TABLE
grep -v '\.img ' mounts > no-images
