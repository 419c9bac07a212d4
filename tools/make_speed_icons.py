#!/usr/bin/env python3
"""Writes the placeholder live-speed icons that SpeedService.getSpeedIconId looks up by name.

One small solid XML shape per name in <res dir>/drawable, coloured by band:
  val0a1 .. val0a9      below 1 KB/s            grey
  wkb0 .. wkb999        whole KB/s              green
  wmb0a9, wmb1 .. wmb10, wmb1a1 .. wmb9a9  MB/s  blue
  wmb10plus             above 10 MB/s           red
build-res.sh runs it before aapt: python3 tools/make_speed_icons.py target/generated-res
"""
import os
import sys

SHAPE = ('<?xml version="1.0" encoding="utf-8"?>\n'
         '<shape xmlns:android="http://schemas.android.com/apk/res/android">'
         '<solid android:color="{color}"/><size android:width="24dp" android:height="24dp"/></shape>\n')


def names():
    for d in range(1, 10):
        yield "val0a%d" % d, "#9E9E9E"
    for kb in range(0, 1000):
        yield "wkb%d" % kb, "#43A047"
    yield "wmb0a9", "#1E88E5"
    for mb in range(1, 11):
        yield "wmb%d" % mb, "#1E88E5"
    for mb in range(1, 10):
        for d in range(1, 10):
            yield "wmb%da%d" % (mb, d), "#1E88E5"
    yield "wmb10plus", "#E53935"


def main():
    RES = os.path.join(sys.argv[1], "drawable")
    os.makedirs(RES, exist_ok=True)
    count = 0
    for name, color in names():
        with open(os.path.join(RES, name + ".xml"), "w") as f:
            f.write(SHAPE.format(color=color))
        count += 1
    print("wrote %d speed icons to %s" % (count, os.path.normpath(RES)))


if __name__ == "__main__":
    main()
