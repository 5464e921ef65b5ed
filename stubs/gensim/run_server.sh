#!/usr/bin/env bash
# Starts the stand-in gensim server: the Pyro4 name server on 127.0.0.1:9090 and the server
# object "gensim.server", both in the background. Returns once the registered server answers.
set -euo pipefail
cd "$(dirname "$0")"
PY=/usr/bin/python3
LOGS="${TMPDIR:-/tmp}"

# nsc exits 0 even when it fails, so its output is read
ns_up() { $PY -m Pyro4.nsc -n 127.0.0.1 ping 2>&1 | grep -q "ping ok"; }
# a name left by a server that has ended stays listed, so the server itself is pinged
answers() { $PY -c 'import Pyro4; Pyro4.Proxy("PYRONAME:gensim.server@127.0.0.1:9090").ping()' 2>/dev/null; }

if ! ns_up; then
    nohup $PY -m Pyro4.naming -n 127.0.0.1 >"$LOGS/quavaza-pyro-ns.log" 2>&1 &
    for _ in $(seq 50); do
        ns_up && break
        sleep 0.2
    done
fi

if ! answers; then
    nohup $PY gensim_server.py 127.0.0.1 >"$LOGS/quavaza-gensim.log" 2>&1 &
    for _ in $(seq 150); do
        answers && exit 0
        sleep 0.2
    done
    echo "gensim server did not answer; see $LOGS/quavaza-gensim.log" >&2
    exit 1
fi
