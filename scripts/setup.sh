#!/usr/bin/env bash
# Installs what the build and the app need on this machine when missing: Debian's aapt and the
# framework resources it links against, unzip, and ping, which the app runs as /system/bin/ping
# (LatencyProbe): that path is linked to the machine's ping.
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v ping >/dev/null || need+=(iputils-ping)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
if [ ! -x /system/bin/ping ]; then
  mkdir -p /system/bin
  ln -sf "$(command -v ping)" /system/bin/ping
fi
