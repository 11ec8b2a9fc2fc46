"""Stand-in for Chaquopy's embedded interpreter, run in this machine's python3 by
stubs/java/com/chaquo/python/Python.java. Each line on stdin is a call {"id", "module", "attr",
"args"}; it runs on its own thread (calls may overlap) and is answered on stdout with {"id"} or
{"id", "error"}. print() output ({"log"}) and Java calls ({"jclass"}, see java.py) go the same way.
"""
import importlib
import json
import os
import sys
import threading
import traceback

_proto = sys.stdout
_lock = threading.Lock()


def send(msg):
    with _lock:
        _proto.write(json.dumps(msg) + "\n")
        _proto.flush()


class _Stdout:
    def __init__(self):
        self._buf = ""

    def write(self, text):
        with _lock:
            self._buf += text
            lines = self._buf.split("\n")
            self._buf = lines.pop()
        for line in lines:
            send({"log": line})
        return len(text)

    def flush(self):
        pass


def _call(msg):
    try:
        getattr(importlib.import_module(msg["module"]), msg["attr"])(*msg["args"])
        send({"id": msg["id"]})
    except BaseException:
        send({"id": msg["id"], "error": traceback.format_exc()})


def main():
    sys.stdout = _Stdout()
    for line in sys.stdin:
        threading.Thread(target=_call, args=(json.loads(line),), daemon=True).start()
    os._exit(0)  # stdin closed: the JVM has ended
