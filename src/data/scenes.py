"""Issue 15: map 3, the event commands no other map uses: text box, looks, screen, scenes, control.

A portal on map 1 (9,5) leads to map 3 (2,1); the portal at (1,1) of map 3 leads back to map 1 (9,6).
Map 3 (16x16), each talked to (trigger 2):
  #1 351 storyteller (4,3), from (4,2): kind 11 text box in the middle with its frame, at the bottom
         without it; kind 41 on: two lines go on by themselves (kind 44 waits between); kind 41 off and
         the box back at the top with its frame
  #2 352 master (7,3), from below (7,4): kind 14 gives him and the hero other sprites, kind 18 plays
         his walk to the right (ends on frame 10), kind 13 animation 1 on him once and animation 5 on
         the hero kept looping (frame 0), kind 32 clears it, kind 14 gives the hero his own sprite back
  #3 353 painter (10,3), from (10,2): kind 26 red fade (5 steps), kind 27 scrolls scroll.png in a 96x32
         window at (40,60) and kind 28 takes it off, kind 17 picture + kind 30 turns it (transform 5,
         90 degrees), kind 29, kind 42 fade out and in, kind 21 vibrates 300 ms; a word after each
  #4 354 chronicler (13,3), from (13,2): kind 22 mode 0 (the opening) then mode 1 (the title, FIRE)
  #5 355 guard (4,7), from (4,6): kind 20 off (the hero can't move), switch 1 on (the runner goes),
         kind 39 off (no field menu), switch 2 on, kind 36 stops before 100 gold are given;
         on switch 2 his second page: kind 39 on, switch 2 off; on switch 1 a third that never runs
         (while the hero can't move he is never let go of FIRE, so a page he faces would run again)
  #6 356 runner (2,9): on switch 1 he runs right to (6,9) (move type 3); there (trigger 4) kind 20 on
         and switch 1 off
Also the art the code names: the eleven /images/effect/ animations of PlayerData.createAnimation
(frames of (2*originX+1) x (originY+1) tiles, side by side), the opening's and the title's images,
and the game-over music /voice/sound/2205005.mid (silent).
"""
from gamedata import Out, Map, Event, Page, Cmd, png, say, transfer
from events import switch, give_gold, silent_midi

MOVE_SWITCH = 1   # the runner runs
MENU_SWITCH = 2   # the guard's second page
ANIMATIONS = [('aniamtion01008.png', 1, 1, 5), ('aniamtion01009.png', 2, 2, 5), ('animation01011.png', 1, 1, 4),
              ('animation01016.png', 1, 2, 10)] + [('animation130%02d.png' % n, 0, 2, 5) for n in (1, 2, 3, 4, 5, 7, 11)]


def cmd(kind, *values):
    """A command whose payload is ints, booleans and strings, in order."""
    o = Out()
    for v in values:
        if isinstance(v, bool):
            o.bool(v)
        elif isinstance(v, str):
            o.utf(v)
        else:
            o.int(v)
    return Cmd(kind, o.bytes())


def add(files, maps):
    for name, ox, oy, n in ANIMATIONS:
        files['/images/effect/' + name] = png((2 * ox + 1) * 16 * n, (oy + 1) * 16,
                                              [(255, 40 * i % 256, 200 - 20 * i, 200) for i in range(n)])
    files['/images/title/openimage.png'] = png(120, 80, (200, 180, 120, 255))
    files['/images/title/opentext.png'] = png(96, 16, (60, 40, 20, 255))
    files['/images/title/openframe.png'] = png(176, 10, (90, 60, 30, 255))
    files['/images/title/cloud.png'] = png(176, 40, (210, 230, 250, 255))
    files['/images/title/frame.png'] = png(176, 20, (90, 60, 30, 255))
    files['/voice/sound/2205005.mid'] = silent_midi()
    sprites = {'storyteller.png': (200, 150, 100, 255), 'master.png': (100, 100, 100, 255),
               'masked.png': (20, 20, 20, 255), 'cloak.png': (120, 20, 20, 255), 'painter.png': (250, 120, 0, 255),
               'chronicler.png': (180, 180, 120, 255), 'runner.png': (0, 160, 0, 255)}
    for name, colour in sprites.items():
        files['/images/man/' + name] = png(48, 64, colour)

    m = maps[3] = Map(16, 16, ['tiles.png', 'tiles.png', 'tiles.png'])
    m.fill(0, 3)
    m.border(2)
    maps[1].events.append(Event(309, 9, 5, [Page(trigger=1, sprite='portal.png', passable=True,
                                                 commands=[transfer(3, 2, 1, facing=3)])]))
    m.events.append(Event(350, 1, 1, [Page(trigger=1, sprite='portal.png', passable=True,
                                           commands=[transfer(1, 9, 6, facing=1)])]))
    m.events.append(Event(351, 4, 3, [Page(sprite='storyteller.png', commands=[
        cmd(11, 1, True), say('Посередине,/eв рамке.'),
        cmd(11, 2, False), say('Внизу,/eбез рамки.'),
        cmd(41, True), say('А эти строки/eидут сами...'), cmd(44, 800), say('...одна за/eдругой.'), cmd(44, 800),
        cmd(41, False), cmd(11, 0, True)])]))
    m.events.append(Event(352, 7, 3, [Page(sprite='master.png', commands=[
        cmd(14, 352, 'masked.png', 0), cmd(14, -1, 'cloak.png', 3), say('/bМастер/o: Новый/eоблик!'),
        cmd(18, 9), cmd(13, 1, 352, False, False, 0), cmd(13, 5, -1, True, True, 0), say('/bМастер/o: Искры!'),
        cmd(32), cmd(14, -1, 'hero.png', 3), say('/bМастер/o: Всё/eпрошло.')])]))
    m.events.append(Event(353, 10, 3, [Page(sprite='painter.png', commands=[
        cmd(26, 0, 255, 0, 0, 5), say('/bХудожник/o: Красный!'),
        cmd(27, 'scroll.png', 0, 96, 32, 40, 60, 30), say('/bХудожник/o: Свиток.'), cmd(28),
        cmd(17, 'scroll.png', 40, 60), cmd(30, 5), say('/bХудожник/o: Повернём.'), cmd(29),
        cmd(42, 0, 0), cmd(21, 300), say('/bХудожник/o: Всё.')])]))
    m.events.append(Event(354, 13, 3, [Page(sprite='chronicler.png', commands=[cmd(22, 0), cmd(22, 1)])]))
    m.events.append(Event(355, 4, 7, [
        Page(sprite='guard.png', commands=[
            say('/bСтраж/o: Стой!/eПропусти гонца.'), cmd(20, False), switch(MOVE_SWITCH, True),
            cmd(39, False), switch(MENU_SWITCH, True), cmd(36), give_gold(100)]),
        Page(switch1=MENU_SWITCH, sprite='guard.png', commands=[
            say('/bСтраж/o: Меню/eснова твоё.'), cmd(39, True), switch(MENU_SWITCH, False)]),
        Page(switch1=MOVE_SWITCH, trigger=0, sprite='guard.png'),
    ]))
    m.events.append(Event(356, 2, 9, [
        Page(sprite='runner.png', commands=[say('/bГонец/o: Уф.')]),
        Page(switch1=MOVE_SWITCH, trigger=4, sprite='runner.png', move=3, loop=False, target=(6, 9),
             route=[(3,), (3,), (3,), (3,)],
             commands=[say('/bГонец/o: Успел!'), cmd(20, True), switch(MOVE_SWITCH, False)]),
    ]))
