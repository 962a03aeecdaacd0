#!/usr/bin/env python3
"""Stand-in, on 127.0.0.1, for every outside server that JaldaLio calls: the app's own
api-host.example (activation, device recovery, latest version), the services that Resolver reads
(tikwm, vxtwitter, Instagram's graphql, the cobalt instances, lovethreads, the Facebook page) and
the media files that they point at. The app reaches it through the jaldalio.server setting, which
sends each request here with the original host in X-Forwarded-Host.

Every answer is worked out from the request and the media folder. A file named "<id> <title>.<ext>"
is the post with that id (a TikTok video id, an X status id, an Instagram shortcode, the last part
of a Facebook or Threads link); an image with the same id is its thumbnail. The licence server
never grants a key, and no device holds one.

usage: python3 stubs/server.py MEDIA_DIR [--port 8765] [--version 1.0.0] [--channel URL]
It prints the address it listens on, then serves until stopped.
"""
import argparse, json, mimetypes, os, re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

COBALT = {'dwnld.nichind.dev', 'co.otomir23.me', 'cobalt-api.kwiatekmiki.com'}


class Handler(BaseHTTPRequestHandler):
    def find(self, text):
        """(media URL, title, thumbnail URL) of the post whose id stands in text, or None."""
        words = set(re.findall(r'[A-Za-z0-9_-]+', unquote(text or '')))
        media = thumb = title = None
        for name in sorted(os.listdir(ARGS.media_dir)):
            pid, _, rest = os.path.splitext(name)[0].partition(' ')
            if pid not in words:
                continue
            url = f'http://{self.headers["Host"]}/media/{quote(name)}'
            if (mimetypes.guess_type(name)[0] or '').startswith('image/'):
                thumb = thumb or url
            elif not media:
                media, title = url, rest or pid
        return (media, title, thumb or '') if media else None

    def reply(self, status, body, kind='application/json'):
        data = (json.dumps(body) if kind == 'application/json' else body).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def media(self, head):
        path = os.path.join(ARGS.media_dir, os.path.basename(unquote(urlsplit(self.path).path)))
        if not os.path.isfile(path):
            return self.reply(404, {'error': 'not found'})
        self.send_response(200)
        self.send_header('Content-Type', mimetypes.guess_type(path)[0] or 'application/octet-stream')
        self.send_header('Content-Length', str(os.path.getsize(path)))
        self.end_headers()
        if not head:
            with open(path, 'rb') as f:
                self.wfile.write(f.read())

    def do_HEAD(self):
        self.media(True)

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        self.route(self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode())

    def route(self, body):
        host = (self.headers.get('X-Forwarded-Host') or '').lower()
        parts = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        if parts.path.startswith('/media/'):
            return self.media(False)
        if host == 'api-host.example':
            if parts.path == '/api/activate':
                key = json.loads(body or '{}').get('key', '').strip()
                return self.reply(200, {'ok': False, 'reason': 'invalid' if key else 'bad_request'})
            if parts.path == '/api/device':
                return self.reply(200, {'ok': False})
            if parts.path == '/api/android/latest':
                return self.reply(200, {'version': ARGS.version, 'channel': ARGS.channel})
        elif host.endswith('tikwm.com'):
            hit = self.find(query.get('url'))
            if not hit:
                return self.reply(200, {'code': -1, 'msg': 'Url parsing is failed! Please check url.'})
            return self.reply(200, {'code': 0, 'msg': 'success', 'data': {
                'title': hit[1], 'play': hit[0], 'hdplay': hit[0], 'cover': hit[2]}})
        elif host == 'api.vxtwitter.com':
            hit = self.find(parts.path)
            if not hit:
                return self.reply(404, {'error': 'Failed to scan your link!'})
            return self.reply(200, {'text': hit[1], 'mediaURLs': [hit[0]],
                                    'media_extended': [{'type': 'video', 'url': hit[0], 'thumbnail_url': hit[2]}]})
        elif host.endswith('instagram.com') and parts.path.startswith('/graphql/query'):
            hit = self.find(query.get('variables'))
            if not hit:
                return self.reply(200, {'data': {'xdt_shortcode_media': None}, 'status': 'ok'})
            return self.reply(200, {'data': {'xdt_shortcode_media': {
                'is_video': True, 'video_url': hit[0], 'display_url': hit[2],
                'edge_media_to_caption': {'edges': [{'node': {'text': hit[1]}}]}}}, 'status': 'ok'})
        elif host in COBALT and body is not None:
            hit = self.find(json.loads(body or '{}').get('url'))
            if not hit:
                return self.reply(400, {'status': 'error', 'error': {'code': 'error.api.fetch.empty'}})
            return self.reply(200, {'status': 'tunnel', 'url': hit[0], 'filename': hit[1] + '.mp4'})
        elif host == 'lovethreads.net' and parts.path == '/api/ajaxSearch':
            hit = self.find(parse_qs(body or '').get('q', [''])[0])
            if not hit:
                return self.reply(200, {'status': 'error', 'mess': 'Post not found.'})
            html = (f'<div class="download-items__thumb"><img src="{hit[2]}"></div>'
                    f'<a href="{hit[0]}" title="Download Video">Download</a>')
            return self.reply(200, {'status': 'ok', 'data': html})
        elif host.endswith('facebook.com') or host == 'fb.watch':
            hit = self.find(self.path)
            if not hit:
                return self.reply(404, '<html><title>Page not found</title></html>', 'text/html')
            image = f'<meta property="og:image" content="{hit[2]}">' if hit[2] else ''
            return self.reply(200, f'<html><head><meta property="og:title" content="{hit[1]} | Facebook">'
                                   f'{image}</head></html>', 'text/html')
        self.reply(404, {'error': f'nothing here for {host}{parts.path}'})


if __name__ == '__main__':
    p = argparse.ArgumentParser(description='Stand-in for the outside servers JaldaLio calls.')
    p.add_argument('media_dir')
    p.add_argument('--port', type=int, default=8765)
    p.add_argument('--version', default='1.0.0', help='what /api/android/latest reports')
    p.add_argument('--channel', default='https://t.me/example_channel')
    ARGS = p.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', ARGS.port), Handler)
    print(f'listening on http://127.0.0.1:{server.server_port}', flush=True)
    server.serve_forever()
