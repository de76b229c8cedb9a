#!/usr/bin/env python3
"""Writes the blank placeholder art and sounds under src/main/resources.

Each image the game loads gets a blank PNG (transparent; the menu backgrounds opaque black, so text stays readable;
a few HUD parts one plain colour, so they can be seen) of the size its callers cut it at.
.HCi/.HCt files are stored in the byte-swapped layout AssetLoader.loadImage(path, true) and
AssetLoader.openResource read; scramble() makes that layout. Sounds are empty files.

Usage: python3 tools/placeholders.py [resource-dir]
"""
import os
import struct
import sys
import zlib


def swap_count(size):
    """The number of byte pairs AssetLoader swaps for a resource of this size."""
    if size < 100:
        return 10 + size % 10
    if size < 200:
        return 50 + size % 20
    if size < 300:
        return 80 + size % 20
    return 100 + size % 50


def scramble(data):
    """Returns data in the stored layout: AssetLoader swaps byte i with byte size-i-n for i = 0..n-1
    in that order, so the swaps are made here in the reverse order."""
    out = bytearray(data)
    size = len(out)
    n = swap_count(size)
    for i in range(n - 1, -1, -1):
        j = size - i - n
        out[i], out[j] = out[j], out[i]
    return bytes(out)


def png(width, height, pixel=b'\0\0\0\0'):
    """An RGBA PNG of one colour, fully transparent unless pixel (r, g, b, a bytes) says otherwise;
    a list of colours gives a strip of as many frames side by side, one colour each."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    frames = pixel if isinstance(pixel, list) else [pixel]
    raw = b''.join(b'\0' + b''.join(p * (width // len(frames)) for p in frames) for _ in range(height))
    head = (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)))
    # AssetLoader's swap runs past the start of files shorter than about twice the swap count, so
    # small images get a text chunk that brings them to 300 bytes.
    if len(head) + 12 < 300:
        head += chunk(b'tEXt', b'Comment\0' + b' ' * (300 - len(head) - 12 - 12 - 8))
    return head + chunk(b'IEND', b'')


# path -> (width, height): the sizes the callers cut the images at
I = '/Resource/interface/'
IMAGES = {
    '/Resource/controls/virtual_keys.png': (460, 190),  # regions reach x 458, y 186
    # splashes, menus
    I + 'GF2FullHD.HCi': (200, 40),
    I + 'HardCondition.HCi': (200, 100),
    I + 'abyss.HCi': (200, 100),
    I + 'FullHDQ.HCi': (200, 100),
    I + 'S60.HCi': (200, 100),
    I + 'skip.HCi': (16, 8),
    I + 'menu_background.HCi': (32, 32),
    I + 'menu_header_pattern.HCi': (32, 11),  # 11 px strips
    I + 'menu_main_corner.HCi': (16, 16),
    I + 'menu_panel_corner_inactive.HCi': (16, 16),
    I + 'menu_panel_corner_active.HCi': (16, 16),
    I + 'lock.HCi': (8, 10),
    # sheets: cells of 31x15 (FaceTables), one per type id
    I + 'items.HCi': (31 * 176, 15),
    I + 'item_types.HCi': (31 * 20, 15),
    I + 'item_types_sel.HCi': (31 * 20, 15),
    I + 'ships.HCi': (31 * 37, 15),
    I + 'ships_color.HCi': (31 * 4, 15),
    I + 'medals.HCi': (31 * 5, 15),
    # square frames (h x h)
    I + 'medals_on.HCi': (16 * 16, 16),
    I + 'logos_small.HCi': (16 * 12, 16),
    I + 'hud_icons.HCi': (16 * 18, 16),
    I + 'quickmenu.HCi': (24 * 12, 24),
    I + 'quickmenu_crosshair_anim.HCi': (32 * 4, 32),
    I + 'hud_scanprocess_anim_png24.HCi': (24 * 8, 24),
    # fixed frames
    I + 'flaggen.HCi': (16 * 57, 11),
    I + 'hud_hull_alarm_numbers.HCi': (13 * 10, 12),
    I + 'hud_meteor_class.HCi': (11 * 11, 11),
    I + 'hud_bars.HCi': (2 * 8, 16),
    I + 'hud_alarms.HCi': (256, 195),  # strips 256x73 at y 0/74, banner 115x49 at y 146
    I + 'standing_0.HCi': (60, 20),  # 3 frames
    I + 'standing_1.HCi': (60, 20),
    I + 'standing_2.HCi': (60, 20),
    I + 'standing_small_0.HCi': (20, 20),
    I + 'standing_small_1.HCi': (20, 20),
    I + 'standing_small_2.HCi': (20, 20),
    # single images
    I + 'hud_hull_alarm_shipicon.HCi': (32, 32),
    I + 'hud_hull_alarm.HCi': (32, 32),
    I + 'empty.HCi': (8, 8),
    I + 'hud_hull_bar_empty_png24.HCi': (120, 8),
    I + 'hud_hull_bar_full_png24.HCi': (120, 8),
    I + 'hud_hull_bar_hit_png24.HCi': (120, 8),
    I + 'hud_panel_upper_left_png24.HCi': (160, 40),
    I + 'hud_panel_lower_left_png24.HCi': (160, 40),
    I + 'hud_crosshair_png24.HCi': (32, 32),
    I + 'map_sun_glow.HCi': (64, 64),
    I + 'menu_map_direction.HCi': (6, 6),  # the galaxy map's cursor: four marks about its centre
    I + 'mining_background.HCi': (200, 100),
    I + 'mining_cursor.HCi': (8, 16),
    I + 'mining_green_complete.HCi': (100, 49),  # 7 stage rows of 7 px
    I + 'mining_green_empty.HCi': (100, 49),
    I + 'mining_redarea.HCi': (200, 49),
    I + 'faces/Brille_golden.HCi': (40, 50),
    I + 'faces/Brille_schwarz.HCi': (40, 50),
    '/Resource/textures/Fog_GalaxyMap.HCt': (512, 512),  # StarMap's world is twice this, >= ~1036x681
    '/Resource/textures/materialFullHD.HCt': (64, 64),
    '/Resource/textures/material_512x.HCt': (512, 512),  # Game.materialSize
    '/Resource/textures/spec.HCt': (64, 64),
}
for name in ['hud_lockon_neutral', 'hud_lockon_enemy', 'hud_lockon_friend', 'hud_lockon_waypoint',
             'hud_radaricon_neutral', 'hud_radaricon_enemy', 'hud_radaricon_friend', 'hud_radaricon_neutral_lock',
             'hud_radaricon_enemy_lock', 'hud_radaricon_friend_lock', 'bracket_enemy_far', 'bracket_friend_far',
             'bracket_box', 'hud_crate', 'hud_crate_void', 'hud_spacejunk', 'hud_asteroid', 'hud_vortex', 'hud_waypoint']:
    IMAGES[I + name + '.HCi'] = (16, 16)
# star map markers, 12 px: the legend's rows are 15 px apart, TargetHud sets a second one 14 px on
for name in ['menu_map_jumpgate', 'menu_map_mainmission', 'menu_map_sidemission', 'menu_map_visited', 'map_blueprint']:
    IMAGES[I + name + '.HCi'] = (12, 12)
for n in range(4):
    IMAGES[I + 'lens%d.HCi' % n] = (32, 32)
for n in range(6):
    IMAGES[I + 'previews/preview_%d.HCi' % n] = (320, 180)
    IMAGES['/Resource/textures/space/planets/planet(small)_%d.HCt' % n] = (64, 64)
for n in range(8):
    IMAGES['/Resource/textures/space/fogs/fog%d.HCt' % n] = (64, 64)
for n in range(10):
    IMAGES['/Resource/textures/space/suns/sun_%d.HCt' % n] = (64, 64)
    IMAGES[I + 'logo_%d_relief.HCi' % n] = (64, 32)
for n in range(30):
    IMAGES['/Resource/textures/space/planets/planet_%d.HCt' % n] = (64, 64)
    IMAGES[I + 'logo_%d.HCi' % n] = (64, 32)
# faces/<kind>_<part>_<variant>: variant counts per kind and part (FaceTables.partVariantCounts)
FACE_VARIANTS = [[11, 11, 9, 11, 4], [5, 4, 6, 10], [5, 5, 5, 5], [2, 2, 2, 2], [2, 2, 3, 3], [],
                 [2, 3, 5, 1], [2, 2, 2, 2], [1, 1, 1, 1], [1, 1, 1, 1], [4, 4, 4, 14], [2, 1, 1, 1]]
for kind, counts in enumerate(FACE_VARIANTS):
    for part, count in enumerate(counts):
        for variant in range(count):
            IMAGES[I + 'faces/%d_%d_%d.HCi' % (kind, part, variant)] = (40, 50)  # inside the 42x52 box

# drawn under text: opaque black
OPAQUE = [I + 'menu_background.HCi', I + 'menu_header_pattern.HCi']
# one plain colour (r, g, b, a), so the flight HUD's parts can be seen in play
COLOURS = {
    I + 'hud_hull_bar_full_png24.HCi': b'\x28\xc8\x3c\xff',
    I + 'hud_hull_bar_empty_png24.HCi': b'\x3c\x3c\x3c\xff',
    I + 'quickmenu.HCi': b'\x78\x78\x78\xff',
    I + 'hud_lockon_waypoint.HCi': b'\x64\xb4\xff\xff',
    I + 'hud_scanprocess_anim_png24.HCi': b'\xff\xdc\x00\x80',
    I + 'hud_crosshair_png24.HCi': b'\xff\xff\xff\x60',
    # ship, asteroid and crate markers by side: hostile red, friendly green, neutral grey
    I + 'hud_lockon_enemy.HCi': b'\xff\x20\x20\xa0',
    I + 'hud_radaricon_enemy.HCi': b'\xff\x20\x20\xff',
    I + 'hud_radaricon_enemy_lock.HCi': b'\xff\x20\x20\xff',
    I + 'bracket_enemy_far.HCi': b'\xff\x20\x20\xa0',
    I + 'hud_lockon_friend.HCi': b'\x20\xe0\x20\xa0',
    I + 'hud_radaricon_friend.HCi': b'\x20\xe0\x20\xff',
    I + 'hud_radaricon_friend_lock.HCi': b'\x20\xe0\x20\xff',
    I + 'bracket_friend_far.HCi': b'\x20\xe0\x20\xa0',
    I + 'hud_lockon_neutral.HCi': b'\xc0\xc0\xc0\xa0',
    I + 'hud_radaricon_neutral.HCi': b'\xc0\xc0\xc0\xff',
    I + 'hud_radaricon_neutral_lock.HCi': b'\xc0\xc0\xc0\xff',
    I + 'hud_meteor_class.HCi': b'\xa0\x60\x20\xff',
    I + 'hud_asteroid.HCi': b'\xa0\x60\x20\xff',
    I + 'hud_crate.HCi': b'\xff\x90\x00\xff',
    I + 'bracket_box.HCi': b'\xff\x90\x00\xa0',
    # the hull and shield bars beside a ship near enough to be drawn (its model, which the M3G
    # stand-in does not draw), 2x16 frames: hull hostile, shield, hull neutral, hull friendly, each
    # fill then its empty back
    I + 'hud_bars.HCi': [b'\xff\x20\x20\xff', b'\x60\x20\x20\xff', b'\x40\x90\xff\xff', b'\x20\x30\x60\xff',
                         b'\xc0\xc0\xc0\xff', b'\x50\x50\x50\xff', b'\x20\xe0\x20\xff', b'\x20\x50\x20\xff'],
    # the lock on what the unpaid version refuses (star map systems, shop rows)
    I + 'lock.HCi': b'\xff\xd0\x20\xff',
    # the mining game: the stage rows, their green fill, the red warning and the cursor
    I + 'mining_background.HCi': b'\x10\x10\x20\xc0',
    I + 'mining_green_empty.HCi': b'\x20\x50\x20\xff',
    I + 'mining_green_complete.HCi': b'\x20\xe0\x20\xff',
    I + 'mining_redarea.HCi': b'\xff\x20\x20\xff',
    I + 'mining_cursor.HCi': b'\xff\xff\xff\xff',
    # star map and flight markers: main mission magenta, side mission cyan, gate blue, visited grey,
    # blueprint violet; the galaxy map's cursor (four direction marks) white
    I + 'menu_map_mainmission.HCi': b'\xff\x40\xff\xff',
    I + 'menu_map_sidemission.HCi': b'\x20\xe0\xe0\xff',
    I + 'menu_map_jumpgate.HCi': b'\x30\x60\xff\xff',
    I + 'menu_map_visited.HCi': b'\xa0\xa0\xa0\xff',
    I + 'map_blueprint.HCi': b'\xb0\x80\xff\xff',
    I + 'menu_map_direction.HCi': b'\xff\xff\xff\xff',
}

# SoundManager's paths
SOUNDS = ['/Resource/sound/music/[Hanz_Zimmer-Crysis-2]Menu.amr',
          '/Resource/sound/music/[Mr.Trasher-Rape_A_Brain]Hangar.amr',
          '/Resource/sound/music/[mr.Trasher-Useless_Idols]Bar.amr',
          '/Resource/sound/music/[Ndr-Running_March]Battle.amr',
          '/Resource/sound/music/[Ndr-March_In_Space]Gneutral.amr',
          '/Resource/sound/effects/ambient/void_world.mp3'] + [
          '/Resource/sound/effects/' + n + '.mp3' for n in [
              'fx_boost_01', 'fx_explosion_01', 'sound/fx_message_03', 'sound/fx_message_02', 'fx_menu_04',
              'hit/fx_hit_asteroid_01', 'fx_mining_05', 'fx_boost_02', 'wpn_rocket_02', 'wpn_rocket_03',
              'wpn_rocket_04', 'fx_thunder_01', 'wpn_nuke_02', 'fx_message_05', 'hit/fx_hit_metal_01']]


def main():
    root = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
    for path, (w, h) in sorted(IMAGES.items()):
        data = png(w, h, COLOURS.get(path, b'\0\0\0\xff' if path in OPAQUE else b'\0\0\0\0'))
        if not path.endswith('.png'):
            data = scramble(data)
        write(root, path, data)
    for path in SOUNDS:
        write(root, path, b'')


def write(root, path, data):
    target = os.path.join(root, path.lstrip('/'))
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main()
