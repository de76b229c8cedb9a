#!/usr/bin/env python3
"""Writes the placeholder models /Resource/Mesh/*.HCm under src/main/resources.

One file for each mesh AssetCatalog.loadMeshes registers (and the sky box). The content is the text
the M3G stand-in's Loader reads (stubs/javax/microedition/m3g/Loader.java), not an M3G file:
  group <animation duration>
  mesh <user ID> <specular colour, hex> <animation duration>
Animated models carry the frame count their callers wait for; specular 0x0000ff00 puts a mesh in the
blended list, 0x00ff0000 gives it its own scrolling texture copy, 0x000000ff both (Model.addNode,
Model.applyTextures). Files are stored scrambled (CORE's tools/placeholders.py scramble()).

Usage: python3 tools/make_meshes.py [resource-dir]
"""
import os
import re
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from placeholders import scramble  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = os.path.join(HERE, '..', 'src', 'main', 'java', 'ValviFen', 'AssetCatalog.java')

# id -> animation length in frames
DURATIONS = {
    15: 79, 50006: 79, 50007: 79, 50008: 79,  # jump gates: SpawnEffect plays 21..79
    6783: 20,                                 # Khador_jump: departure waits for frame 20
    9992: 20, 9993: 20,                       # explosions: onKey(1, 20)
}
# id -> specular colour
SPECULAR = {
    6781: 0x000000ff,            # map_sun: blended, own texture copy (frames 0..12)
    6769: 0x00ff0000,            # asteroid: own scrolling texture
    6778: 0x00ff0000,            # planet: own texture rows
}
BLENDED = 0x0000ff00             # the effect-1 models (flames, shots, explosions)
MIN_SIZE = 300                   # openResource swaps up to 149 pairs; below 2*149 it reads out of range


def model(name, mesh_id, effect):
    duration = DURATIONS.get(mesh_id, 0)
    specular = SPECULAR.get(mesh_id, BLENDED if effect == 1 else 0)
    text = ('# M3G stand-in placeholder model %s (id %d), read by stubs/javax/microedition/m3g/Loader\n'
            'group %d\nmesh 0 %08x 0\n' % (name, mesh_id, duration, specular))
    if len(text) < MIN_SIZE:
        text += '#' * (MIN_SIZE - len(text) - 1) + '\n'
    return text.encode('ascii')


def main():
    root = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')
    source = open(CATALOG, encoding='utf-8').read()
    meshes = [(int(i), n, int(e)) for i, n, e in
              re.findall(r'loadMesh\((\d+), *meshDir *\+ *"([^"]+)\.HCm", *-?\d+, *(\d+)\)', source)]
    meshes.append((9991, 'skybox', 1))
    out = os.path.join(root, 'Resource', 'Mesh')
    os.makedirs(out, exist_ok=True)
    for mesh_id, name, effect in meshes:
        with open(os.path.join(out, name + '.HCm'), 'wb') as f:
            f.write(scramble(model(name, mesh_id, effect)))
    print('%d meshes in %s' % (len(meshes), out))


if __name__ == '__main__':
    main()
