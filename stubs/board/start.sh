#!/usr/bin/env bash
# STAND-IN board: starts a socat pseudo-terminal pair and runs BoardStandIn on its board side.
# The GUI side is $GUI_PORT (default /tmp/ttyGIMBAL). Options are passed on to BoardStandIn:
#   --old           an old board (version 2.2: 3 profiles, short parameter layout, realtime 'D')
#   --firmware N    report firmware N (default 2605, the GUI's own version)
#   --no-usb        the board does not report a USB connection (no reconnect after a reset)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
GUI_PORT="${GUI_PORT:-/tmp/ttyGIMBAL}"
BOARD_PORT="${GUI_PORT}_BOARD"
jar="$root/target/callalin.jar"
[ -f "$jar" ] || (cd "$root" && mvn -B -q package -DskipTests)
mkdir -p "$root/target/board"
javac -nowarn -cp "$jar" -d "$root/target/board" "$here/BoardStandIn.java"
socat pty,raw,echo=0,link="$GUI_PORT" pty,raw,echo=0,link="$BOARD_PORT" &
socat_pid=$!
trap 'kill $socat_pid 2>/dev/null' EXIT
for i in $(seq 50); do [ -e "$BOARD_PORT" ] && break; sleep 0.1; done
java -cp "$jar:$root/target/board" BoardStandIn "$BOARD_PORT" "$@"
