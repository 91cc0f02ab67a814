#!/usr/bin/env python3
"""Stand-in for the registration and rating endpoints (REGISTRATION_URL and RATING_URL of
Application.properties), used by HTTPForm and Rating.

Accepts a POST to any path, urlencoded or multipart/form-data, and answers 200. Each POST is
stored under FOLDER/NNNN/ (numbered from 0001): path.txt (the path it was posted to),
fields/NAME (each field's value) and files/FILENAME (each file it carried). What it got is
printed: field names and values, file names and sizes.
Binds 127.0.0.1.

    python3 post_receiver.py FOLDER [--port N]    (N=0, the default, takes a free port)

The first line printed is the port it got.
"""
import argparse
import email.parser
import email.policy
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl


def parse_body(content_type, body):
    """([(name, value)], [(field name, file name, bytes)]) of a urlencoded or multipart body."""
    if content_type.lower().startswith("multipart/form-data"):
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
        fields, files = [], []
        for part in message.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            filename = part.get_filename()
            if filename is None:
                fields.append((name, data.decode(part.get_content_charset("utf-8"))))
            else:
                files.append((name, os.path.basename(filename), data))
        return fields, files
    return parse_qsl(body.decode("utf-8"), keep_blank_values=True), []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        fields, files = parse_body(self.headers.get("Content-Type", ""), body)
        with self.server.lock:
            self.server.count += 1
            folder = os.path.join(self.server.folder, "%04d" % self.server.count)
        os.makedirs(os.path.join(folder, "fields"))
        os.makedirs(os.path.join(folder, "files"))
        with open(os.path.join(folder, "path.txt"), "w", encoding="utf-8") as f:
            f.write(self.path + "\n")
        report = ["POST %s -> %s" % (self.path, folder)]
        for name, value in fields:
            with open(os.path.join(folder, "fields", os.path.basename(name)), "w", encoding="utf-8") as f:
                f.write(value)
            report.append("  field %s = %r" % (name, value))
        for name, filename, data in files:
            with open(os.path.join(folder, "files", filename), "wb") as f:
                f.write(data)
            report.append("  file %s: %s (%d bytes)" % (name, filename, len(data)))
        print("\n".join(report), flush=True)
        answer = b"OK\n"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


def main():
    parser = argparse.ArgumentParser(description="Registration and rating endpoint stand-in")
    parser.add_argument("folder")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    os.makedirs(args.folder, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.folder = os.path.abspath(args.folder)
    server.count = len(os.listdir(server.folder))
    server.lock = threading.Lock()
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
