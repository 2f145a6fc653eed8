#!/usr/bin/env python3
"""Stand-in for the licence server that LicenseRemoteDao calls (setting license.server.url): a
small HTTP server on 127.0.0.1 that refuses every request. It issues no licence and holds no
licence data: whatever the action (?action=list, ?action=licenseText) and headers (name,
password, copyId, licenseId), it answers with status 403, the reason in the ErrorMessage header
and the same reason as the body.

    python3 stubs/license_server.py --port 8092

prints the port it listens on (with --port 0, a free one). The server setting
license.server.url=http://127.0.0.1:8092/license points the program at it.
"""

import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REASON = "Licence server stand-in: no licence is issued"


class Handler(BaseHTTPRequestHandler):
    def refuse(self):
        body = REASON.encode("utf-8")
        self.send_response(403)
        self.send_header("ErrorMessage", REASON)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = refuse
    do_POST = refuse

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8092)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
