#!/usr/bin/env python3
"""Writes the placeholder icons: one plain solid shape per drawable, 48x48 (xhdpi)."""
import struct
import zlib

N = 48
BLACK = (0, 0, 0)
COLORS = {"blue": (21, 101, 192), "grey": (120, 120, 120), "green": (46, 160, 67),
          "amber": (255, 160, 0), "orange": (245, 110, 20), "red": (211, 47, 47)}


def tri_right(x, y, x0=14, x1=36):
    return x0 <= x <= x1 and abs(y - 24) <= (x1 - x) * 12 / (x1 - x0)


def tri_left(x, y, x0=12, x1=34):
    return x0 <= x <= x1 and abs(y - 24) <= (x - x0) * 12 / (x1 - x0)


def bar(x, y, x0, x1, y0=12, y1=36):
    return x0 <= x <= x1 and y0 <= y <= y1


def ring(x, y, r0, r1):
    d = ((x - 23.5) ** 2 + (y - 23.5) ** 2) ** 0.5
    return r0 <= d <= r1


def square_ring(x, y):
    return 10 <= x <= 37 and 14 <= y <= 33 and not (14 <= x <= 33 and 18 <= y <= 29)


SHAPES = {
    "ic_play_arrow_black_24dp": (BLACK, tri_right),
    "ic_pause_black_24dp": (BLACK, lambda x, y: bar(x, y, 14, 20) or bar(x, y, 28, 34)),
    "ic_skip_next_black_24dp": (BLACK, lambda x, y: tri_right(x, y, 12, 30) or bar(x, y, 32, 36)),
    "ic_skip_previous_black_24dp": (BLACK, lambda x, y: tri_left(x, y, 18, 36) or bar(x, y, 12, 16)),
    "ic_shuffle_black_24dp": (BLACK, lambda x, y: 10 <= x <= 37 and (abs(x - y) <= 2 or abs(x + y - 47) <= 2)),
    "ic_repeat_black_24dp": (BLACK, square_ring),
    "ic_repeat_one_black_24dp": (BLACK, lambda x, y: square_ring(x, y) or bar(x, y, 22, 25, 19, 28)),
    "ic_share_black_24dp": (BLACK, lambda x, y: ring(x, y, 0, 6) or ring(x, y, 12, 15)),
    "ic_refresh_black_24dp": (BLACK, lambda x, y: ring(x, y, 9, 13)),
    "ic_row_current": (COLORS["blue"], lambda x, y: ring(x, y, 0, 10)),
    "ic_row_preparing": (COLORS["grey"], lambda x, y: ring(x, y, 6, 10)),
    "ic_row_playing": (COLORS["green"], tri_right),
    "ic_row_paused": (COLORS["amber"], lambda x, y: bar(x, y, 14, 20) or bar(x, y, 28, 34)),
    "ic_cache_downloaded": (COLORS["green"], lambda x, y: bar(x, y, 12, 35, 12, 35)),
    "ic_cache_downloading": (COLORS["orange"], lambda x, y: bar(x, y, 12, 35, 24, 35)),
    "ic_cache_error": (COLORS["red"], lambda x, y: bar(x, y, 12, 35, 12, 35) and abs(x - y) > 3),
}


def png(color, shape):
    rows = b"".join(b"\0" + b"".join(bytes(color + (255,)) if shape(x, y) else b"\0\0\0\0" for x in range(N))
                    for y in range(N))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", N, N, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


for name, (color, shape) in SHAPES.items():
    with open("src/main/res/drawable-xhdpi/%s.png" % name, "wb") as f:
        f.write(png(color, shape))
