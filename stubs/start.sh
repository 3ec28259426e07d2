#!/bin/sh
# The start: builds the mod, starts the backend and translation stand-ins on this machine, points the
# mod's config at the backend and runs the console host (mcbhost.HostMain) with the mod loaded.
# Ports: MCB_BACKEND_PORT (8765), MCB_TRANSLATE_PORT (8766); game dir: MCB_RUN (run). Host options pass through.
set -e
cd "$(dirname "$0")/.."
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
RUN=${MCB_RUN:-run}
BACKEND_PORT=${MCB_BACKEND_PORT:-8765}
TRANSLATE_PORT=${MCB_TRANSLATE_PORT:-8766}
mkdir -p "$RUN/config" "$RUN/logs"
java -cp "$CP" mcbbackend.BackendServer "$BACKEND_PORT" stubs/backend.json > "$RUN/logs/backend.out" 2>&1 &
BACKEND=$!
java -cp "$CP" mcbtranslate.TranslateServer "$TRANSLATE_PORT" > "$RUN/logs/translate.out" 2>&1 &
TRANSLATE=$!
trap 'kill $BACKEND $TRANSLATE 2>/dev/null' EXIT
for i in $(seq 100); do
    [ -s "$RUN/logs/backend.out" ] && [ -s "$RUN/logs/translate.out" ] && break
    sleep 0.1
done
[ -f "$RUN/config/mcbtools.json" ] || printf '{"apiUrl": "http://127.0.0.1:%s/api"}\n' "$BACKEND_PORT" > "$RUN/config/mcbtools.json"
# Toasts from the PowerShell stand-in go to this terminal, or to a log file without one.
if [ -z "$MCB_TOAST_LOG" ]; then
    if [ -t 0 ]; then MCB_TOAST_LOG=$(tty); else MCB_TOAST_LOG="$RUN/logs/toasts.log"; fi
fi
export MCB_TOAST_LOG
PATH="$PWD/stubs/bin:$PATH" java -Dmcbhost.gamedir="$RUN" -Dmcbtools.translateUrl="http://127.0.0.1:$TRANSLATE_PORT" \
    -cp "$CP" mcbhost.HostMain --gamedir "$RUN" --server localhost:25565 "$@"
