#!/usr/bin/env python3
"""Stand-in for an IPTV provider's Xtream-Codes-style server, for local runs and tests.

    python3 stubs/xtream_stub.py PORT CATALOGUE.json

Listens on 127.0.0.1:PORT and answers player_api.php (account info and the get_* actions),
get.php (the account's M3U) and xmltv.php (the guide) from the catalogue, which is read again on
every request, so editing it changes what the provider serves. A username/password that is not
one of the catalogue's accounts gets an auth failure. Programme times in the catalogue are hours
from the start of the current UTC hour.
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

KINDS = {'live': 'live', 'vod': 'movie', 'series': 'series'}


def load():
    with open(sys.argv[2], encoding='utf-8') as f:
        return json.load(f)


def listing(cat, kind, query):
    """The catalogue's streams of one kind, numbered, filtered by the request's category_id."""
    rows = [dict(row, num=n, stream_type=KINDS[kind]) for n, row in enumerate(cat[kind], 1)]
    rows = [{k: v for k, v in row.items() if k != 'episodes'} for row in rows]
    wanted = query.get('category_id')
    return [row for row in rows if wanted is None or str(row['category_id']) == wanted]


def player_api(cat, account, query, host):
    action = query.get('action')
    if action is None:
        user = dict(account, auth=1, status='Active', is_trial='0', active_cons='0',
                    allowed_output_formats=['m3u8', 'ts'])
        server = {'url': host.split(':')[0], 'port': host.split(':')[-1], 'server_protocol': 'http',
                  'timezone': 'UTC', 'timestamp_now': int(time.time())}
        return {'user_info': user, 'server_info': server}
    if action.endswith('_categories'):
        return cat.get(action[4:], [])
    if action in ('get_live_streams', 'get_vod_streams', 'get_series'):
        return listing(cat, action[4:].replace('_streams', ''), query)
    if action == 'get_series_info':
        show = next((s for s in cat['series'] if str(s['series_id']) == query.get('series_id')), None)
        if show is None:
            return []
        info = {k: v for k, v in show.items() if k != 'episodes'}
        return {'seasons': [], 'info': info, 'episodes': show['episodes']}
    return []


def playlist(cat, account, query, host):
    base = 'http://%s/%%s/%s/%s/' % (host, account['username'], account['password'])
    live_ext = 'm3u8' if query.get('output') == 'm3u8' else 'ts'
    names = {kind: {str(c['category_id']): c['category_name'] for c in cat[kind + '_categories']} for kind in KINDS}
    lines = ['#EXTM3U']

    def entry(tvgid, name, logo, kind, row, path):
        lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s'
                     % (tvgid, name, logo, names[kind].get(str(row['category_id']), ''), name))
        lines.append(base % KINDS[kind] + path)

    for row in cat['live']:
        entry(row.get('epg_channel_id', ''), row['name'], row.get('stream_icon', ''), 'live', row,
              '%s.%s' % (row['stream_id'], live_ext))
    for row in cat['vod']:
        entry('', row['name'], row.get('stream_icon', ''), 'vod', row,
              '%s.%s' % (row['stream_id'], row['container_extension']))
    for row in cat['series']:
        for season in row['episodes'].values():
            for ep in season:
                entry('', ep['title'], row.get('cover', ''), 'series', row,
                      '%s.%s' % (ep['id'], ep['container_extension']))
    return '\n'.join(lines) + '\n'


def guide(cat):
    hour = int(time.time()) // 3600 * 3600
    stamp = lambda hours: time.strftime('%Y%m%d%H%M%S +0000', time.gmtime(hour + hours * 3600))
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="xtream stand-in">']
    for row in cat['live']:
        if row.get('epg_channel_id'):
            out.append('<channel id=%s><display-name>%s</display-name></channel>'
                       % (quoteattr(row['epg_channel_id']), escape(row['name'])))
    for p in cat.get('programmes', []):
        out.append('<programme start="%s" stop="%s" channel=%s><title>%s</title></programme>'
                   % (stamp(p['start']), stamp(p['stop']), quoteattr(p['channel']), escape(p['title'])))
    return '\n'.join(out + ['</tv>']) + '\n'


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        page = url.path.rsplit('/', 1)[-1]
        cat = load()
        host = self.headers.get('Host', '127.0.0.1')
        account = next((a for a in cat['accounts'] if a['username'] == query.get('username')
                        and a['password'] == query.get('password')), None)
        if page not in ('player_api.php', 'get.php', 'xmltv.php'):
            self.reply(404, 'text/plain', 'Not Found')
        elif account is None:
            self.reply(401, 'application/json', json.dumps({'user_info': {'auth': 0}}) if page == 'player_api.php' else '')
        elif page == 'player_api.php':
            self.reply(200, 'application/json', json.dumps(player_api(cat, account, query, host)))
        elif page == 'get.php':
            self.reply(200, 'audio/x-mpegurl', playlist(cat, account, query, host))
        else:
            self.reply(200, 'application/xml', guide(cat))

    def reply(self, status, kind, body):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind + '; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
