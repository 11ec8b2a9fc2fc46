"""The app's engine: serves the UI and the recordings on http://127.0.0.1:8766/ and keeps the
transport state that the page, the notification and the media session share.

MaestroService calls serve() on its own thread (it blocks for the server's life); MainActivity
pushes the recordings folder with set_records_dir(); transport commands from the system arrive
through media_command() and are reported back with MaestroService.updateNowPlaying.
"""
import json
import os
import re
import threading
import time
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

from java import jclass

HOST, PORT = "127.0.0.1", 8766

_lock = threading.Lock()
_state = {"version": "", "www": None, "records": None, "log": None, "current": None,
          "playing": False}
_server = None
_BAD_SEGMENT = re.compile(r'[\\:*?"<>|\x00-\x1f]')


def _log(msg):
    line = time.strftime("%Y-%m-%d %H:%M:%S ") + msg
    print(line)
    if _state["log"]:
        with open(_state["log"], "a", encoding="utf-8") as f:
            f.write(line + "\n")


def _valid(rel):
    """The rule MainActivity.recordingRelName applies to a recording's relative name."""
    parts = rel.split("/")
    if len(parts) > 3 or (len(parts) > 1 and parts[0].lower() == "exports"):
        return False
    return all(p and not p.startswith(".") and p == p.strip() and len(p) <= 160
               and not _BAD_SEGMENT.search(p) for p in parts)


def recordings():
    """Relative names of the files in the recordings folder, up to three segments deep."""
    root = _state["records"]
    found = []
    if not root or not os.path.isdir(root):
        return found
    for dirpath, dirnames, filenames in os.walk(root):
        rel_dir = os.path.relpath(dirpath, root)
        depth = 0 if rel_dir == "." else rel_dir.count(os.sep) + 1
        dirnames[:] = [d for d in dirnames if depth < 2]
        for name in filenames:
            rel = name if depth == 0 else rel_dir.replace(os.sep, "/") + "/" + name
            if _valid(rel):
                found.append(rel)
    return sorted(found)


def _status():
    return {"version": _state["version"], "recordings": recordings(),
            "current": _state["current"], "playing": _state["playing"]}


def set_records_dir(path):
    with _lock:
        _state["records"] = path
    _log("recordings folder: " + path)


def media_command(act):
    """play, pause, toggle, next or prev over the listed recordings; reports the new state."""
    with _lock:
        names = recordings()
        cur = _state["current"] if _state["current"] in names else None
        playing = _state["playing"] and cur is not None
        if act == "toggle":
            act = "pause" if playing else "play"
        if act in ("next", "prev") and names:
            step = 1 if act == "next" else -1
            i = names.index(cur) + step if cur else (0 if step > 0 else -1)
            cur = names[i % len(names)]
        elif act == "play" and cur is None and names:
            cur = names[0]
        elif act not in ("play", "pause", "next", "prev"):
            raise ValueError("unknown media command: " + act)
        if act in ("play", "pause"):
            playing = act == "play" and cur is not None
        _state.update(current=cur, playing=playing)
        title = cur or ""
    _log("media %s -> %s %s" % (act, title, "playing" if playing else "paused"))
    jclass("ai.stepon.maestro.MaestroService").updateNowPlaying(title, "", playing)


class _Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=_state["www"], **kwargs)

    def log_message(self, fmt, *args):
        pass

    def _send(self, body, ctype):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        if path == "/api/status":
            return self._send(json.dumps(_status()), "application/json")
        if path == "/api/log":
            log = _state["log"]
            text = open(log, encoding="utf-8").read() if os.path.isfile(log) else ""
            return self._send(text, "text/plain; charset=utf-8")
        if path.startswith("/rec/"):
            rel = path[len("/rec/"):]
            if rel not in recordings():
                return self.send_error(404)
            with open(os.path.join(_state["records"], rel), "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", self.guess_type(rel))
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        return super().do_GET()

    def do_POST(self):
        query = urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query)
        path = urllib.parse.urlsplit(self.path).path
        if not path.startswith("/api/media/"):
            return self.send_error(404)
        act = path[len("/api/media/"):]
        name = query.get("name", [None])[0]
        if name is not None:
            if name not in recordings():
                return self.send_error(404)
            with _lock:
                _state["current"] = name
        try:
            media_command(act)
        except ValueError:
            return self.send_error(400)
        self._send(json.dumps(_status()), "application/json")


def serve(files_dir, www_dir, version, records_dir):
    """Serves until the process ends. A later call (the service made anew in the same process)
    points the running server at the given folders and returns."""
    global _server
    with _lock:
        _state.update(version=version, www=www_dir, log=os.path.join(files_dir, "engine.log"))
        first = _server is None
        if first:
            _server = ThreadingHTTPServer((HOST, PORT), _Handler)
    set_records_dir(records_dir)
    _log("Alpestro %s serving %s on http://%s:%d/" % (version, www_dir, HOST, PORT))
    if first:
        _server.serve_forever()
