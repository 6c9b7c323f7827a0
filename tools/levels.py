#!/usr/bin/env python3
"""Writes src/main/resources/Levels.bin and opponents.bin, the 51 dreams as Level.initLevel
and Level.loadOpponentData read them. Each world plays the 17 layouts below with its own
tileset (1-3), trap (tileData 6-8), music or magic tile and opponents.

Map: . floor  # wall  ~ slide  x the world's trap  T t teleport pair  W w walk (first, last)
K switch  G gate  M music (magic in world 2)  _ hole  % crumbling floor  ! blinking trap
[ ] ' , conveyor left, right, up, down.  Entities: S start  D door  y Yummy  o obstacle
u l r d push block (up, left, right, down)  = | platform over a hole (left-right, up-down)
* up-down platform over the trap  e f h opponents, paths below in the order they stand."""
import os, struct

LAYOUTS = [
    (["S.....y", ".......", "...y...", ".......", "y.....D"], []),
    (["S.o...y", "..o.o..", "..o.o..", "y...o..", "....o.D"], []),
    (["S.....y", "_____..", "y......", "..____.", "...y..D"], []),
    (["D.%%%.y", "______.", "S.%%%.y"], []),
    (["S.~~~~.y", "######.#", "y.~~~~..", "##.....D"], []),
    (["S.y.#.y", "....#..", ".T..#.t", "....#.D"], []),
    (["S..#..y", ".K.G...", "...#...", "y..#..D"], []),
    (["y...#....", ".u..r..y.", "#S#.#....", "###.#....", "######d##",
      ".D..l....", "....#..y.", "....#....", "....#...."], []),
    (["S.y!..y", "#####.#", "D..!..."], []),
    (["S]]]]]]].", "########,", "...y.D##,", "'#######,", "'#######,", "'#######,", ".[[[[[[[y"], []),
    (["S..y...", ".......", "xxx*xxx", "xxxxxxx", ".......", "y.....D"], []),
    (["S.___.y.", "..___...", "y.=__..D", "..___..."], []),
    (["S.y.__..", "....__.y", ".W..__w.", "y...__..", "....__.D"], []),
    (["S..M..y", ".......", "y.....D"], []),
    (["S.......y", ".........", "..e......", ".........", "....D....",
      ".........", ".........", ".........", "y.......y"], [(1, [(2, 2), (6, 2), (6, 6), (2, 6)])]),
    (["S...y....", ".........", "f........", ".........", "........h", ".........", "....D...y"],
     [(0, [(0, 2), (8, 2)]), (0, [(8, 4), (0, 4)])]),
    (["S.K............y"] + ["................"] * 6 + ["........y......."] + ["................"] * 3
     + ["..............##", "..............GD", "y.............##"], []),
]

# char: (tileset or None for the world's, tileData, tileFlag)
TILES = {'.': (None, 0, 0), '#': (None, 1, 1), '~': (None, 5, 2), 'T': (None, 50, 4), 't': (None, 51, 4),
         'W': (None, 20, 5), 'w': (None, 21, 5), 'K': (None, 101, 6), 'G': (None, 100, 7),
         '_': (0, 2, 2), '%': (0, 3, 4), '!': (0, 4, 3), '[': (0, 9, 0), ',': (0, 10, 6), ']': (0, 11, 0), "'": (0, 12, 6)}
ENTITIES = {'S': 0, 'D': 7, 'u': 8, 'l': 9, 'r': 10, 'd': 11, 'W': 4, '=': 5, '|': 6, '*': 6}


def pack(values):
    bits = max(1, max(values).bit_length())
    stream = ''.join(format(v, '0%db' % bits) for v in values)
    stream += '0' * (-len(stream) % 8)
    return bytes([bits]) + bytes(int(stream[i:i + 8], 2) for i in range(0, len(stream), 8))


def dream(world, rows, paths):
    width, height = len(rows[0]), len(rows)
    types, flags, data, entities = [], [], [], []
    yummy = obstacle = 0
    for r, row in enumerate(rows):
        for c, ch in enumerate(row):
            tileset, value, flag = TILES.get(ch, (None, 0, 0))
            if ch in '=|':
                tileset, value, flag = TILES['_']
            elif ch in 'x*':
                value, flag = 5 + world, 3
            elif ch == 'M':
                value, flag = 13 if world == 2 else 14, 8
            types.append(world if tileset is None else tileset)
            flags.append(flag)
            data.append(value)
            if ch in ENTITIES:
                entities.append(ENTITIES[ch])
            elif ch == 'y':
                entities.append(12 + yummy % 9)
                yummy += 1
            elif ch == 'o':
                entities.append(1 + obstacle % 3)
                obstacle += 1
            elif ch in 'efh':
                entities.append(18 + 3 * world + 'efh'.index(ch))
            else:
                continue
            entities[-1] = (c + r * width, entities[-1])
    counts = [sum(1 for _, t in entities if t >= 21), sum(1 for _, t in entities if 5 <= t <= 11 and t != 7),
              sum(1 for _, t in entities if 12 <= t <= 20), len(entities)]
    level = bytes([width, height]) + pack(types) + pack(flags) + pack(data) + bytes(width * height)
    level += bytes(counts) + b''.join(bytes(e) for e in entities)
    opponents = bytes([100, 0])
    for flag, cells in paths:
        opponents += bytes([0, flag]) + struct.pack('>h', len(cells))
        opponents += b''.join(struct.pack('>h', c + r * width) for c, r in cells)
    return level, struct.pack('>h', len(opponents)) + opponents


out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
levels, opponents = bytearray([4, 0]), bytearray()
for world in (1, 2, 3):
    for rows, paths in LAYOUTS:
        level, opponent = dream(world, rows, paths)
        levels += level
        opponents += opponent
open(os.path.join(out, 'Levels.bin'), 'wb').write(levels)
open(os.path.join(out, 'opponents.bin'), 'wb').write(opponents)
