#!/usr/bin/env python3
"""Stand-in for the tracking server: listens on 127.0.0.1:5055, answers 200 to a GET whose id, lat
and lon are present and not empty, and prints its fields; any other request gets 400."""
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        fields = parse_qs(urlparse(self.path).query)
        if all(name in fields for name in ("id", "lat", "lon")):
            print({name: values[0] for name, values in fields.items()}, flush=True)
            self.answer(200)
        else:
            self.answer(400)

    def answer(self, status):
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def reject(self):
        self.answer(400)

    do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = do_OPTIONS = reject


HTTPServer(("127.0.0.1", 5055), Handler).serve_forever()
