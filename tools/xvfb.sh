#!/bin/bash
# Installs what the phone window needs without a screen (Xvfb, a font with Chinese glyphs,
# xdotool for keys, imagemagick for screenshots) and starts a virtual display :99.
# Then: DISPLAY=:99 mvn -q compile exec:exec
set -e
command -v Xvfb >/dev/null && command -v xdotool >/dev/null && command -v import >/dev/null && fc-list | grep -qi wenquanyi ||
	apt-get install -y xvfb xdotool imagemagick fonts-wqy-microhei
pgrep -f "Xvfb :99" >/dev/null || (Xvfb :99 -screen 0 640x600x24 >/dev/null 2>&1 &)
sleep 1
