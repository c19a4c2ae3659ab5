#!/usr/bin/env python3
"""Stand-in for the game portal's server (the fixed address in PortalCanvas.serverUrl, which is not to be had).

It answers the portal protocol (see the portal notes) at POST /portal/sns on 127.0.0.1, from what it is sent:
accounts (opened at their first login; a wrong password is refused with r < 0), sessions, ratings, comments
and replies, the players of each game, the games each player looked at, news, and a small game catalogue,
all kept in memory until it stops.

    python3 stubs/portal_server.py [--port 8081]     (--port 0 takes a free port; the first line printed names it)
"""
import argparse
import json
import struct
import sys
import urllib.parse
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = '/portal/sns'
# the portal takes its data only under an image or MIDI content type (as operator gateways let those through)
CONTENT_TYPE = 'image/png'


def png(width, height, rgb):
    """A one-colour PNG: the game's picture in the game-info box and the recommendation."""
    raw = (b'\x00' + bytes(rgb) * width) * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Portal:
    def __init__(self):
        self.users = {}        # name -> password
        self.uids = {}         # name -> uid
        self.sessions = {}     # key -> name
        self.players = {}      # gameCode -> [names that logged in from it]
        self.ratings = {}      # gameCode -> {name: 1..5}
        self.comments = {}     # gameCode -> [{'id', 'uname', 'content', 'replies': [(uname, text)]}]
        self.next_id = 1
        self.views = {}        # game code -> times its info was asked for
        self.played = {}       # uid -> [game codes whose info it asked for]
        self.news = [{'title': 'Портал открыт', 'desc': 'Оценки, отзывы и новости игр теперь здесь.'}]
        self.games = [
            {'code': 'tower', 'title': 'Башня магов', 'context': 'Поднимитесь на вершину башни и одолейте её хозяина.',
             'rgb': (120, 80, 200)},
            {'code': 'sea', 'title': 'Морской бой', 'context': 'Топите вражеский флот, клетка за клеткой.',
             'rgb': (40, 110, 200)},
            {'code': 'race', 'title': 'Гонки', 'context': 'Двенадцать трасс и восемь машин.',
             'rgb': (200, 90, 40)},
        ]

    # ------------------------------------------------------------ one request
    def answer(self, form):
        game = form.get('gameCode', '')
        user, refusal = self.who(form)
        meta, payloads, picture = [], [], b''
        for q in form.get('keytext', '').split(':'):
            if not q:
                continue
            try:
                r, d, data = self.item(q, form, game, user, refusal)
            except (ValueError, KeyError):
                r, d, data = -1, 'Неверный запрос', None
            if isinstance(data, tuple):  # a game card: its picture goes after all the payloads
                data, picture = data
            meta.append({'q': q, 'r': str(r), 'd': d})
            payloads.append('null' if data is None else json.dumps(data))
        out = utf(json.dumps(meta)) + b''.join(utf(p) for p in payloads)
        return out + picture

    def who(self, form):
        """(user name or None, why a login was refused or None)."""
        if 'key' in form:
            name = self.sessions.get(form['key'])
            return (name, None) if name else (None, 'Сеанс истёк, войдите снова')
        name, password = form.get('u', ''), form.get('p', '')
        if not name:
            return None, None
        if self.users.setdefault(name, password) != password:
            return None, 'Неверный пароль'
        self.uids.setdefault(name, str(len(self.uids) + 1))
        return name, None

    def item(self, q, form, game, user, refusal):
        """(r, d, payload) for one keytext item."""
        login_needed = -1, refusal or 'Сначала войдите', None
        if q == 'userinfo':
            if not user:
                return login_needed
            if user not in self.players.setdefault(game, []):
                self.players[game].append(user)
            key = form.get('key') or uuid.uuid4().hex
            self.sessions[key] = user
            return 0, '', [{'key': key, 'uid': self.uids[user]}]
        if q in ('loadscore', 'doscore'):
            votes = self.ratings.setdefault(game, {})
            if q == 'doscore':
                if not user:
                    return login_needed
                votes[user] = min(5, max(1, int(form['score'])))
            if not votes:
                return 0, '', None
            return 0, '', [{'score': '%.1f' % (sum(votes.values()) / len(votes)), 'count': str(len(votes))}]
        if q == 'gc':
            return self.comment(form, game, user)
        if q == 'gameuser':
            return 0, '', [{'name': n} for n in self.players.get(game, [])] or None
        if q in ('willplay', 'playedgame', 'hotgame'):
            if q == 'playedgame' and not user:
                return login_needed
            seen = self.played.get(self.uids.get(user), [])
            games = [g for g in self.games if g['code'] != game]
            if q == 'willplay':
                games = [g for g in games if g['code'] not in seen]
            elif q == 'playedgame':
                games = [g for g in games if g['code'] in seen]
            else:
                games = sorted(games, key=lambda g: -self.views.get(g['code'], 0))
            return 0, '', [{'title': g['title'], 'code': g['code']} for g in games] or None
        if q == 'plog':
            if not user:
                return login_needed
            # the first line has no text: the portal puts its refresh link there
            return 0, '', [{'title': 'Новости: %d' % len(self.news), 'desc': ''}] + self.news[::-1]
        if q == 'cre':
            others = [g for g in self.games if g['code'] != game]
            best = sorted(others, key=lambda g: -self.views.get(g['code'], 0))[0]
            return 0, '', self.card(best)
        if q == 'qgi':
            found = [g for g in self.games if g['code'] == game]
            if not found:
                return -1, 'Нет такой игры', None
            self.views[game] = self.views.get(game, 0) + 1
            if form.get('uid') and game not in self.played.setdefault(form['uid'], []):
                self.played[form['uid']].append(game)
            return 0, '', self.card(found[0])
        return -1, 'Неизвестный запрос: ' + q, None

    def card(self, g):
        picture = png(64, 40, g['rgb'])
        return [{'title': g['title'], 'context': g['context'], 'url': 'http://127.0.0.1/games/' + g['code'],
                 'size': str(len(picture))}], picture

    def comment(self, form, game, user):
        """t=v a page of 5 from offset pn, t=d a thread, t=r reply, t=s new comment."""
        threads = self.comments.setdefault(game, [])
        t, text, name = form.get('t', 'v'), form.get('cnt', ''), user or ''
        if t in ('d', 'r'):
            found = [c for c in threads if c['id'] == form['oid']]
            if not found:
                return -1, 'Отзыв не найден', None
            if t == 'd':
                c = found[0]
                rows = [(c['uname'], c['content'])] + c['replies']
                return 0, '', [{'uname': u, 'floorNum': str(i + 1), 'content': x} for i, (u, x) in enumerate(rows)]
        if t in ('r', 's') and not text:
            return -1, 'Пустой отзыв', None
        if t == 'r':
            found[0]['replies'].append((name, text))
        if t == 's':
            threads.append({'id': str(self.next_id), 'uname': name, 'content': text, 'replies': []})
            self.next_id += 1
            self.news.append({'title': 'Новый отзыв', 'desc': (name or 'Гость') + ': ' + text})
        start = int(form.get('pn', '0') or 0) if t == 'v' else 0
        page = threads[::-1][start:start + 5]
        return 0, '', [{'id': c['id'], 'content': c['content'], 'total': str(len(threads))} for c in page] or None


def utf(text):
    """Java's DataOutputStream.writeUTF (the JSON is ASCII, so plain UTF-8 is the same)."""
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def parse(body):
    """The portal's form: k=v pairs joined by &, URL-encoded."""
    form = {}
    for part in body.decode('utf-8', 'replace').split('&'):
        if '=' in part:
            k, v = part.split('=', 1)
            form[urllib.parse.unquote_plus(k)] = urllib.parse.unquote_plus(v)
    return form


def serve(port):
    portal = Portal()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
            if self.path != PATH:
                self.send_error(404)
                return
            form = parse(body)
            out = portal.answer(form)
            sys.stderr.write('portal: %s t=%s keytext=%s\n' % (form.get('u') or '-', form.get('t', '-'), form.get('keytext')))
            self.send_response(200)
            self.send_header('Content-Type', CONTENT_TYPE)
            self.send_header('Content-Length', str(len(out)))
            self.end_headers()
            self.wfile.write(out)

        def log_message(self, fmt, *args):
            pass

    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('portal stand-in on http://127.0.0.1:%d%s' % (server.server_address[1], PATH), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=8081)
    serve(ap.parse_args().port)
