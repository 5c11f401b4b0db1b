#!/usr/bin/env python3
"""Stand-in for the evidence store's PC program, the LAN server that the app pairs with.

It serves the PC's local API (what LanClient calls) over plain HTTP on 127.0.0.1:5787, from the
entries in pc-data.json and the photo files in photos/ beside this file.
Usage: python3 stubs/pc_server.py PAIRING_CODE [DATA_JSON]
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CODE = sys.argv[1]
with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "pc-data.json"), encoding="utf-8") as f:
    ENTRIES = json.load(f)["entries"]
TOKENS = set()
SUMMARY_KEYS = ("entry_id", "malkhana_no", "mudmal_no", "fir_id", "category", "status", "seizure_date")


def description(e):
    return e.get("item_description") or e.get("description", "")


def find_entry(code):
    """By entry_id, malkhana_no or mudmal_no; else by an item's item_code or unique_id."""
    for e in ENTRIES:
        if code in (e.get("entry_id"), e.get("malkhana_no"), e.get("mudmal_no")):
            return e
    for e in ENTRIES:
        for item in e.get("items", []):
            if code in (item.get("item_code"), item.get("unique_id")):
                return dict(e, matched_item_id=item["item_id"])
    return None


def search(q):
    q = q.lower()
    fields = ("entry_id", "malkhana_no", "mudmal_no", "fir_id", "category")
    hits = [e for e in ENTRIES if any(q in (e.get(k) or "").lower() for k in fields) or q in description(e).lower()]
    return [dict({k: e.get(k, "") for k in SUMMARY_KEYS}, desc_short=description(e)[:60]) for e in hits]


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, mime="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def token(self, query):
        auth = self.headers.get("Authorization", "")
        return auth[len("Bearer "):] if auth.startswith("Bearer ") else query.get("token", [None])[0]

    def do_GET(self):
        url = urlsplit(self.path)
        query, path = parse_qs(url.query), url.path
        if path == "/api/local/ping" and "Authorization" not in self.headers:
            return self.reply(200, {"ok": True})
        if self.token(query) not in TOKENS:
            return self.reply(401, {"ok": False, "error": "Pairing invalid hai, dobara pair karein"})
        if path == "/api/local/ping":
            return self.reply(200, {"ok": True})
        if path == "/api/local/stats":
            return self.reply(200, {"total_entries": len(ENTRIES),
                                    "total_photos": sum(len(e.get("photos", [])) for e in ENTRIES)})
        if path == "/api/local/entry":
            code = query.get("code", [""])[0]
            entry = find_entry(code)
            if entry is None:
                return self.reply(404, {"ok": False, "error": f"Code {code} ki koi entry nahi hai"})
            return self.reply(200, {"ok": True, "entry": entry})
        if path == "/api/local/search":
            return self.reply(200, {"results": search(query.get("q", [""])[0])})
        if path.startswith("/api/local/photo/"):
            photo_id = path.rsplit("/", 1)[1]
            for photo in (p for e in ENTRIES for p in e.get("photos", [])):
                if photo["photo_id"] == photo_id:
                    with open(os.path.join(HERE, "photos", photo["file"]), "rb") as f:
                        return self.reply(200, f.read(), photo.get("mime", "image/png"))
        self.reply(404, {"ok": False, "error": "Not found"})

    def do_POST(self):
        if urlsplit(self.path).path != "/api/local/pair":
            return self.reply(404, {"ok": False, "error": "Not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            body = {}
        if body.get("code") != CODE:
            return self.reply(403, {"ok": False, "error": "Pairing code galat hai"})
        token = secrets.token_hex(16)
        TOKENS.add(token)
        self.reply(200, {"ok": True, "token": token})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 5787), Handler).serve_forever()
