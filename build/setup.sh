#!/bin/sh
# One-time machine setup: Debian's aapt (v1), the API-29 framework-res.apk it links against, and
# ffmpeg (the cloud remuxer runs it as libffmpeg.so).
set -e
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || [ ! -x /usr/bin/ffmpeg ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res ffmpeg
fi
