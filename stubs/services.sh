#!/usr/bin/env bash
# Starts or stops the app's backend on this machine: PostgreSQL (Debian's), the parse-server in
# stubs/parse-server and every other stand-in server under stubs/ (each a folder with a server.js
# or index.js). Installs what the machine lacks first. Usage: stubs/services.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/.run"
mkdir -p "$run"

install_missing() {
  local need=()
  command -v aapt >/dev/null || need+=(aapt)
  [ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
  command -v pg_ctlcluster >/dev/null && [ -d /usr/lib/postgresql ] || need+=(postgresql)
  # The photo editor's test gives the device this font (FontLoader reads the system fonts).
  [ -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ] || need+=(fonts-dejavu-core)
  if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
  fi
  for dir in "$here"/*/; do
    if [ -f "$dir/package.json" ] && [ ! -d "$dir/node_modules" ]; then
      (cd "$dir" && npm ci --no-audit --no-fund >/dev/null 2>&1 || npm install --no-audit --no-fund >/dev/null)
    fi
  done
}

start_postgres() {
  local version
  version=$(ls /usr/lib/postgresql | sort -n | tail -1)
  pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main >/dev/null
  pg_ctlcluster "$version" main start 2>/dev/null || true
  for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 && break; sleep 0.5; done
  su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='parse'\"" | grep -q 1 ||
    su postgres -c "psql -q -c \"CREATE USER parse WITH PASSWORD 'parsepw';\""
  # A fresh database each start, so every run begins from the same empty backend.
  su postgres -c "psql -q -c 'DROP DATABASE IF EXISTS parsedb;' -c 'CREATE DATABASE parsedb OWNER parse;'"
}

start_servers() {
  for dir in "$here"/*/; do
    local name main
    name=$(basename "$dir")
    main=""
    [ -f "$dir/index.js" ] && main="$dir/index.js"
    [ -f "$dir/server.js" ] && main="$dir/server.js"
    [ -n "$main" ] || continue
    (cd "$dir" && exec node "$main" >"$run/$name.log" 2>&1 </dev/null) &
    echo $! >"$run/$name.pid"
  done
  for _ in $(seq 120); do
    if curl -sf -o /dev/null http://127.0.0.1:1337/parse/health; then
      # The answer must come from the server started here, not from one left running elsewhere.
      kill -0 "$(cat "$run/parse-server.pid")" 2>/dev/null && return 0
      break
    fi
    sleep 0.5
  done
  echo "parse-server did not start:"; cat "$run/parse-server.log"; return 1
}

stop_servers() {
  for pidfile in "$run"/*.pid; do
    [ -f "$pidfile" ] || continue
    kill "$(cat "$pidfile")" 2>/dev/null || true
    rm -f "$pidfile"
  done
}

case "${1:-}" in
  start) install_missing; stop_servers; start_postgres; start_servers ;;
  stop) stop_servers ;;
  *) echo "usage: $0 start|stop"; exit 2 ;;
esac
