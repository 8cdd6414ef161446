#!/usr/bin/env python3
# Stand-in for the screen-sharing server at demoapp.example: HTTPS on 127.0.0.1:443.
# Usage: server.py CERT KEY FRAMES_DIR TOKEN...
# Accepts only "Bearer TOKEN" for the given tokens, keeps the open sessions, saves each frame as a
# numbered .jpg in FRAMES_DIR, and prints one line a request: action, session, status, frame bytes.
import base64, binascii, http.server, json, os, ssl, sys

cert, key, frames, tokens = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
sessions, saved = set(), [0]


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        action = self.path.removeprefix("/devicelink/v1/screen/")
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        session, size = body.get("session"), 0
        if action not in ("start", "frame", "stop"):
            status = 404
        elif self.headers.get("Authorization") not in ["Bearer " + token for token in tokens]:
            status = 401
        elif action == "start":
            sessions.add(session)
            status = 200
        elif session not in sessions:
            status = 409
        elif action == "stop":
            sessions.discard(session)
            status = 200
        else:
            try:
                image = base64.b64decode(body.get("image", ""), validate=True)
            except binascii.Error:
                image = b""
            size = len(image)
            status = 200 if image.startswith(b"\xff\xd8\xff") else 400
            if status == 200:
                saved[0] += 1
                with open(os.path.join(frames, "%05d.jpg" % saved[0]), "wb") as out:
                    out.write(image)
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()
        print(action, session, status, size, flush=True)

    def log_message(self, *args):
        pass


os.makedirs(frames, exist_ok=True)
server = http.server.HTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print("listening", flush=True)
server.serve_forever()
