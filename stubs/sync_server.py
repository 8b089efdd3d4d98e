#!/usr/bin/env python3
"""Stand-in for the sync server: a small working replacement, Python 3 standard library only,
with all state in memory. Accounts, their devices and each pair's messages live until it stops.

    python3 stubs/sync_server.py [--port N]     (default 8080; 0 takes a free port)

It binds 127.0.0.1 and prints `listening on http://127.0.0.1:PORT` as its first line. Every
endpoint takes a JSON POST and answers JSON with status 200; a refusal is {ok: false, error}.
"""
import argparse
import hashlib
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
accounts = {}   # username -> {password, displayName, pairId}
devices = {}    # token -> {deviceId, label, pairId, seen}
pairs = {}      # pairId -> {seq, ids, messages}
ONLINE_S = 20   # a device seen this recently counts as online


def digest(password):
    return hashlib.sha256(password.encode('utf-8')).hexdigest()


def new_device(username, label):
    acc = accounts[username]
    token = secrets.token_hex(16)
    devices[token] = {'deviceId': 'd-' + secrets.token_hex(6), 'label': label, 'pairId': acc['pairId'], 'seen': 0}
    return {'ok': True, 'username': username, 'displayName': acc['displayName'], 'pairId': acc['pairId'],
            'deviceId': devices[token]['deviceId'], 'token': token}


def register(body):
    username, password = str(body.get('username', '')), str(body.get('password', ''))
    if not username or not password:
        return {'ok': False, 'error': '用户名和密码不能为空'}
    if username in accounts:
        return {'ok': False, 'error': '用户名已被占用'}
    accounts[username] = {'password': digest(password), 'displayName': username,
                          'pairId': 'p-' + secrets.token_hex(6)}
    return new_device(username, str(body.get('deviceLabel', '')))


def login(body):
    username = str(body.get('username', ''))
    acc = accounts.get(username)
    if acc is None or acc['password'] != digest(str(body.get('password', ''))):
        return {'ok': False, 'error': '用户名或密码错误'}
    return new_device(username, str(body.get('deviceLabel', '')))


def sync(body):
    """Stores the pushed messages and answers with the pair's messages after `since`."""
    dev = devices.get(str(body.get('token', '')))
    if dev is None:
        return 401, {'ok': False, 'error': 'unknown token'}
    now = time.time()
    dev['seen'] = now
    pair = pairs.setdefault(dev['pairId'], {'seq': 0, 'ids': set(), 'messages': []})
    acked = []
    for m in body.get('messages') or []:
        mid = str(m.get('id', ''))
        if not mid:
            continue
        acked.append(mid)
        if mid in pair['ids']:
            continue
        pair['seq'] += 1
        pair['ids'].add(mid)
        pair['messages'].append({'id': mid, 'type': m.get('type', ''), 'dir': m.get('dir', ''),
                                 'source': m.get('source', ''), 'body': m.get('body', ''),
                                 'ts': m.get('ts', 0), 'seq': pair['seq'],
                                 'fromDevice': dev['deviceId'], 'fromLabel': dev['label']})
    since = int(body.get('since') or 0)
    mine = [d for d in devices.values() if d['pairId'] == dev['pairId']]
    return 200, {'ok': True, 'acked': acked,
                 'messages': [m for m in pair['messages'] if m['seq'] > since],
                 'devices': {'total': len(mine), 'online': sum(now - d['seen'] <= ONLINE_S for d in mine)}}


ROUTES = {'/api/auth/register': register, '/api/auth/login': login, '/api/sync': sync}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, {'ok': False, 'error': 'not found'})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        except ValueError:
            return self.answer(400, {'ok': False, 'error': 'bad json'})
        if not isinstance(body, dict):
            return self.answer(400, {'ok': False, 'error': 'bad json'})
        with lock:
            status, reply = route(body) if route is sync else (200, route(body))
        self.answer(status, reply)

    def answer(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the sync server')
    ap.add_argument('--port', type=int, default=8080)
    port = ap.parse_args().port
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(f'listening on http://127.0.0.1:{server.server_address[1]}', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    sys.exit(main())
