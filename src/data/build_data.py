"""Writes the game's data and placeholder images into src/main/resources.

Run from the project root: python3 src/data/build_data.py
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gamedata import Out, Map, Event, Page, Cmd, hero, levels, item, png, say, transfer, write_all

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'main', 'resources')

HERO = 1001000
SWORD = 1101001
CLOTHES = 1102001
POTION = 1105001
ATTACK_SKILL = 1601001

files = {}

# ---------------------------------------------------------------- settings
files['/text/set'] = Out().int(0).bytes()

# ---------------------------------------------------------------- the hero
files['/text/Hero/%d' % HERO] = hero(
    ['hero.png', 'hero_info.png', 'hero_face.png', 'hero_face.png', 'hero_face.png', 'hero_face.png',
     'hit.png', 'use.png', 'win.png', 'hero_sub.png'],
    'Линь', 10, 1, 5, 10, 0, 95, 0, ATTACK_SKILL,
    [SWORD, CLOTHES, 0, 0, 0], [1601002], [(2, 1601003, 0)], [54, 29, 0, 0, 54, 29])
files['/text/Lv/%d' % HERO] = levels(
    [[20 * lv * lv, 80 + 20 * lv, 20 + 5 * lv, 10 + 2 * lv, 8 + 2 * lv, 8 + lv, 8 + lv, 5, 5] for lv in range(1, 12)])

files['/text/%d' % SWORD] = item(SWORD, 'Меч', 0, 'Простой меч', max_stack=9, price=50, attack=8,
                                 heroes=[HERO], animation=0)
files['/text/%d' % CLOTHES] = item(CLOTHES, 'Рубаха', 1, 'Холщовая рубаха', max_stack=9, price=30, defence=4,
                                   heroes=[HERO])

files['/text/%d' % POTION] = item(POTION, 'Зелье', 5, 'Лечит 50 HP', max_stack=9, price=10, hp=50,
                                  target=1, usage=0, animation=1700003)

# ---------------------------------------------------------------- maps 1 and 2: walled fields
m1 = Map(16, 16, ['tiles.png', 'tiles.png', 'tiles.png'])
m1.fill(0, 1)
m1.border(2)
m1.wall(6, 5, 2)
m2 = Map(16, 16, ['tiles.png', 'tiles.png', 'tiles.png'])
m2.fill(0, 3)
m2.border(2)
MAPS = {1: m1, 2: m2}

# ---------------------------------------------------------------- placeholder images
WHITE = (255, 255, 255, 255)
images = {
    '/images/title/systemcursor.png': png(8, 8, (200, 40, 40, 255)),
    '/images/title/logo.png': png(120, 40, (90, 120, 200, 255)),
    '/images/title/speakframe.png': png(176, 60, (235, 225, 190, 255)),
    '/images/title/speakwait.png': png(8, 8, (50, 60, 39, 255)),
    '/images/title/saveupdata.png': png(176, 220, (40, 50, 80, 255)),
    '/images/transaction/arrow.png': png(22, 7, WHITE),
    '/images/service/me.png': png(1, 1),
    '/images/service/back.png': png(24, 12, (200, 200, 220, 255)),
    '/images/man/manempty.png': png(48, 64),
    '/images/man/hero.png': png(48, 64, (200, 60, 60, 255)),
}
# tiles: 1 grass, 2 wall, 3 floor, 4 water
tiles = [(90, 170, 90, 255), (110, 110, 110, 255), (190, 160, 120, 255), (70, 110, 200, 255)]

images['/images/map/tiles.png'] = png(16 * len(tiles), 16, tiles)
files.update(images)

# each part of the game adds its own data and events, in this order
for part in ('events', 'shops', 'battles', 'menus', 'saves', 'portal', 'routes', 'scenes'):
    if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), part + '.py')):
        __import__(part).add(files, MAPS)
for n, m in MAPS.items():
    files['/text/%d' % n] = m.bytes()

if __name__ == '__main__':
    write_all(ROOT, files)
    print('%d files written' % len(files))
