#!/usr/bin/env python3
"""Writes the game tables under src/main/resources/Configs in the binary layout GameDataLoader reads
(java.io.DataInputStream: big-endian ints and shorts, readUTF strings), in their plainest working
form: 22 star systems, 100 stations, 176 items, 37 ships and their model parts, 16 agents and the
13 name lists.

Usage: python3 tools/configs.py [resource-dir]
"""
import os
import random
import struct
import sys


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def ints(*v):
    return struct.pack('>%di' % len(v), *v)


def int_list(v):
    return ints(len(v), *v)


# ---------------------------------------------------------------- systems and stations
# A 6 x 4 grid of systems (the last row holds 4); x, y and z (price) are star map units 0..100.
SYSTEM_NAMES = ['Arkon', 'Beleth', 'Corvin', 'Dalaran', 'Eridan', 'Fomalhaut', 'Garnet', 'Helion',
                'Ishtar', 'Jorvik', 'Kepler', 'Lumen', 'Mirach', 'Nadir', 'Orion', 'Solaris',
                'Pyxis', 'Quasar', 'Rigel', 'Sirius', 'Tarsis', 'Umbra']
START_SYSTEM = 15
# Stations of the start system, the home 55 first; a contract offered here goes to one of the first four
# (LootGenerator.buildReward). Below stage 16 the star map offers only the stations of the current system
# (StarMap.enter), so the story stations of stages 1-15 (AssetLoader.initStageCodes) join them; SpaceScene
# finds orbits for at most 7 stations here (station 10's sun orbit leaves the others 6 slots). A contract
# rerolls its target until it is another station of the system that LootGenerator does not exclude, so
# 57 and 58 are two; the intro's 56 (stage 0, flown at the home station) lies outside.
START_STATIONS = [55, 57, 58]
# Story stations: those of stages below 16 in the start system, the later ones in systems of the map.
STORY_PLACES = {10: 15, 48: 15, 91: 15, 98: 15, 30: 19, 29: 19, 27: 2, 22: 20}


def system_links():
    links = {i: set() for i in range(22)}
    for i in range(22):
        for j in (i + 1, i + 6):
            if j < 22 and (j == i + 6 or j % 6 != 0):
                links[i].add(j)
                links[j].add(i)
    # the start system reaches 19 as well as its grid neighbours
    links[15].add(19)
    links[19].add(15)
    return links


def station_systems():
    owner = {}
    for s in START_STATIONS:
        owner[s] = START_SYSTEM
    owner.update(STORY_PLACES)
    free = [s for s in range(100) if s not in owner]
    systems = [i for i in range(22) if i != START_SYSTEM]
    for n, s in enumerate(free):
        owner[s] = systems[n % len(systems)]
    return owner


def make_systems():
    links = system_links()
    owner = station_systems()
    # ores 154..163 are found in these systems (items.HCs weight); every system lies within 50 of one
    out = b''
    for i, name in enumerate(SYSTEM_NAMES):
        x = 8 + 17 * (i % 6)
        y = 10 + 26 * (i // 6)
        z = 20 + (i * 37) % 61
        members = sorted(s for s in owner if owner[s] == i)
        if i == START_SYSTEM:
            members = START_STATIONS + [s for s in members if s not in START_STATIONS]
        flagged = 1 if i in (START_SYSTEM, 14, 19) else 0
        category = 0 if i == START_SYSTEM else i % 4
        faction = (i // 3) % 4
        tier = i % 4
        sun = [(255, 230, 170), (255, 180, 120), (170, 200, 255), (255, 140, 140)][tier]
        out += utf(name)
        out += ints(category, flagged, faction, x, y, z, members[0], tier)
        out += int_list(list(sun))
        out += int_list(members)
        out += int_list(sorted(links[i]))
        out += int_list([])
    return out


SYLLABLES = ['ka', 'ro', 'ven', 'dis', 'tal', 'mor', 'ix', 'lan', 'sa', 'tor', 'bel', 'nu', 'qua', 'zer',
             'ha', 'lis', 'gor', 'pe', 'vos', 'tri']


def station_name(i):
    a = SYLLABLES[i % 20]
    b = SYLLABLES[(i * 7 + 3) % 20]
    return (a + b).capitalize() + ' ' + ['Prime', 'Outpost', 'Dock', 'Hub', 'Gate'][i // 20]


def make_stations():
    owner = station_systems()
    out = b''
    for i in range(100):
        out += utf(station_name(i)) + ints(i, owner[i], 1 + i % 5, i % 17)
    return out


# ---------------------------------------------------------------- items
# config: key/value pairs. Keys 0-8 hold the fixed fields ItemStack reads by position (type id,
# kind, function, tier, weight, cost, drop bonus %, min and max price; the unit price is their
# midpoint); the stat codes read through ItemStack.lookup follow:
#   9 damage, 10 weapon style, 11 reload ms, 12 shot lifetime ms, 13 shot speed, 14 weapon level,
#   15 rail level, 16 shield capacity, 17 shield regen, 18 boost recover ms, 19 boost speed %,
#   20 boost ms, 21/22 crate lock timeout ms / range, 23 steering bonus %, 27 radar lock ms,
#   28 asteroid class marks, 29 loot report, 30 mining skill %, 31 mining yield %, 33/34 cloak ms.
# Kinds: 0 primary guns, 1 secondary weapons, 2 rails, 3 equipment (fit the same slot type), 4 goods.
# Functions of equipment: 8 shield, 9 afterburner, 10 thrusters, 13 crate lock, 14 auto repair,
# 17 radar, 18 use item, 19 mining laser, 21 cloak; weapons use 0, 1 and 2.


def item(i, kind, function, tier, price, bonus=10, weight=1, stats=(), recipe=None):
    cfg = [0, i, 1, kind, 2, function, 3, tier, 4, weight, 5, price, 6, bonus,
           7, price - price // 5, 8, price + price // 5]
    for code, value in stats:
        cfg += [code, value]
    ids, amounts = recipe if recipe else ([], [])
    return int_list(ids) + int_list(amounts) + int_list(cfg)


def make_items():
    recs = []
    for i in range(176):
        n = (i - 47) % 3 if i < 59 else (i - 61) % 3
        if i < 31:      # guns: 0-11 lasers/beams (9-11 have no model), 12-27 blasters/cannons, 28-30 plasma
            style = 3 if i >= 28 else (1 if i >= 12 else 0)
            recs.append(item(i, 0, 0, 1 + i // 7, 200 + 150 * i, 5,
                             stats=[(9, 6 + 2 * i), (10, style), (11, 500 - 8 * i), (12, 2500), (13, 20), (14, i // 10)]))
        elif i < 47:    # 31-40 missiles (36-40 homing), 41-43 emp, 44-46 nuke
            style = 4 if i < 36 else (5 if i < 41 else (6 if i < 44 else 7))
            speed, life = (8, 2000) if style >= 6 else (12, 4000)
            recs.append(item(i, 1, 1, 1 + (i - 31) // 4, 150 + 40 * (i - 31), 5,
                             stats=[(9, 40 + 10 * (i - 31)), (10, style), (11, 1500), (12, life), (13, speed), (14, 0)]))
        elif i < 50:    # rails
            recs.append(item(i, 2, 2, 2 + n, 9000 + 3000 * n, 3,
                             stats=[(9, 30 + 15 * n), (10, 8), (11, 800), (12, 2000), (13, 30), (14, n), (15, 40 + 20 * n)]))
        elif i < 53:
            recs.append(item(i, 3, 8, 1 + n, 3000 + 3000 * n, 4, stats=[(16, 100 << n), (17, 5 << n)]))
        elif i < 56:
            recs.append(item(i, 3, 9, 1 + n, 2500 + 2500 * n, 4, stats=[(18, 8000 - 2000 * n), (19, 50 + 25 * n), (20, 2000 + 1000 * n)]))
        elif i < 59:
            recs.append(item(i, 3, 10, 1 + n, 2000 + 2000 * n, 4, stats=[(23, 10 + 10 * n)]))
        elif i < 61:
            recs.append(item(i, 3, 14, 3 + i - 59, 12000 + 6000 * (i - 59), 2,
                             recipe=([165 + i - 59, 156], [3, 10])))
        elif i < 64:
            recs.append(item(i, 3, 17, 1 + n, 1500 + 1500 * n, 5, stats=[(27, 3000 - 1000 * n), (28, 1), (29, 1)]))
        elif i < 67:
            recs.append(item(i, 3, 19, 1 + n, 500 + 500 * n, 5, stats=[(30, 100 + 50 * n), (31, 100 + 25 * n)]))
        elif i == 67:
            recs.append(item(i, 3, 4, 1, 1500, 5))
        elif i < 71:    # crate lock: Alarm(typeId - 68)
            recs.append(item(i, 3, 13, 1 + i - 68, 400 + 300 * (i - 68), 4, stats=[(21, 3000), (22, 20000)]))
        elif i < 74:
            recs.append(item(i, 3, 18, 1 + i - 71, 1000 + 1000 * (i - 71), 4))
        elif i < 76:
            recs.append(item(i, 3, 21, 4 + i - 74, 15000 + 10000 * (i - 74), 2, stats=[(33, 5000), (34, 3000)]))
        elif i < 132:   # trade goods; 116/117 are mission cargo, 118-130 are made from ores
            recipe = ([154 + (i - 118) % 10, 165 + (i - 118) % 11], [5, 1]) if 118 <= i <= 130 else None
            recs.append(item(i, 4, 0, 1 + (i - 76) % 3, 30 + 15 * ((i - 76) % 20), 20, recipe=recipe))
        elif i < 154:   # star charts of systems 0-21
            recs.append(item(i, 4, 0, 1 + (i - 132) % 3, 2000 + 100 * (i - 132), 3))
        elif i < 164:   # ores: weight = the system where they are mined
            recs.append(item(i, 4, 0, 1, 20 + 8 * (i - 154), 30, weight=(i - 154) * 2 + (1 if i >= 159 else 0)))
        else:           # 164 ore of the GPS mode, 165-175 rare ores
            recs.append(item(i, 4, 0, 2, 150 + 40 * (i - 164), 5))
    return b''.join(recs)


# ---------------------------------------------------------------- ships
# typeId, hull, cargo capacity, price, slots of type 0..3, handling: the 37 ships of
# AssetLoader.initCcTable.
SHIPS = [
    (0, 95, 25, 17200, 1, 1, 0, 3, 140), (1, 192, 65, 145000, 2, 4, 1, 7, 106),
    (2, 155, 52, 32200, 1, 2, 0, 4, 150), (3, 135, 55, 38900, 2, 2, 0, 5, 112),
    (4, 170, 38, 63400, 4, 1, 0, 5, 162), (5, 170, 60, 31100, 2, 1, 0, 4, 115),
    (6, 105, 42, 38200, 2, 1, 0, 5, 148), (7, 220, 240, 176300, 2, 1, 1, 7, 65),
    (8, 450, 30, 8115000, 4, 4, 0, 15, 155), (9, 250, 65, 150000, 2, 2, 0, 7, 152),
    (10, 200, 100, 332200, 2, 4, 0, 5, 150), (11, 210, 180, 327200, 2, 2, 1, 8, 75),
    (12, 175, 30, 72300, 2, 3, 0, 6, 132), (13, 100, 50, 19600, 1, 2, 0, 5, 50),
    (14, 100, 50, 19600, 1, 2, 0, 5, 50), (15, 100, 50, 19600, 1, 2, 0, 5, 50),
    (16, 180, 45, 2127800, 2, 4, 0, 10, 120), (17, 145, 65, 1654500, 4, 2, 0, 10, 95),
    (18, 115, 28, 186700, 2, 2, 0, 8, 145), (19, 225, 105, 939200, 4, 2, 0, 9, 90),
    (20, 125, 25, 52300, 2, 1, 0, 6, 155), (21, 195, 70, 2712900, 4, 4, 0, 11, 100),
    (22, 160, 130, 1262400, 3, 3, 0, 9, 118), (23, 205, 55, 65200, 2, 2, 1, 5, 128),
    (24, 170, 95, 683900, 3, 2, 1, 8, 125), (25, 124, 52, 451600, 1, 4, 0, 8, 130),
    (26, 152, 64, 106800, 2, 2, 0, 7, 108), (27, 176, 50, 102100, 3, 2, 0, 6, 113),
    (28, 195, 110, 3387400, 3, 4, 1, 12, 92), (29, 240, 75, 4136300, 4, 4, 0, 12, 118),
    (30, 165, 45, 87900, 2, 2, 0, 6, 128), (31, 156, 110, 94200, 2, 1, 1, 6, 102),
    (32, 100, 30, 19400, 1, 1, 0, 3, 160), (33, 176, 108, 75400, 1, 2, 1, 6, 112),
    (34, 135, 60, 83700, 4, 1, 0, 6, 130), (35, 155, 40, 27800, 1, 2, 0, 4, 150),
    (36, 200, 350, 165000, 0, 4, 1, 7, 45)]


def make_ships():
    return b''.join(ints(*s) for s in SHIPS)


def part(mesh, x, y, z):
    # short mesh; int x, y, z; short rotation x, y, z (4096 a turn); short scale x, y, z (4096 = 1)
    return struct.pack('>h3i3h3h', mesh, x, y, z, 0, 0, 0, 4096, 4096, 4096)


def make_shipparts():
    out = b''
    for s in range(37):
        hull = 13001 + s if s <= 30 else 13072 + s - 31
        # a hull and one engine flame (13064..13071 take the record's place)
        out += struct.pack('>bb', s + 1, 2) + part(hull, 0, 0, 0) + part(13064, 0, 0, -700)
    return out


# ---------------------------------------------------------------- names and agents
NAMES = {
    'terran_0_m': ['Alex', 'Boris', 'Dmitri', 'Erik', 'Ivan', 'Jonas', 'Mark', 'Oleg', 'Pavel', 'Viktor'],
    'terran_0_w': ['Anna', 'Daria', 'Elena', 'Irina', 'Katja', 'Lena', 'Maria', 'Nina', 'Olga', 'Vera'],
    'terran_1': ['Baranov', 'Carter', 'Fischer', 'Hale', 'Kovac', 'Lind', 'Morozov', 'Novak', 'Reyes', 'Stone'],
    'vossk_0': ['Krrah', 'Ssyth', 'Vashk', 'Zrrek', 'Grosk', 'Thassk'],
    'vossk_1': ['of Kesh', 'of Vorr', 'of Sahk', 'of Drazz', 'of Ilth'],
    'nivelian_0': ['Ael', 'Ilien', 'Oriel', 'Sival', 'Tilan', 'Yeva'],
    'nivelian_1': ['Ameranth', 'Celisse', 'Loraen', 'Talimar', 'Vessaly'],
    'multipod_0': ['Blob', 'Glorp', 'Quib', 'Zup', 'Wobb'],
    'multipod_1': ['Five-Arms', 'Many-Feet', 'Soft-Shell', 'Deep-Bubble', 'Long-Reach'],
    'cyborg_0': ['Unit 7', 'Unit 12', 'Unit 31', 'Unit 44', 'Unit 58'],
    'bobolan_0': ['Bobo', 'Lalo', 'Mumu', 'Popo', 'Tutu'],
    'bobolan_1': ['Bololo', 'Marabo', 'Tebobo', 'Zabolan', 'Kobobo'],
    'grey_0': ['X-1', 'Z-9', 'Q-4', 'K-2', 'V-6'],
}

FACE_COUNTS = [[11, 11, 9, 11, 4], [5, 4, 6, 10], [5, 5, 5, 5], [2, 2, 2, 2], [2, 2, 3, 3], [0, 0, 0, 0, 0],
               [2, 3, 5, 1], [2, 2, 2, 2], [1, 1, 1, 1], [1, 1, 1, 1], [4, 4, 4, 14], [2, 0, 0, 0]]


def face(rnd, male, kind):
    # the layout of FaceTables.randomFaceParts
    if kind == 3:
        kind = 0 if rnd.randrange(4) == 0 else 2
    if not male and kind == 0:
        kind = 10
    n = len(FACE_COUNTS[kind]) + (0 if kind == 0 else 1)
    if kind == 5:
        kind = 0
    return bytes([kind] + [rnd.randrange(FACE_COUNTS[kind][p - 1]) for p in range(1, n)])


# type, station, system, race or upgrade kind, permanent, title, cost, price. A chart seller (type 4) sells its
# system's chart: the one at stage 17's station (29) that of stage 18's system (2), which the star map shows only then.
AGENTS = [(1, 55, 15, 0, True, 0, 0, 0), (7, 57, 15, 1, True, 0, 0, 0), (4, 58, 15, 2, True, 0, 0, 3000),
          (6, 57, 15, 0, False, 0, 1500, 0), (1, 10, 15, 2, True, 1, 0, 0), (7, 48, 15, 0, True, 0, 0, 0),
          (4, 91, 15, 1, True, 0, 0, 5000), (6, 98, 15, 2, True, 0, 2500, 0), (1, 30, 19, 1, True, 2, 0, 0),
          (7, 29, 19, 3, True, 0, 0, 0), (4, 29, 2, 3, True, 0, 0, 8000), (6, 22, 20, 1, True, 0, 4000, 0),
          (1, 1, 1, 2, True, 3, 0, 0), (7, 40, 18, 2, True, 0, 0, 0), (4, 70, 11, 0, True, 0, 0, 6000),
          (1, 85, 7, 3, False, 4, 0, 0)]


def make_agents():
    rnd = random.Random(5)
    first = NAMES['terran_0_m']
    out = b''
    for n, (kind, station, system, race, permanent, title, cost, price) in enumerate(AGENTS):
        parts = face(rnd, permanent, race if race < 3 else 3)
        name = (NAMES['terran_0_w'] if not permanent else first)[n % 10] + ' ' + NAMES['terran_1'][n % 10]
        out += utf(name) + ints(kind, station, system, race, 1 if permanent else 0, title, cost, price)
        out += ints(len(parts)) + parts
    return out


def main():
    base = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
    out = os.path.join(base, 'Configs')
    os.makedirs(out, exist_ok=True)
    files = {'systems.HCs': make_systems(), 'stations.HCs': make_stations(), 'items.HCs': make_items(),
             'ships.HCs': make_ships(), 'shipparts_jsr.HCs': make_shipparts(), 'agents.HCs': make_agents()}
    for key, names in NAMES.items():
        files['names_%s.HCs' % key] = ints(len(names)) + b''.join(utf(s) for s in names)
    for name, data in files.items():
        with open(os.path.join(out, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
