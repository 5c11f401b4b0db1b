#!/usr/bin/env python3
"""Stand-in for the app's update server: serves a folder over HTTPS on 127.0.0.1 (port 443 by
default), by default updates/ beside this file, which holds downloads/malkhana-mobile-version.json,
the release manifest that UpdateChecker fetches. Its certificate is self-signed for
updates.example, made with openssl in CERT_DIR (cert.pem, key.pem) when it is not there yet.
Usage: python3 stubs/update_server.py CERT_DIR [FOLDER] [PORT]
"""
import functools
import os
import ssl
import subprocess
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HOST = "updates.example"
cert_dir = sys.argv[1]
folder = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "updates")
port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
cert, key = os.path.join(cert_dir, "cert.pem"), os.path.join(cert_dir, "key.pem")
if not os.path.exists(cert):
    os.makedirs(cert_dir, exist_ok=True)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server = ThreadingHTTPServer(("127.0.0.1", port), functools.partial(SimpleHTTPRequestHandler, directory=folder))
# The handshake runs in each connection's own thread, so a client that never speaks holds up no other.
server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
server.serve_forever()
