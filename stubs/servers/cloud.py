#!/usr/bin/env python3
"""Stand-in for the two cloud services the app uploads to: a small local HTTP replacement of the
Google Drive v2 calls (create a folder, resumable upload) or of the Dropbox v2 upload, which keeps
what is uploaded under --root, at the folder path the app asked for.

    python3 cloud.py drive|dropbox --root DIR [--port N] [--refuse NAME] [--refuse-after N]

It prints the port it listens on; --refuse answers every upload of a file of that name with an
error, --refuse-after every upload once N files are kept. A folder or file without a title, and a
Dropbox path with an empty segment, are refused. Point the app at it with the system property undelete.drive=http://127.0.0.1:PORT/ or
undelete.dropbox=127.0.0.1:PORT."""
import argparse, gzip, json, os, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

args = argparse.ArgumentParser()
args.add_argument("service", choices=["drive", "dropbox"])
args.add_argument("--root", required=True)
args.add_argument("--port", type=int, default=0)
args.add_argument("--refuse", default=None)
args.add_argument("--refuse-after", type=int, default=None)
args = args.parse_args()
kept = []

folders = {"root": ""}  # Drive folder id -> its path under the root
uploads = {}  # resumable upload id -> [metadata, bytes received]


class Handler(BaseHTTPRequestHandler):
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    break
                data += self.rfile.read(size)
                self.rfile.readline()
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        return gzip.decompress(data) if self.headers.get("Content-Encoding") == "gzip" else data

    def reply(self, code, answer=None, headers=()):
        data = json.dumps(answer).encode() if answer is not None else b""
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def refused(self, name):
        return name == args.refuse or (args.refuse_after is not None and len(kept) >= args.refuse_after)

    def store(self, path, data):
        kept.append(path)
        target = os.path.join(args.root, path.strip("/"))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(data)

    def drive_file(self, meta, path, size=None):
        parents = meta.get("parents") or [{"id": "root"}]
        answer = {"kind": "drive#file", "id": uuid.uuid4().hex, "title": meta["title"],
                  "mimeType": meta.get("mimeType", "application/octet-stream"), "parents": parents}
        if size is not None:
            answer["fileSize"] = str(size)
        return answer

    def do_POST(self):
        url = urlparse(self.path)
        data = self.body()
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.reply(401, {"error": "no token"})
        if args.service == "dropbox" and url.path == "/2/files/upload":
            path = json.loads(self.headers["Dropbox-API-Arg"])["path"]
            if "" in path.split("/")[1:]:
                return self.reply(400, {"error_summary": "path/malformed_path/"})
            if self.refused(os.path.basename(path)):
                return self.reply(500, {"error_summary": "refused"})
            self.store(path, data)
            return self.reply(200, {".tag": "file", "name": os.path.basename(path), "id": "id:" + uuid.uuid4().hex,
                                    "client_modified": "2026-01-01T00:00:00Z", "server_modified": "2026-01-01T00:00:00Z",
                                    "rev": "0123456789abcdef", "size": len(data), "path_lower": path.lower(), "path_display": path})
        meta = json.loads(data or b"{}")
        parent = folders.get((meta.get("parents") or [{"id": "root"}])[0]["id"])
        if args.service != "drive" or parent is None:
            return self.reply(404, {"error": "not found"})
        if not meta.get("title"):
            return self.reply(400, {"error": {"code": 400, "message": "empty title"}})
        path = os.path.join(parent, meta["title"])
        if url.path == "/drive/v2/files" and meta.get("mimeType") == "application/vnd.google-apps.folder":
            os.makedirs(os.path.join(args.root, path), exist_ok=True)
            answer = self.drive_file(meta, path)
            folders[answer["id"]] = path
            return self.reply(200, answer)
        if url.path == "/upload/drive/v2/files" and parse_qs(url.query).get("uploadType") == ["resumable"]:
            if self.refused(meta.get("title")):
                return self.reply(403, {"error": {"code": 403, "message": "refused"}})
            upload = uuid.uuid4().hex
            uploads[upload] = [meta, path, b""]
            host = self.headers["Host"]
            return self.reply(200, None, [("Location", "http://%s/upload/drive/v2/files?uploadType=resumable&upload_id=%s" % (host, upload))])
        self.reply(404, {"error": "not found"})

    def do_PUT(self):
        url = urlparse(self.path)
        upload = uploads.get(parse_qs(url.query).get("upload_id", [""])[0])
        data = self.body()
        if upload is None:
            return self.reply(404, {"error": "not found"})
        upload[2] += data
        # "bytes 0-99/100", or "bytes 0-99/*" while the length is not known yet
        total = self.headers.get("Content-Range", "").rpartition("/")[2]
        if total != "*" and len(upload[2]) >= int(total):
            self.store(upload[1], upload[2])
            return self.reply(200, self.drive_file(upload[0], upload[1], len(upload[2])))
        self.reply(308, None, [("Range", "bytes=0-%d" % (len(upload[2]) - 1))])

    def log_message(self, *_):
        pass


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
