#!/usr/bin/env bash
# STAND-IN update server (always refuses: it checks a licence that can't be had here).
# Point the program at it in conf/bgc.properties: bgc_server_host=127.0.0.1, bgc_server_port=PORT.
exec java "$(dirname "$0")/UpdateServerStandIn.java" "${1:-8085}"
