#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric; extra arguments go to Maven
# (e.g. -Dtest=StartApp for the start). Installs the build's Debian packages where missing.
set -euo pipefail
cd "$(dirname "$0")"
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
command -v mvn >/dev/null || missing+=(maven)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q && apt-get install -y -q "${missing[@]}"
fi
exec mvn -B -ntp test "$@"
