#!/usr/bin/env python3
"""Stand-in for the company registry web services that the company lookup calls
(CustomerParameterProviderDaData and CustomerParameterProviderPB): a small HTTP server on
127.0.0.1 that answers their requests, in the shapes their code builds and parses, by searching
the companies of a JSON data file (stubs/companies.json by default).

    python3 stubs/company_registry.py --port 8091

prints the port it listens on (with --port 0, a free one) and serves:
  POST .../suggest/party     JSON {"query": INN or OGRN}, header "Authorization: Token <key>";
                             answers {"suggestions": [{"value", "data": {...}}]}
  POST .../search-proc.json  form queryAll=<text>      -> {"id"}
                             form id=<id>&method=get-response -> {"ul": {"data": [{"token"}]}}
  POST .../company-proc.json form token=<token>&method=get-request -> {"id", "token"}
                             form method=get-response&id=<id>&token=<token> -> {"vyp": {...}}
The server settings dadata.api.url, pb.search.url and pb.company.url point the program at it.
"""

import argparse
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

COMPANIES = []
SEARCHES = {}   # search id -> query text
TOKENS = {}     # company token -> company
REQUESTS = {}   # (request id, token) -> company
LOCK = threading.Lock()


def find(query):
    """Companies whose INN or OGRN is the query, or whose name contains it."""
    query = query.strip()
    text = query.lower()
    return [c for c in COMPANIES
            if query in (c["inn"], c["ogrn"])
            or (text and (text in c["shortName"].lower() or text in c["fullName"].lower()))]


def new_key():
    return uuid.uuid4().hex


def suggestion(c):
    return {
        "value": c["shortName"],
        "data": {
            "inn": c["inn"],
            "ogrn": c["ogrn"],
            "kpp": c["kpp"],
            "name": {"short_with_opf": c["shortName"], "full_with_opf": c["fullName"]},
            "state": {"status": "ACTIVE" if c["active"] else "LIQUIDATED",
                      "registration_date": c["regDate"]},
            "address": {"value": c["address"]},
            "management": {"name": c["supervisor"]["name"],
                           "post": c["supervisor"]["position"].upper()},
        },
    }


def extract(c):
    return {
        "ИНН": c["inn"],
        "ОГРН": c["ogrn"],
        "КПП": c["kpp"],
        "НаимЮЛСокр": c["shortName"],
        "НаимЮЛПолн": c["fullName"],
        "ДатаРег": c["regDate"],
        "sulst_name_ex": "Действующая организация" if c["active"] else "Организация ликвидирована",
        "АдресРФ": c["address"].upper(),
        "index": c["postIndex"],
        "masruk": [{"name": c["supervisor"]["name"].upper(),
                    "position": c["supervisor"]["position"].upper()}],
    }


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        # each answer closes its connection (HTTP/1.0); saying so keeps clients from reusing it
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8")
        path = self.path.split("?")[0]
        if path.endswith("/suggest/party"):
            self.party(body)
        elif path.endswith("/search-proc.json"):
            self.search(parse_qs(body))
        elif path.endswith("/company-proc.json"):
            self.company(parse_qs(body))
        else:
            self.answer(404, {"message": "unknown path " + path})

    def party(self, body):
        token = self.headers.get("Authorization", "")
        if not token.startswith("Token ") or not token[6:].strip():
            self.answer(401, {"message": "no API key"})
            return
        try:
            query = json.loads(body)["query"]
        except (ValueError, KeyError, TypeError):
            self.answer(400, {"message": "query expected"})
            return
        self.answer(200, {"suggestions": [suggestion(c) for c in find(str(query))]})

    def search(self, form):
        with LOCK:
            if "queryAll" in form:
                search_id = new_key()
                SEARCHES[search_id] = form["queryAll"][0]
                self.answer(200, {"id": search_id})
            elif form.get("method") == ["get-response"] and form.get("id", [""])[0] in SEARCHES:
                data = []
                for c in find(SEARCHES[form["id"][0]]):
                    token = new_key()
                    TOKENS[token] = c
                    data.append({"token": token})
                self.answer(200, {"ul": {"data": data}})
            else:
                self.answer(404, {"message": "unknown search"})

    def company(self, form):
        method = form.get("method", [""])[0]
        token = form.get("token", [""])[0]
        with LOCK:
            if method == "get-request" and token in TOKENS:
                request_id, request_token = new_key(), new_key()
                REQUESTS[(request_id, request_token)] = TOKENS[token]
                self.answer(200, {"id": request_id, "token": request_token})
            elif method == "get-response" and (form.get("id", [""])[0], token) in REQUESTS:
                self.answer(200, {"vyp": extract(REQUESTS[(form["id"][0], token)])})
            else:
                self.answer(404, {"message": "unknown company request"})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", type=int, default=8091)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "companies.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        COMPANIES.extend(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
