#!/usr/bin/env python3
"""Writes the game's data packs into src/main/resources/ (layouts: the functions
below, and the README's Data section).

Files: 0 texts, 2 font, 3 sounds, 4 world tables, 5 logo, 6 menu sprites, 7 blank PNG,
8 level sprite sheets, 9 extra palettes, 10-12 tilesets, 13-19 levels 0-6.
Art is missing, so sprites are frame sizes only. The output is the same on every run.
Run from the repo root: python3 tools/makepacks.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
RAW, WAV, MIDI, SHORTS, INTS, INT_ROWS, BYTES = 10, 0, 1, 11, 12, 13, 14
NONE = (0xFFFF, 0, 0)
# The HUD sheet: digits 7..16, and the health bar (26 full, 25 lost) placed on the top bar at 23,6.
HUD = dict([(i, (4, 7)) for i in range(7, 17)] + [(25, (50, 10)), (26, (50, 10))])


def pack(entries):
    """Container: u16 count, count x {u8 type, s32 length}, then the entries' bytes."""
    table = b''.join(struct.pack('>Bi', t, len(d)) for t, d in entries)
    return struct.pack('>H', len(entries)) + table + b''.join(d for t, d in entries)


def shorts(v):
    return struct.pack('>H%dh' % len(v), len(v), *v)


def ints(v):
    return struct.pack('>H%di' % len(v), len(v), *v)


def int_rows(rows):
    return struct.pack('>H', len(rows)) + b''.join(ints(r) for r in rows)


def text_table(strings):
    data = [s.encode('utf-8') for s in strings]
    ends, total = [], 0
    for d in data:
        total += len(d)
        ends.append(total)
    return struct.pack('>%di' % (len(ends) + 1), len(ends), *ends) + b''.join(data)


def sprite(sizes, anims=(), fills=()):
    """sizes: (w, h) per frame; anims: list of [(frame, duration), ...]; fills: a placeholder
    (12-bit colour, left, top) for the first frames, for art that covers the screen or a tile."""
    out = bytes([len(sizes)]) + b''.join(bytes(s) for s in sizes) + bytes([len(anims)])
    for steps in anims:
        out += bytes([len(steps)]) + b''.join(bytes(s) for s in steps)
    if fills:
        out += bytes([len(fills)]) + b''.join(struct.pack('>Hhh', *f) for f in fills)
    return out


def sheet(frames, anims, size=(16, 16), sizes=None, fills=()):
    """A placeholder sheet; animation i shows frame i, then the next one."""
    frame_sizes = [(sizes or {}).get(i, size) for i in range(frames)]
    return sprite(frame_sizes, [[(i % frames, 10), ((i + 1) % frames, 10)] for i in range(anims)], fills)


def wav(sound_id):
    """A short 8-bit 8 kHz mono tone: sine for even ids, square for odd, falling volume."""
    freq = 220.0 * 2 ** (sound_id / 12.0)
    n = int(8000 * (0.08 + 0.05 * (sound_id % 4)))
    samples = bytearray()
    for i in range(n):
        wave = math.sin(2 * math.pi * freq * i / 8000)
        if sound_id % 2:
            wave = 1.0 if wave >= 0 else -1.0
        samples.append(128 + int(round(70 * (1 - i / n) * wave)))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + bytes(samples))


def midi(sound_id):
    """A one-note MIDI file: a rising pitch per id, a tenth to a quarter of a second long."""
    ticks = 20 + 8 * (sound_id % 4)
    track = bytes([0, 0x90, 48 + sound_id, 100, ticks, 0x80, 48 + sound_id, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def blank_png(w=16, h=16):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(4 * w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


UI = {
    29: 'Sound', 34: 'Yes', 35: 'No', 36: 'Loading', 38: 'Press 5', 39: 'Quit the game?',
    42: 'Start a new game? Your progress will be lost.', 45: 'Select level',
    53: 'Game mode', 54: 'Story', 55: 'Challenge', 56: 'Relaxed', 67: 'Quit to menu', 69: 'New game',
    75: 'Options', 76: 'Help',
    77: 'Move with the arrow keys or 2 4 6 8. Collect the gems, keep off the red floor and reach the exit. '
        'Press 5 to talk, to read and to use a checkpoint. The left softkey opens the menu.',
    78: 'About', 79: 'A small adventure in seven levels. Version 1.0', 80: 'Exit', 93: 'Reset progress',
    96: 'Reset all progress?', 97: 'Progress reset.', 98: 'Code one accepted.', 99: 'Code two accepted.',
    102: 'Continue', 103: 'Resume', 104: 'Restart', 229: 'Press', 230: 'to look around', 231: '5 to go on',
    232: 'to use the item', 286: 'Press 5 to try again', 297: 'Extra', 299: 'Play', 300: 'Time',
    301: 'Gems', 302: 'Hits', 303: 'Score', 304: 'Green Valley', 305: 'Stone Coast',
    306: 'You crossed the land and reached the summit. Thank you for playing!', 308: 'Level complete!',
    309: 'Level failed', 310: 'Hit', 311: 'Challenge mode complete!', 313: 'All levels complete!',
}
LEVEL_NAMES = ['Meadow', 'Old Well', 'Cellar', 'Rooftops', 'Harbour', 'Lighthouse', 'Summit']
TIPS = [
    'Collect every gem on your way to the exit.', 'Each gem adds ten points to your score.',
    'The red floor hurts: walk around it.', 'After a hit you are safe for a moment.',
    'Three hits and the level is lost.', 'Stand on a checkpoint and press 5 to save your place.',
    'If you fail, you start again from the last checkpoint you used.',
    'Walk up to a figure and press 5 to talk.', 'Press 5 to read on when a message is shown.',
    'The right softkey closes a message box.', 'Walls block your way, so look for the gap.',
    'Some danger is unseen: keep clear of everything red.', 'The exit is on the far side of the level.',
    'Move with the arrow keys or 2, 4, 6 and 8.', 'The left softkey opens the menu.',
    'The view scrolls along as you walk.', 'Finish a level to unlock the next one.',
    'A quick finish gives a better rank.', 'Fewer hits give a better rank.',
    'Any unlocked level can be played again from Select level.',
]
BRIEFINGS = [
    'Find the gap in the fence and reach the exit.', 'Keep clear of the red floor by the well.',
    'The passages twist: follow them to the far corner.', 'Walk around the chimneys to the exit.',
    'Cross the quay through the gap in the wall.', 'Wind around the tower to the door.',
    'One last climb to the top.',
]
UI.update((46 + i, s) for i, s in enumerate(LEVEL_NAMES))
UI.update((207 + i, s) for i, s in enumerate(TIPS))
UI.update((234 + i, s) for i, s in enumerate(BRIEFINGS))

# Per level: texts 0-1 (text panel) and 2 (dialog box) of its scripted actor, then the map.
# '#' wall, '.' floor, '~' red floor, Z red floor under a 28x13 hazard zone that also covers the
# tile to its right, H hero, G gem, C checkpoint, S scripted actor, E exit. Rows 14-15 stay wall
# because the camera never scrolls them into view.
LEVELS = [
    (['Hello, traveller!', 'The exit lies past the fence.', 'Mind the red floor by the fence.'], [
        '################', '#H.............#', '#..G.........G.#', '#......#.......#',
        '#......#...G...#', '#..C...#.G.....#', '#...G..#.......#', '#......#...S...#',
        '#..~Z~~#....G..#', '#......#.......#', '#.G....#...G...#', '#..............#',
        '#.............E#', '#..............#', '################', '################']),
    (['This well is very old.', 'Nobody draws water here now.', 'Do not step on the red stones.'], [
        '################', '#H....#........#', '#.G...#..G...G.#', '#.....#........#',
        '#..G..#..####..#', '#.............S#', '#.....####...G.#', '#.....#C.......#',
        '#.....#........#', '#~Z~..#..G..G..#', '#.....####.....#', '#...G..........#',
        '#.............E#', '#..............#', '################', '################']),
    (['It is dark down here.', 'The way out is in the far corner.', 'Take the gems with you!'], [
        '################', '#H.#...........#', '#..#..G....#...#', '#..#.......#...#',
        '#..#####.G.#.S.#', '#......#...#...#', '#.G....#...#.G.#', '#......#.......#',
        '#..CG..#~Z~~...#', '#......#.......#', '####...#####...#', '#............G.#',
        '#...G...G.....E#', '#..............#', '################', '################']),
    (['What a view from up here!', 'Walk around the chimneys.', 'The roof is hot where it is red.'], [
        '################', '#H......#......#', '#.......#..G...#', '#..###..#......#',
        '#..#....#..S...#', '#..#.G.........#', '#..#......######', '#..#...........#',
        '#..#######.....#', '#.........~Z~..#', '#..C...........#', '#.....#####....#',
        '#.....#...G...E#', '#..............#', '################', '################']),
    (['Welcome to the harbour.', 'The ships left this morning.', 'Keep away from the red quay.'], [
        '################', '#H.....#.......#', '#......#...G...#', '#..G...#.......#',
        '#......#####...#', '#............G.#', '#..C...........#', '######...#######',
        '#....G...#.....#', '#..~Z~...#..S..#', '#......G.#.....#', '#...G....#.....#',
        '#..G.....G.....#', '#.............E#', '################', '################']),
    (['I keep the light burning.', 'The door is past the tower.', 'Watch the red floor!'], [
        '################', '#H.......#.....#', '#.###....#..G..#', '#.#.G....#.....#',
        '#.#......#..S..#', '#.#...####.....#', '#.#............#', '#.#..C.........#',
        '#.#######..~Z~.#', '#..............#', '#..G.....####..#', '#........#.....#',
        '#........#...E.#', '#..............#', '################', '################']),
    (['You made it to the summit.', 'One more step to the top.', 'Well done, traveller!'], [
        '################', '#H#............#', '#.#..G...#.....#', '#.#......#..G..#',
        '#.#..#####.....#', '#.#..#.........#', '#....#.GC...S..#', '#....#.........#',
        '#.####....######', '#.....G....G...#', '#..G.........G.#', '######.....#...#',
        '#...~Z~....#..E#', '#.G........#...#', '################', '################']),
]
SCRIPT_ID = 1
TILE = 15


def tile_maps(maps):
    """Entries 3 and 4: u8 count, per map u16 cols, u16 rows, one byte per tile."""
    out = bytes([len(maps)])
    for m in maps:
        out += struct.pack('>HH', len(m[0]), len(m)) + bytes(v for row in m for v in row)
    return out


def level_pack(rows, map_index):
    assert len(rows) == 16 and all(len(r) == 16 for r in rows)
    found = {}
    for r, row in enumerate(rows):
        for c, ch in enumerate(row):
            found.setdefault(ch, []).append((c * TILE + TILE // 2, r * TILE + TILE - 1))
    (hx, hy), = found['H']
    (zx, zy), = found['Z']
    recs = [[0, hx, hy, 0, len(found['G'])]]
    recs += [[4, x, y, 0, 10] for x, y in found['G']]
    recs += [[8, x, y, 0, -1] for x, y in found['C']]
    recs += [[8, x, y, 1, SCRIPT_ID] for x, y in found['S']]
    recs += [[100, zx + 8, zy, 0, 28, 13]]  # bottom centre on the edge between Z and the next tile
    recs += [[11, x, y, 0] for x, y in found['E']]
    actors = b''
    for def_id, rec in enumerate(recs):
        vals = [rec[0], def_id] + rec[1:]
        actors += bytes([len(vals)]) + struct.pack('<%dh' % len(vals), *vals)
    # one script: a text panel with texts 0..1 (op 1, param code 11), then a dialog box with text 2
    script = struct.pack('<bHBH', 1, SCRIPT_ID, 2, 0)
    script += struct.pack('<BBHBBBBHH', 1, 0, 1, 1, 0, 1, 11, 0, 1)
    script += struct.pack('<BBHH', 2, 0, 2, 0)
    collision = bytes({'#': 1, '~': 2, 'Z': 2}.get(ch, 0xFF) for row in rows for ch in row)
    tiles = [[{'#': 1, '~': 2, 'Z': 2}.get(ch, 0) for ch in row] for row in rows]
    room = [[1 if r in (0, 14, 15) or c in (0, 15) else 0 for c in range(16)] for r in range(16)]
    maps = [room, tiles] if map_index == 1 else [tiles]
    flat = [[[0] * 16 for _ in range(16)] for _ in maps]
    return pack([(RAW, actors), (RAW, script), (RAW, collision), (RAW, tile_maps(maps)),
                 (RAW, tile_maps(flat))])


def build():
    files = {
        '0': pack([(RAW, text_table([UI.get(i, '') for i in range(314)]))]
                  + [(RAW, text_table(texts)) for texts, _ in LEVELS]),
        '2': pack([(SHORTS, shorts([0xFFF, 0xCCC, 0x888, 0xFF0])), (RAW, sprite([(6, 10)]))]),
        '3': pack([(MIDI, midi(i)) if i < 31 else (WAV, wav(i)) for i in range(34)]),
        '4': pack([(INT_ROWS, int_rows([[0]])), (INTS, ints([0])), (INT_ROWS, int_rows([[0]])),
                   (INT_ROWS, int_rows([{0: [12, 14, 20], 4: [10, 10, 10], 8: [14, 14, 10],
                                         11: [16, 20, 10]}.get(t, [8, 8, 10]) for t in range(12)])),
                   (INTS, ints([3, 2])), (INTS, ints([0])), (INTS, ints([0])),
                   (BYTES, struct.pack('>H34b', 34, *[0 if i < 6 else 1 if i < 16 else 2
                                                      for i in range(34)]))]),
        '5': pack([(RAW, sheet(3, 3, (100, 40)))]),
        '6': pack([(RAW, sheet(2, 2, (176, 208), fills=[(0x112, 0, 0)])),
                   (RAW, sheet(1, 1, (176, 178), fills=[(0x132, -88, -89)])), (RAW, sheet(1, 1)),
                   (RAW, sheet(7, 7, (12, 12), fills=[(0x4C4, -6, -6), (0xFF0, -6, -6)] + [NONE] * 3
                               + [(0x666, -6, -6), (0x888, -6, -6)])),
                   (RAW, sheet(13, 13, (16, 16), {0: (136, 22), 1: (136, 22), 6: (8, 6), 7: (8, 6),
                                                   10: (12, 6), 11: (6, 14), 12: (12, 6)},
                               [(0x113, -136, -11), (0x349, -136, -11)] + [NONE] * 8
                               + [(0xCCC, -6, -3), (0xFF0, 0, -7), (0xCCC, -6, -3)])),
                   (RAW, sheet(1, 1, (100, 40))), (RAW, sheet(3, 3, (14, 14))), (RAW, sprite([(32, 32)] * 3, [[(0, 10)], [(1, 10)], [(2, 10)]],
                                     [(0xFC2, -16, -16), (0xCCD, -16, -16), (0xC73, -16, -16)]))]),
        '7': pack([(RAW, blank_png())]),
        '8': pack([(RAW, sheet(72 if i == 4 else 48, 72 if i == 4 else 48, (16, 16), HUD if i == 8 else None,
                               [NONE] * 25 + [(0x600, -65, -105), (0x2C2, -65, -105)] if i == 8 else ()))
                   for i in range(12)]),
        '9': pack([(SHORTS, shorts(p)) for p in ([0xFFF, 0xF00, 0x800, 0x000], [0xFFF, 0x0F0, 0x080, 0x000],
                                                  [0xFFF, 0x00F, 0x008, 0x000], [0xFFF, 0xFF0, 0x880, 0x000])]),
    }
    for name, floor in (('10', 0x231), ('11', 0x223), ('12', 0x322)):
        files[name] = pack([(RAW, sprite([(TILE, TILE)] * 4, (), [(c, -7, -7) for c in (floor, 0x667, 0xA11, floor)]))])
    for level, (_, rows) in enumerate(LEVELS):
        files[str(13 + level)] = level_pack(rows, 1 if level == 3 else 0)
    return files


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(build().items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
