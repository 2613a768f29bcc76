#!/usr/bin/env python3
"""Stand-in for the comic asset server, which can't be had here.

Zips the placeholder assets in Comics/ beside this script (text_stickers, font, gradients,
image_stickers, at the root of the zip) on each request and serves them as /Comics.zip on
127.0.0.1. The app's download address is the string resource comics_url.

Usage: python3 stubs/asset-server/serve.py [port]    (default port 8765)
"""
import io
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "Comics")


def build_zip():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as zf:
        for root, dirs, files in os.walk(ASSETS):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(root, name)
                zf.write(path, os.path.relpath(path, ASSETS).replace(os.sep, "/"))
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/Comics.zip":
            self.send_error(404)
            return
        data = build_zip()
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Serving http://127.0.0.1:%d/Comics.zip" % port, flush=True)
    server.serve_forever()
