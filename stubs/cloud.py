#!/usr/bin/env python3
"""Stand-in for the e_shago cloud backend, which can't be had here (not the real service).

In memory, per company code, one table of JSON records per name; only what the app calls:
  POST   /api/{code}/{table}             store the posted records (JSON array), upsert by id,
                                         each stamped with the server's time of change (updated_at, ms)
  GET    /api/{code}/{table}?since=<ms>  the table's records changed after that time (0: all)
  DELETE /api/{code}/{table}/{id}        delete one record by id

Usage: python3 stubs/cloud.py [port]   (default 8765, the port of the app's cloud_url setting)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

tables = {}  # (code, table) -> {id: record}


class Handler(BaseHTTPRequestHandler):
    def parse(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) not in (3, 4) or parts[0] != "api":
            return None, None, parse_qs(url.query)
        return tables.setdefault((parts[1], parts[2]), {}), parts[3:], parse_qs(url.query)

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        table, rest, query = self.parse()
        if table is None or rest:
            return self.reply(404, {"error": "not found"})
        since = int(query.get("since", ["0"])[0])
        self.reply(200, [r for r in table.values() if r["updated_at"] > since])

    def do_POST(self):
        table, rest, _ = self.parse()
        if table is None or rest:
            return self.reply(404, {"error": "not found"})
        records = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"[]")
        now = int(time.time() * 1000)
        for record in records:
            record["updated_at"] = now
            table[str(record["id"])] = record
        self.reply(200, {"stored": len(records)})

    def do_DELETE(self):
        table, rest, _ = self.parse()
        if table is None or len(rest) != 1:
            return self.reply(404, {"error": "not found"})
        self.reply(200, {"deleted": table.pop(rest[0], None) is not None})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
