#!/usr/bin/env python3
"""Writes every file the game reads into src/main/resources, in the formats GameCanvas,
Sprite, TileLayer and Actor read. Art and sounds are placeholders: one flat colour a frame or
tile, and a few notes a sound. Run from the project's root: python3 tools/makedata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def put(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- strings (/st) and their glyph codes (/s) ----
S = [" "] * 103
S[0] = ("^^^TS^Spy action for three^Version 1.0.0^^Placeholder art^and sounds^"
        "$^^^Keys^Arrows or 4 and 6: walk^Up or 2: jump^Fire or 5: attack^Down or 8: item^Left soft key: pause")
S[1] = "TS"
S[3] = ("How to play^^Arrows or 4 and 6: walk^Up or 2: jump^Fire or 5: attack^Down or 8: use the item^"
        "Left soft key: pause^^Beat the enemies, take^the items and reach^the door at the end.")
S[4] = "Stage"
S[5], S[6] = "On", "Off"
S[7], S[8] = "No", "Yes"
S[9], S[10] = "Back", "Select"
S[13], S[14] = "Skip", "Next"
S[17:23] = ["Resume", "Sound", "Help", "Restart", "Main menu", "Exit"]
S[25] = "Enable sound?"
S[26] = "Start a new game?^Saved progress^will be lost."
S[27] = "Exit the game?"
S[28] = "Restart the stage?"
S[29] = "Back to the main menu?"
S[30:34] = ["Ada", "Bea", "Cleo", "Choose your spy"]
# Dialog lines. The first two letters pick the portrait: CH the chief, SH the shadow, NE the
# chosen spy.
S[34] = "Chief: Welcome to the museum, agent. The vault lies behind the gate at the far end."
S[35] = "Need a plan. Who holds the gate?"
S[36] = "Chief: Its guard. Beat him and the gate opens."
S[37] = "Shadow: You will never find the map."
S[38] = "Never say never."
S[39] = "Shadow: Then come and take it!"
S[40] = "Chief: The fortress lies beyond the ice."
S[41] = "Next stop, the fortress."
S[83:89] = ["The Museum", "The Library", "The Desert", "The Pass", "The Glacier", "The Fortress"]
S[92], S[93], S[94] = "Stage", "clear!", "UH  OH"
S[95:103] = ["New game", "Stage select", "Sound: ", "Help", "About", "Exit", "On", "Off"]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def glyphs(s):
    # Digits are their value, letters 10-35, '.' 49 and anything else a blank (-2).
    out = []
    for c in s.upper():
        out.append(int(c) if c.isdigit() else ord(c) - 55 if "A" <= c <= "Z" else 49 if c == "." else -2)
    return out


def text_codes():
    # Run 0 holds "V" and the slots loadTextCodes fills with the MIDlet version before the -3 marker.
    runs = [[31, -2, 0, 49, 0, 49, 0, -3]] + [glyphs(s) for s in S[1:]]
    ends, codes = [], []
    for r in runs:
        codes += r
        ends.append(len(codes))
    return struct.pack(">HBB", 0, 0, len(runs)) + b"".join(struct.pack(">h", e) for e in ends) + bytes(c & 255 for c in codes)


# ---- sprites: palettes, then frames as (width, height, x offset, y offset, colour index) ----
def sprite(palettes, frames):
    out = bytearray([len(palettes), len(palettes[0])])
    for p in palettes:
        for c in p:
            out += bytes(c)
    out.append(len(frames))
    for w, h, ox, oy, colour in frames:
        out += struct.pack(">BBbb", w, h, ox, oy) + bytes([colour]) * (w * h)
    return bytes(out)


T = (0, 0, 0)
SPY_FRAMES = [(16, 40, -8, -40, 1), (18, 38, -9, -38, 1), (18, 32, -9, -36, 3), (28, 36, -8, -38, 1), (30, 28, -8, -34, 3),
              (16, 38, -8, -38, 2), (40, 12, -20, -12, 2), (16, 30, -8, -44, 1), (20, 44, -10, -44, 3)]
COMBO = [  # (w, h, ox, oy): the frames of the HUD and the small things of the stages
    (240, 40, -120, -37), (60, 22, -10, -13), (52, 42, -6, -44), (52, 42, -6, -44), (52, 42, -6, -44),
    (52, 42, -6, -44), (52, 42, -6, -44), (52, 42, -6, -44), (30, 30, 0, -35), (30, 30, 0, -35), (30, 30, 0, -35),
    (30, 30, 0, -35), (30, 30, 0, -35), (30, 30, 0, -35), (30, 30, 0, -35), (30, 30, 0, -35), (30, 30, 0, -35),
    (30, 30, 0, -35), (30, 30, 0, -35), (30, 30, 0, -35), (12, 12, -6, -6), (230, 72, -115, -53), (16, 40, -8, -40),
    (40, 40, 0, -40), (40, 40, 0, -40), (40, 40, 0, -40), (40, 40, 0, -40), (40, 40, 0, -40), (18, 18, -9, -27),
    (18, 18, -9, -27), (18, 18, -9, -27), (12, 12, -6, -12), (14, 14, -7, -14), (14, 14, -7, -14), (14, 14, -7, -14),
    (14, 14, -7, -14), (24, 24, -12, -24), (24, 72, -12, -72), (24, 48, -12, -48), (6, 30, -3, -30), (44, 14, -22, -14),
    (12, 40, -6, -40)]
COMBO_COLOURS = [T, (30, 40, 110), (10, 10, 10), (200, 40, 40), (40, 70, 200), (40, 160, 60), (255, 120, 120),
                 (120, 160, 255), (120, 230, 140), (230, 170, 150), (170, 120, 100), (255, 220, 60), (250, 60, 60),
                 (235, 235, 210), (90, 60, 40), (120, 120, 120), (150, 60, 170), (255, 180, 0), (0, 200, 220),
                 (200, 200, 255), (110, 70, 30), (60, 30, 10), (240, 240, 240), (255, 80, 200)]
# The colour of each COMBO frame, by index into COMBO_COLOURS.
COMBO_INDEX = [1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 12, 12, 12, 10, 10, 10, 11, 11, 11, 12, 13, 14, 15, 16, 3, 4, 5, 17,
               18, 19, 11, 17, 18, 19, 23, 22, 20, 21, 12, 15, 22]
ENEMY = [[T, (190, 180, 140), (120, 110, 80)], [T, (40, 40, 50), (90, 90, 110)], [T, (60, 20, 60), (130, 60, 130)]]


# ---- animation sets: sprite layer, frames of parts (sprite frame, x, y), animations ----
def aset(layer, frames, anims):
    fb = b"".join(bytes([len(parts)]) + b"".join(struct.pack(">Bbb", *p) for p in parts) for parts in frames)
    out = struct.pack(">BBH", layer, len(frames), len(fb)) + fb + bytes([len(anims)])
    for loop, steps in anims:
        out += bytes([loop, len(steps)]) + b"".join(bytes(s) for s in steps)
    return out


def once(frame, time=1):
    return (0, [(frame, time)])


def anim_sets():
    sets = {}
    spy = [once(0, 20)] * 65
    spy[0], spy[1], spy[3] = (1, [(0, 10)]), (1, [(1, 4), (0, 4)]), (1, [(2, 4)])
    spy[4], spy[5], spy[6], spy[8] = once(3, 6), once(4, 6), once(5, 8), once(8, 10)
    spy[11], spy[19], spy[64] = (1, [(6, 10)]), (1, [(7, 6)]), (1, [(8, 6), (0, 6)])
    sets[0] = aset(0, [[(i, 0, 0)] for i in range(9)], spy)
    # The hair sits on the head of each spy frame.
    sets[1] = aset(1, [[(0, 0, oy)] for w, h, ox, oy, c in SPY_FRAMES], [once(0)])
    sets[2] = aset(3, [[(0, 0, 0)]], [once(0)])
    sets[3] = aset(2, [[(41, -22, 0), (41, 22, 0)]], [(1, [(0, 2)])])
    for kind, layer in ((4, 5), (5, 6), (6, 4)):
        sets[kind] = aset(layer, [[(0, 0, 0)], [(1, 0, 0)]], [(1, [(0, 8)]), (1, [(0, 5), (1, 5)])])
    sets[7] = aset(2, [[(36, 0, 0)]], [once(0, 6)])
    sets[8] = aset(2, [[(37, 0, 0)]], [once(0)])
    item = [once(0)] * 24
    item[9], item[11], item[15], item[23] = once(1), once(2), once(3), once(4)
    sets[9] = aset(2, [[(31, 0, 0)], [(32, 0, 0)], [(33, 0, 0)], [(34, 0, 0)], [(35, 0, 0)]], item)
    sets[14] = aset(2, [[(40, 0, 0)]], [once(0)] * 9)
    held = [once(0)] * 11
    held[10], held[8], held[6] = once(0), once(1), once(2)
    sets[17] = aset(2, [[(28, 0, 0)], [(29, 0, 0)], [(30, 0, 0)]], held)
    # hud: frame i is COMBO frame i.
    hud = [once(23)] * 46
    hud[0], hud[37], hud[39], hud[40], hud[41] = once(0), once(20), once(21), (1, [(22, 8)]), once(1)
    for k in range(3):
        hud[4 + k] = once(2 + k)
        hud[7 + k] = (1, [(5 + k, 4), (2 + k, 4)])
        hud[10 + k], hud[19 + k], hud[31 + k] = once(8 + k, 20), once(11 + k, 6), once(11 + k, 8)
        hud[28 + k], hud[34 + k], hud[25 + k] = once(14 + k, 8), once(17 + k, 20), once(25 + k)
    hud[13], hud[14] = once(23), once(24)
    sets[22] = aset(2, [[(i, 0, 0)] for i in range(len(COMBO))], hud)
    sets[27] = aset(2, [[(38, 0, 0)]], [once(0)])
    sets[29] = aset(2, [[(39, 0, 0)]], [once(0)])
    out = struct.pack(">H", 30)
    for kind in range(30):
        # The rest have no look: zones, the HUD's right part and sets no stage uses.
        data = sets.get(kind) or aset(6 if kind == 16 else 2, [[]], [once(0)])
        out += struct.pack(">H", len(data)) + data
    return out


# ---- stages: maps (/pN.bin), entries (/c 0-5) and cutscenes (/c 6) ----
H = 14
EMPTY, SOLID, HAZARD, LEDGE = 255, 1, 2, 3
GROUND = 12 * 24 - 1  # the feet of an actor standing on the ground


def stage_map(width, pits=(), ledges=(), walls=()):
    col = [[EMPTY] * width for _ in range(H)]
    for x in range(width):
        col[12][x] = col[13][x] = SOLID
    for a, b in pits:
        for x in range(a, b + 1):
            col[12][x], col[13][x] = EMPTY, HAZARD
    for row, a, b in ledges:
        for x in range(a, b + 1):
            col[row][x] = LEDGE
    for x, rows in walls:
        for r in range(12 - rows, 12):
            col[r][x] = SOLID
    back = bytes(0 if r < 12 else 1 for r in range(H) for x in range(width))
    # The front layer shows the collision tiles: solid, hazard and ledge tiles of the f sheet.
    front = bytes({SOLID: 0, HAZARD: 2, LEDGE: 1}.get(col[r][x], EMPTY) for r in range(H) for x in range(width))
    coll = bytes(col[r][x] for r in range(H) for x in range(width))
    out = b"\0"
    for layer in (back, front, coll):
        out += struct.pack(">HHBB", width, H, 0, 0) + layer
    return out


def entry(kind, col, variant=0, flags=8, line=0, count=0, ref=-1, lives=1, trigger=0, y=GROUND):
    x = col * 24 + 12
    return struct.pack(">HbbBBBbbbhhhhhh", 20, kind, variant, flags, line, count, ref, lives, trigger,
                       x - 40, y - 80, x + 40, y + 40, x, y)


def cam(frames, col=-1, row=3):
    return (0, frames, col, row, 0)


def act(frames, slot, anim=0, left=0):
    return (1, frames, slot, anim, left)


def script(groups):
    # Each group starts with byte 1 set to 0 and its other commands join it with -1.
    out = b""
    for group in groups:
        for i, (kind, frames, a, b, c) in enumerate(group):
            out += struct.pack(">bbbbbbbb", kind, 0 if i == 0 else -1, frames, a, b, c, 0, 0)
    return out


PLAYER = entry(0, 2, flags=13, lives=4)
STAGES = [
    (stage_map(80, pits=[(40, 42)], ledges=[(10, 44, 48)]), [
        PLAYER, entry(9, 8, count=5), entry(29, 12), entry(9, 16, variant=9, count=2), entry(22, 22, flags=12, line=34, count=36),
        entry(6, 28, lives=2), entry(6, 36, lives=2), entry(9, 46, count=20, y=10 * 24 - 1), entry(29, 52, line=1),
        entry(6, 58, lives=3), entry(8, 64, ref=9), entry(27, 76)]),
    (stage_map(70, pits=[(34, 35)], walls=[(8, 2)]), [
        PLAYER, entry(29, 10), entry(6, 14, lives=2), entry(29, 26, line=2), entry(0, 30, variant=1, flags=14, lives=4),
        entry(6, 44, lives=2), entry(9, 50, variant=11, count=2), entry(6, 56, lives=2), entry(27, 66),
        entry(29, 22)]),
    (stage_map(70, ledges=[(10, 30, 34)], pits=[(40, 41)]), [
        PLAYER, entry(9, 10, variant=23, count=2), entry(29, 20, line=3), entry(22, 26, flags=12, line=37, count=39),
        entry(6, 32, lives=2), entry(9, 32, count=20, y=10 * 24 - 1), entry(6, 48, lives=3), entry(27, 66)]),
    (stage_map(110), [
        PLAYER, entry(29, 6, line=4, trigger=19, ref=2), entry(14, 8, flags=12), entry(26, 12, variant=1, flags=12),
        entry(4, 40, lives=1), entry(4, 60, lives=1), entry(4, 80, lives=1), entry(26, 98, flags=12), entry(27, 106)]),
    (stage_map(80, ledges=[(10, 20, 24), (8, 26, 28)], walls=[(50, 2)]), [
        PLAYER, entry(26, 5, variant=4, flags=12), entry(9, 12, variant=15, count=2), entry(4, 18, lives=2),
        entry(22, 30, flags=12, line=40, count=41), entry(4, 40, lives=2), entry(26, 44, flags=12), entry(4, 58, lives=2),
        entry(27, 76)]),
    (stage_map(80, pits=[(20, 21)]), [
        PLAYER, entry(4, 14, lives=2), entry(26, 38, variant=2, flags=12), entry(4, 41, lives=2), entry(4, 42, lives=3),
        entry(26, 43, flags=12), entry(8, 44, ref=4), entry(9, 60, count=50), entry(27, 76)]),
]
# Cutscenes, played by the checkpoints whose line names them (1-based).
SCRIPTS = [
    [[cam(20, 88)], [cam(15)], [cam(20, 73)]],
    [[cam(15, 35)], [act(20, 4, 1, 1), act(20, 3, 0, 1)], [act(5, 4, 0, 1)]],
    [[cam(15, 31)], [act(1, 3, 0, 1)], [cam(15, 25)]],
    [[act(10, 2, 0, 0)], [cam(10)]],
]


def archive(entries):
    ends, total = [], 0
    for e in entries:
        total += len(e)
        ends.append(total)
    return struct.pack(">H", len(entries)) + b"".join(struct.pack(">I", e) for e in ends) + b"".join(entries)


def level(entries):
    return struct.pack(">H", len(entries)) + b"".join(entries)


def cutscenes():
    data = [script(s) for s in SCRIPTS]
    return struct.pack(">h", len(data)) + b"".join(struct.pack(">h", len(d)) + d for d in data)


# ---- sounds: 11 short MIDI tunes ----
def midi(notes):
    track = b""
    for n in notes:
        track += bytes([0, 0x90, n, 100, 0x81, 0x70, 0x80, n, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


# ---- images: flat colour blocks ----
def png(w, h, colours):
    # colours: one RGB a column block of equal width, so a sheet of tiles gets one colour a tile.
    cw = w // len(colours)
    row = b"".join(bytes(c) * cw for c in colours)
    raw = b"".join(b"\0" + row for _ in range(h))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def main():
    os.makedirs(OUT, exist_ok=True)
    put("st", b"".join(utf(s) for s in S))
    put("s", text_codes())
    put("spy", sprite([[T, (200, 40, 40), (100, 20, 20), (255, 150, 150)], [T, (40, 70, 200), (20, 35, 100), (150, 170, 255)],
                       [T, (40, 160, 60), (20, 80, 30), (150, 230, 160)]], SPY_FRAMES))
    put("hair", sprite([[T, (240, 200, 60)]], [(10, 8, -5, -4, 1)]))
    put("combo", sprite([COMBO_COLOURS], [f + (COMBO_INDEX[i],) for i, f in enumerate(COMBO)]))
    put("weapon", sprite([[T, (200, 200, 200)]], [(8, 8, -4, -8, 1)]))
    for name, pal in zip(("mummy", "ninja"), ENEMY):
        put(name, sprite([pal], [(20, 36, -10, -36, 1), (20, 34, -10, -34, 2)]))
    put("spider", sprite([ENEMY[2]], [(28, 20, -14, -20, 1), (28, 18, -14, -18, 2)]))
    put("font_s", sprite([[T, (255, 255, 255)], [T, (0, 0, 0)], [T, (128, 128, 128)], [T, (255, 220, 0)]], [(7, 10, 0, -5, 1)] * 10))
    put("font_b", sprite([[T, (255, 220, 0)], [T, (120, 0, 0)]], [(10, 12, -5, 0, 1)] * 39))
    put("a", anim_sets())
    for i, (tiles, entries) in enumerate(STAGES):
        put("p%d.bin" % i, tiles)
    put("c", archive([level(e) for t, e in STAGES] + [cutscenes()]))
    put("sound.bin", archive([midi([60 + i, 64 + i, 67 + i, 72 + i] * (1 if i < 5 or i == 10 else 8)) for i in range(11)]))
    images = {"chinamobile": (100, 50, (0, 120, 200)), "gameloft": (100, 50, (200, 30, 30)), "splash": (240, 240, (40, 40, 90)),
              "loading_1": (10, 10, (255, 255, 255)), "loading_2": (144, 9, (60, 40, 20))}
    for name in ("item", "interface", "shadow", "cover", "ring", "help", "sand", "shelf", "misc", "backactor", "tree", "snow", "door"):
        images[name] = (16, 16, (128, 128, 128))
    for name, (w, h, c) in images.items():
        put(name + ".png", png(w, h, [c]))
    kits = [((150, 200, 230), (120, 90, 60), (110, 80, 50), (230, 180, 100), (200, 30, 30)),
            ((200, 180, 120), (150, 110, 60), (140, 100, 50), (240, 210, 130), (220, 60, 0)),
            ((220, 235, 250), (90, 110, 140), (80, 100, 130), (180, 200, 230), (40, 40, 200))]
    for k, (sky, earth, ground, ledge, hazard) in enumerate(kits):
        put("tilekit%d_b.png" % (k + 1), png(48, 24, [sky, earth]))
        put("tilekit%d_f.png" % (k + 1), png(72, 24, [ground, ledge, hazard]))


if __name__ == "__main__":
    main()
