#!/usr/bin/env bash
# Stand-in for the service's web app server: answers at the entry point that src/test/res sets
# (http://localhost:18080/) with the small page in stubs/web, so that the app takes its online path.
exec python3 -m http.server 18080 --bind 127.0.0.1 --directory "$(dirname "$0")/web"
