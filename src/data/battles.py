"""Issue 5: battles.

Monsters 1800001 slime, 1800002 wolf, 1800003 bandit (/text/monster). Teams: 1900001 two slimes and
1900002 the wolf (no escape: /text/Party/1900002e) meet the hero at random on map 2; 1900003 is the
bandit on map 1 row 10 (an event battle with victory / defeat / escape branches; 1900003e says
"Попался! Держись!" on round 1). Skills: 1601001 the heroes' normal attack, 1601002 poison strike
(the hero has it from the start), 1601003 bandage (learnt at level 2, see build_data.py),
1601005/1601006 the monsters' blow and knife. Animations 1700001-1700004 (EffectCollection + script)
and the EffectCollection of the built-in lunge 1705009.
"""
from gamedata import Out, Event, Page, Cmd, png, say, skill
from events import silent_midi

POTION = 1105001
ATTACK, POISON_STRIKE, BANDAGE, BLOW, KNIFE = 1601001, 1601002, 1601003, 1601005, 1601006
SLASH, POISON_ANIM, HEAL_ANIM, CLAW, LUNGE = 1700001, 1700002, 1700003, 1700004, 1705009
SLIME, WOLF, BANDIT = 1800001, 1800002, 1800003
SLIMES, WOLF_TEAM, BANDIT_TEAM = 1900001, 1900002, 1900003
POISON = 1901001  # current.Buff: 10% of max HP a turn, 3 rounds


def monster(o, id, image, name, stats, anchors, skills, drops):
    """One /text/monster record: 17 stats, 4 anchor ints, 3 (skill, weight), 2 (item, per mille)."""
    o.int(id).utf(image).utf(name)
    for v in list(stats) + list(anchors):
        o.int(v)
    for s, w in (list(skills) + [(-1, 0)] * 3)[:3]:
        o.int(s).int(w)
    for i, p in (list(drops) + [(-1, 0)] * 2)[:2]:
        o.int(i).int(p)


def effect(steps, frame, weapon_frame, hot_spot, anchor, tint, image, weapon=''):
    """/text/EffectCollection/<id>: 8 shorts, int ARGB tint, effect and weapon images."""
    o = Out().short(steps)
    for v in list(frame) + list(weapon_frame) + list(hot_spot) + [anchor]:
        o.short(v)
    return o.int(tint).utf(image).utf(weapon).bytes()


def script(mode, lists):
    """/text/<animId>: short count, short mode, count x (short len, len x short); played first to last."""
    o = Out().short(len(lists)).short(mode)
    for ops in lists:
        o.short(len(ops))
        for v in ops:
            o.short(v)
    return o.bytes()


def party(members, background='field.png', music='battle.mid'):
    o = Out().byte(len(members))
    for m in members:
        for v in m:
            o.int(v)
    return o.utf(background).utf(music).bytes()


def add(files, maps):
    # ------------------------------------------------------------ skills
    files['/text/Skill/%d' % ATTACK] = skill('Атака', 'Удар оружием', 0, 5, 1, 0, 1, SLASH)
    files['/text/Skill/%d' % POISON_STRIKE] = skill('Ядовитый удар', 'Урон 30 и яд на 3 хода', 1, 5, 1, 10, 30,
                                                    POISON_ANIM, variance=10, buffs=[POISON])
    files['/text/Skill/%d' % BANDAGE] = skill('Перевязка', 'Лечит одного на 40 HP', 0, 1, 0, 6, -40, HEAL_ANIM)
    files['/text/Skill/%d' % BLOW] = skill('Удар', 'Удар врага', 0, 1, 1, 0, 1, CLAW)
    files['/text/Skill/%d' % KNIFE] = skill('Удар ножом', 'Урон 25', 0, 1, 1, 0, 25, CLAW, variance=10)

    # ------------------------------------------------------------ monsters
    o = Out().int(3)
    #                 level, maxHP, HP, maxMP, MP, STR, CON, AGI, WIS, DEF, ATK, mres, hit, crit, eva, EXP, gold
    monster(o, SLIME, 'slime.png', 'Слизень', (1, 24, 24, 0, 0, 8, 4, 6, 2, 2, 10, 0, 80, 0, 5, 15, 15),
            (16, 12, 16, 24), [(BLOW, 100)], [(POTION, 500)])
    monster(o, WOLF, 'wolf.png', 'Волк', (4, 150, 150, 0, 0, 30, 12, 20, 4, 10, 40, 0, 95, 0, 5, 60, 60),
            (24, 20, 24, 40), [(BLOW, 100)], [])
    monster(o, BANDIT, 'bandit.png', 'Разбойник', (3, 70, 70, 20, 20, 20, 8, 12, 5, 6, 30, 10, 85, 5, 5, 45, 45),
            (16, 24, 16, 48), [(BLOW, 70), (KNIFE, 30)], [(POTION, 1000)])
    files['/text/monster'] = o.int(-1).bytes()

    # ------------------------------------------------------------ teams (x, y in the 176x220 view)
    for music in ('battle.mid', '2201004.mid', '2201005.mid'):  # the teams' and the two BattleScene names: silent
        files['/voice/battle/music/' + music] = silent_midi()
    files['/text/Party/%d' % SLIMES] = party([(SLIME, 40, 70), (SLIME, 104, 70)])
    files['/text/Party/%de' % SLIMES] = Out().bool(False).int(0).int(0).bytes()  # no flag, no events
    files['/text/Party/%d' % WOLF_TEAM] = party([(WOLF, 64, 56)])
    files['/text/Party/%de' % WOLF_TEAM] = Out().bool(True).int(0).int(0).bytes()  # no escape
    files['/text/Party/%d' % BANDIT_TEAM] = party([(BANDIT, 72, 40)])
    files['/text/Party/%de' % BANDIT_TEAM] = (Out().bool(False).int(0).int(1)
                                              .int(1).int(-1).int(-1).int(-1).int(-1)  # on round 1
                                              .int(1).byte(1).utf('Попался!Держись!').bytes())  # 8 letters a line

    # ------------------------------------------------------------ animations
    white = -1  # hit flash: the struck monster drawn white
    files['/text/EffectCollection/%d' % SLASH] = effect(3, (24, 24), (0, 0), (12, 12), 0, white, 'slash.png')
    files['/text/%d' % SLASH] = script(0, [[1, 7, 2, 0, 5, 0], [8, -2, 0, 5, 1], [5, 2]])
    files['/text/EffectCollection/%d' % POISON_ANIM] = effect(4, (32, 32), (0, 0), (16, 16), 0, white, 'poison.png')
    files['/text/%d' % POISON_ANIM] = script(0, [[1, 5, 0], [7, 2, 0, 5, 1], [8, -2, 0, 5, 2], [5, 3]])
    # on a hero: anchor 1 is his bottom-right corner (54, 29); the effect centred on him
    files['/text/EffectCollection/%d' % HEAL_ANIM] = effect(3, (24, 24), (16, 16), (39, 27), 1, 0, 'heal.png')
    files['/text/%d' % HEAL_ANIM] = script(2, [[1, 5, 0], [5, 1], [5, 0]])
    files['/text/EffectCollection/%d' % CLAW] = effect(6, (24, 24), (0, 0), (39, 27), 1, white, 'claw.png')
    files['/text/%d' % CLAW] = script(16, [[15, 0, 4], [15, 0, 4], [1, 5, 0, 19, 17, 0, 21, 0], [1, 5, 1, 21, 1],
                                           [15, 0, -4, 17, 1], [15, 0, -4]])
    # the built-in lunge has no script, but its frames come from here: 25 steps, 4 effect and 5 weapon frames
    files['/text/EffectCollection/%d' % LUNGE] = effect(25, (24, 24), (24, 24), (12, 12), 0, white, 'lunge.png',
                                                        'lunge_weapon.png')

    # ------------------------------------------------------------ the bandit, map 1 row 10
    won = [say('Разбойник: Пощади! Вот тебе 20 монет.'), Cmd(16, Out().bool(True).int(0).int(20).bytes())]
    lost = [say('Разбойник забрал 50 монет.'), Cmd(16, Out().bool(False).int(0).int(50).bytes()),
            Cmd(33)]
    fled = [say('Убегая, ты обронил 10 монет.'), Cmd(16, Out().bool(False).int(0).int(10).bytes())]
    fight = Cmd(2, Out().int(BANDIT_TEAM).bool(True).int(5).bool(True).bool(True).bool(True).bytes(),
                branches={'A': won, 'B': lost, 'C': fled}, index=5)
    maps[1].events.append(Event(510, 7, 10, [Page(trigger=2, sprite='bandit.png', commands=[
        say('Разбойник: Кошелёк или жизнь!'), fight])]))

    # ------------------------------------------------------------ random encounters on map 2
    maps[2].teams = [(SLIMES, 3), (WOLF_TEAM, 1)]  # (team, weight)
    maps[2].min_steps = 20  # a battle after 16 to 24 steps (20 + random % 5)
    maps[2].step_range = 5

    # ------------------------------------------------------------ placeholder images
    images = {
        '/images/man/bandit.png': png(48, 64, (120, 80, 40, 255)),
        '/images/battle/background/field.png': png(176, 143, (60, 110, 60, 255)),
        '/images/battle/monster/slime.png': png(32, 24, (80, 200, 120, 255)),
        '/images/battle/monster/wolf.png': png(48, 40, (130, 130, 140, 255)),
        '/images/battle/monster/bandit.png': png(32, 48, (150, 90, 50, 255)),
        '/images/battle/command_bottom.png': png(176, 18, (40, 40, 70, 255)),
        '/images/battle/command_select.png': png(23 * 5, 12, (250, 220, 80, 255)),
        '/images/battle/finger.png': png(15 * 2, 14, (250, 250, 250, 255)),
        '/images/battle/miss.png': png(20, 8, (200, 200, 200, 255)),
        '/images/battle/bar.png': png(54, 22, (30, 30, 40, 255)),
        '/images/battle/state_bg.png': png(176, 59, (30, 40, 70, 255)),
        '/images/battle/msg_bg.png': png(176, 20, (20, 20, 50, 255)),
        '/images/battle/mp_cost.png': png(40, 16, (70, 40, 40, 255)),
        '/images/battle/state_icon.png': png(15 * 13, 20, (160, 60, 200, 255)),
        # the heroes' face in the status panel (healthy, hurt, down, acting) and battle sprites
        '/images/battle/hero_face.png': png(54 * 4, 29, (220, 190, 150, 255)),
        '/images/battle/effect/hero_face.png': png(54 * 4, 29, (200, 60, 60, 255)),
        '/images/battle/effect/hit.png': png(54 * 2, 29, (250, 120, 120, 255)),
        '/images/battle/effect/win.png': png(54 * 2, 29, (250, 200, 60, 255)),
        '/images/battle/effect/use.png': png(16, 16, (120, 200, 250, 255)),
        '/images/battle/effect/slash.png': png(24 * 3, 24, (250, 250, 200, 255)),
        '/images/battle/effect/poison.png': png(32 * 4, 32, (150, 60, 200, 255)),
        '/images/battle/effect/heal.png': png(24 * 2, 24, (120, 250, 120, 255)),
        '/images/battle/effect/claw.png': png(24 * 2, 24, (250, 80, 80, 255)),
        '/images/battle/effect/lunge.png': png(24 * 4, 24, (250, 250, 200, 255)),
        '/images/battle/effect/lunge_weapon.png': png(24 * 5, 24, (200, 200, 250, 255)),
        '/images/current/white_number_m.png': png(7 * 10, 10, (250, 250, 250, 255)),
        '/images/current/green_number_m.png': png(7 * 10, 10, (80, 230, 80, 255)),
        '/images/current/white_number_l.png': png(9 * 10, 13, (250, 250, 250, 255)),
        '/images/current/red_number_s.png': png(7 * 10, 7, (250, 80, 80, 255)),
        '/images/current/white_number_s.png': png(7 * 10, 7, (250, 250, 250, 255)),
        '/images/current/bar_red.png': png(1 * 3, 3, (220, 40, 40, 255)),
        '/images/current/bar_blue.png': png(1 * 3, 3, (40, 90, 230, 255)),
        '/images/current/item_icon.png': png(13 * 6, 13, (200, 170, 90, 255)),
        '/images/current/skill_icon.png': png(13 * 2, 13, (120, 200, 230, 255)),
        '/images/current/speakwait.png': png(8, 8, (250, 250, 250, 255)),
        '/images/info/info_updown.png': png(11 * 2, 7, (250, 250, 250, 255)),
        # game over
        '/images/title/gold.png': png(16 * 5, 16, (250, 210, 60, 255)),  # 5 frames of 16x16
        '/images/title/over.png': png(120, 40, (150, 30, 30, 255)),
    }
    for path, data in images.items():
        files.setdefault(path, data)
