#!/usr/bin/env python3
"""Stand-in for the language-pack repository server that LanguageRepository talks to
(the LanguageRepositoryBaseURL of the program).

GET /languagePacks (any query) answers the repository's XML, built from a folder of real
language files each time it is asked:

    FOLDER/CODE.traineddata          a pack installed as tessdata/CODE.traineddata
    FOLDER/CODE.tar.gz               a pack whose archive holds CODE.traineddata
    FOLDER/scripts/NAME.traineddata  a script, installed as tessdata/script/NAME.traineddata
    FOLDER/labels.txt                optional, lines "CODE=Label"; a pack without a label gets
                                     its code. A labelled code with no file is listed without href.

Every other GET serves the file at that path under FOLDER. Binds 127.0.0.1.

    python3 language_repository.py FOLDER [--port N]    (N=0, the default, takes a free port)

The first line printed is the port it got.
"""
import argparse
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote, unquote, urlsplit
from xml.sax.saxutils import quoteattr


def read_labels(folder):
    labels = {}
    path = os.path.join(folder, "labels.txt")
    if os.path.isfile(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                if "=" in line:
                    code, label = line.split("=", 1)
                    labels[code.strip()] = label.strip()
    return labels


def list_packs(folder):
    """(code, relative path or None, size) for every pack the folder holds."""
    packs = []
    for name in sorted(os.listdir(folder)):
        for suffix in (".traineddata", ".tar.gz"):
            if name.endswith(suffix) and os.path.isfile(os.path.join(folder, name)):
                packs.append((name[:-len(suffix)], name))
    scripts = os.path.join(folder, "scripts")
    if os.path.isdir(scripts):
        for name in sorted(os.listdir(scripts)):
            if name.endswith(".traineddata"):
                packs.append((name[:-len(".traineddata")], "scripts/" + name))
    out = [(code, rel, os.path.getsize(os.path.join(folder, rel))) for code, rel in packs]
    codes = set(code for code, _, _ in out)
    for code in read_labels(folder):
        if code not in codes:
            out.append((code, None, 0))
    return out


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        folder = self.server.folder
        path = unquote(urlsplit(self.path).path).lstrip("/")
        if path == "languagePacks":
            labels = read_labels(folder)
            base = "http://127.0.0.1:%d/" % self.server.server_address[1]
            lines = ["<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<languagepacks>"]
            for code, rel, size in list_packs(folder):
                href = "" if rel is None else " href=%s" % quoteattr(base + quote(rel))
                lines.append("  <languagepack code=%s label=%s size=\"%d\"%s/>"
                             % (quoteattr(code), quoteattr(labels.get(code, code)), size, href))
            lines.append("</languagepacks>")
            self.send_bytes(("\n".join(lines) + "\n").encode("utf-8"), "application/xml")
            return
        file = os.path.realpath(os.path.join(folder, path))
        if not file.startswith(os.path.realpath(folder) + os.sep) or not os.path.isfile(file):
            self.send_error(404)
            return
        with open(file, "rb") as f:
            self.send_bytes(f.read(), "application/octet-stream")

    def send_bytes(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Language-pack repository stand-in")
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.folder = os.path.abspath(args.folder)
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
