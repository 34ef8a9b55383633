#!/usr/bin/env python3
"""Stand-in for the signage backend (not a copy of it): serves the contract the player uses
from the data folder beside this file, on this machine only.

  POST {prefix}/auth/device-login            token for the secret in data/auth.json, else 401
  GET  {prefix}/screens/Device/{id}          data/screens/{id}.json, 404 when absent
  PUT  {prefix}/screens/Device/{id}          stored as data/pushed/{id}.json
  GET  {prefix}/playlists/{id}               data/playlists/{id}.json
  GET  {prefix}/library/v1/accessible/{id}   data/library.json ("{base}" becomes this server's URL)
  GET  {prefix}/library/v1/{itemId}          {"data": item}
  GET  {prefix}/commands/sse/connect/{id}    text/event-stream: "data: {json}" lines, keep-alive comments
  POST {prefix}/commands/send/{id}           queues the JSON body for that device's stream
  GET  /media/{file}                         data/media/{file}
Everything but login and media wants "Authorization: Bearer <token>".
Usage: server.py [--port 18080] [--prefix /api]
"""
import argparse, json, os, queue, secrets, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
tokens = set()
streams = {}  # device id -> queue of commands
lock = threading.Lock()


def stream_for(device):
    with lock:
        return streams.setdefault(device, queue.Queue())


def read(*parts):
    path = os.path.join(DATA, *parts)
    if not os.path.isfile(path):
        return None
    with open(path, 'rb') as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def send(self, code, body=b'', kind='application/json'):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def route(self):
        path = self.path.split('?')[0]
        if path.startswith('/media/'):
            name = os.path.basename(path)
            body = read('media', name)
            kinds = {'.png': 'image/png', '.mp4': 'video/mp4', '.html': 'text/html'}
            return self.send(200, body, kinds.get(os.path.splitext(name)[1], 'application/octet-stream')) \
                if body is not None else self.send(404)
        if not path.startswith(self.server.prefix + '/'):
            return self.send(404)
        return path[len(self.server.prefix):].strip('/').split('/')

    def authorised(self):
        auth = self.headers.get('Authorization', '')
        return auth.startswith('Bearer ') and auth[7:] in tokens

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0)))

    def do_HEAD(self):
        self.send(404)

    def do_POST(self):
        parts = self.route()
        if parts is None:
            return
        if parts == ['auth', 'device-login']:
            sent = json.loads(self.body() or b'{}')
            if sent.get('secretKey') != json.loads(read('auth.json'))['secretKey']:
                return self.send(401, b'{"message":"invalid credentials"}')
            token = secrets.token_hex(16)
            tokens.add(token)
            print('login: device %s' % sent.get('deviceId'), flush=True)
            return self.send(200, json.dumps({'token': token}).encode())
        if parts[:2] == ['commands', 'send'] and len(parts) == 3:
            command = json.loads(self.body())
            stream_for(parts[2]).put(command)
            print('queued for %s: %s' % (parts[2], json.dumps(command)), flush=True)
            return self.send(202, b'{"queued":true}')
        self.send(404)

    def do_PUT(self):
        parts = self.route()
        if parts is None:
            return
        if not self.authorised():
            return self.send(401)
        if parts[:2] == ['screens', 'Device'] and len(parts) == 3:
            os.makedirs(os.path.join(DATA, 'pushed'), exist_ok=True)
            with open(os.path.join(DATA, 'pushed', os.path.basename(parts[2]) + '.json'), 'wb') as f:
                f.write(self.body())
            return self.send(200, b'{}')
        self.send(404)

    def do_GET(self):
        parts = self.route()
        if parts is None:
            return
        if not self.authorised():
            return self.send(401)
        name = os.path.basename(parts[-1])
        if parts[:2] == ['screens', 'Device'] and len(parts) == 3:
            body = read('screens', name + '.json')
        elif parts[0] == 'playlists' and len(parts) == 2:
            body = read('playlists', name + '.json')
        elif parts[:2] == ['library', 'v1'] and len(parts) in (3, 4):
            base = 'http://%s:%d' % self.server.server_address[:2]
            library = json.loads(read('library.json').decode().replace('{base}', base))
            if parts[2] == 'accessible':
                body = json.dumps(library).encode()
            else:
                found = [item for item in library if item['id'] == name]
                body = json.dumps({'data': found[0]}).encode() if found else None
        elif parts[:3] == ['commands', 'sse', 'connect'] and len(parts) == 4:
            return self.stream(stream_for(name))
        else:
            body = None
        self.send(200, body) if body is not None else self.send(404)

    def stream(self, commands):
        self.send_response(200)
        self.send_header('Content-Type', 'text/event-stream')
        self.end_headers()
        try:
            while True:
                try:
                    line = 'data: %s\n\n' % json.dumps(commands.get(timeout=15))
                except queue.Empty:
                    line = ': keep-alive\n\n'
                self.wfile.write(line.encode())
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass


def main():
    args = argparse.ArgumentParser()
    args.add_argument('--port', type=int, default=18080)
    args.add_argument('--prefix', default='/api')
    opts = args.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', opts.port), Handler)
    server.prefix = opts.prefix.rstrip('/')
    server.daemon_threads = True
    print('backend stand-in on http://127.0.0.1:%d%s' % (opts.port, server.prefix), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
