"""Stand-in for Chaquopy's `java` module: jclass(name).method(*args) calls that static method in
the JVM through chaquopy_host (the static calls the engine makes have no result)."""
import chaquopy_host


class jclass:
    def __init__(self, name):
        self._name = name

    def __getattr__(self, method):
        def call(*args):
            chaquopy_host.send({"jclass": self._name, "method": method, "args": list(args)})
        return call
