"""Issue 6: the field menu (layout.InfoScreen) and the title's options screen.

A second hero (1001001 'Мэй', loaded by Util.newGame), her skills (1601010-1601012), an armour piece
for slot 1 (1102002), the /images/info and /images/current placeholders InfoScreen loads, and on map 1
row 13 Мэй herself: talking to her makes her join the battle party (command 34) and gives the armour
and two potions (command 15).
"""
from gamedata import Out, Event, Page, Cmd, hero, levels, item, png, say, skill

LIN = 1001000
MEI = 1001001
ATTACK_SKILL = 1601001
HEAL = 1601010       # one ally, usable anywhere
HEAL_ALL = 1601011   # all allies, field only
FIRE = 1601012       # one enemy, battle only
ARMOUR = 1102002
POTION = 1105001
LUNGE = 1705009      # the battle's built-in animation (no file)
HEAL_ANIM = 1700003  # battles.py's healing animation


def add(files, maps):
    files['/text/Hero/%d' % MEI] = hero(
        ['mei.png', 'mei_info.png', 'hero_face.png', 'hero_face.png', 'hero_face.png', 'hero_face.png',
         'hit.png', 'use.png', 'win.png', 'mei_sub.png'],
        'Мэй', 10, 3, 3, 6, 10, 90, 100, ATTACK_SKILL,
        [0, 0, 0, 0, 0], [HEAL, HEAL_ALL, FIRE], [], [54, 29, 0, 0, 54, 29])
    files['/text/Lv/%d' % MEI] = levels(
        [[20 * lv * lv, 60 + 15 * lv, 30 + 8 * lv, 6 + lv, 6 + lv, 9 + lv, 12 + 2 * lv, 5, 8] for lv in range(1, 12)])

    files['/text/Skill/%d' % HEAL] = skill('Лечение', 'Лечит одного на 40 HP', 0, 1, 0, 5, -40, HEAL_ANIM, resist=1)
    files['/text/Skill/%d' % HEAL_ALL] = skill('Исцеление', 'Лечит всех на 25 HP', 0, 2, 2, 12, -25, HEAL_ANIM, resist=1)
    files['/text/Skill/%d' % FIRE] = skill('Огонь', 'Жжет врага, только в бою', 1, 5, 1, 4, 30, LUNGE, resist=1)

    files['/text/%d' % ARMOUR] = item(ARMOUR, 'Кожаный доспех', 1, 'Доспех: +6 защиты, +30 HP, +10 MP',
                                      max_stack=9, price=80, defence=6, max_hp=30, max_mp=10, level=2,
                                      heroes=[LIN, MEI])

    # Мэй on map 1, row 13: joins the battle party, gives the armour and two potions
    maps[1].events.append(Event(1013, 3, 13, [Page(trigger=2, sprite='mei.png', frame=1, commands=[
        say('Мэй: Я пойду с тобой! Возьми доспех и зелья.'),
        Cmd(34, Out().bool(True).int(MEI).bytes()),
        Cmd(15, Out().int(ARMOUR).bool(True).int(0).int(1).bytes()),
        Cmd(15, Out().int(POTION).bool(True).int(0).int(2).bytes()),
    ])]))

    # placeholders: one colour each, of the frame size InfoScreen slices
    dark = {'initbg': (40, 50, 90, 255), 'statebg': (40, 80, 60, 255), 'skillbg': (70, 40, 80, 255),
            'itembg': (80, 60, 30, 255), 'eqbg': (40, 70, 90, 255)}
    images = {'/images/info/info_cmd_%s.png' % k: png(176, 220, c) for k, c in dark.items()}
    images.update({
        '/images/info/info_select_targetbg.png': png(176, 220, (60, 40, 40, 255)),
        '/images/info/hero_info.png': png(44, 52, (200, 60, 60, 255)),
        '/images/info/hero_sub.png': png(44, 5, (240, 150, 150, 255)),
        '/images/info/mei_info.png': png(44, 52, (60, 180, 90, 255)),
        '/images/info/mei_sub.png': png(44, 5, (150, 240, 170, 255)),
        '/images/man/mei.png': png(48, 64, (60, 180, 90, 255)),
        '/images/info/infotext.png': png(80, 30, (230, 230, 230, 255)),
        '/images/info/info_command_select.png': png(23 * 5, 12, (250, 220, 80, 255)),
        '/images/info/info_command_lock.png': png(25 * 5, 14, (150, 150, 150, 255)),
        '/images/info/info_cursor.png': png(8, 10, (250, 220, 80, 255)),
        '/images/info/info_moneybar.png': png(56, 12, (120, 100, 40, 255)),
        '/images/info/info_updown.png': png(11 * 2, 7, (250, 250, 250, 255)),
        '/images/info/info_leftright.png': png(7, 11, (250, 250, 250, 255)),
        '/images/info/info_statebar.png': png(107, 42),
        '/images/info/info_params.png': png(46, 92, (90, 90, 60, 255)),
        '/images/info/info_sub.png': png(104, 102, (30, 30, 30, 255)),
        '/images/info/plus.png': png(7, 7, (80, 120, 250, 255)),
        '/images/info/nagative.png': png(7, 7, (250, 80, 80, 255)),
        '/images/current/red_number_s.png': png(7 * 10, 7, (250, 80, 80, 255)),
        '/images/current/blue_number_s.png': png(7 * 10, 7, (80, 120, 250, 255)),
        '/images/current/white_number_s.png': png(7 * 10, 7, (250, 250, 250, 255)),
        '/images/current/bar_red.png': png(1 * 3, 3, (220, 40, 40, 255)),
        '/images/current/bar_blue.png': png(1 * 3, 3, (40, 90, 230, 255)),
        '/images/current/item_icon.png': png(13 * 6, 13, (200, 170, 90, 255)),
        '/images/current/skill_icon.png': png(13 * 2, 13, (120, 200, 230, 255)),
    })
    for path, data in images.items():
        files.setdefault(path, data)
