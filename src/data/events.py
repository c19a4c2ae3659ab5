"""Issue 3: map events on map 1 (rows 1-4) and map 2.

Map 1 (hero starts at (4,5)):
  #0 301 chest (1,1): potion and 50 gold once (self-switch 0), then its opened page
     302 elder Тарас (4,2): face and colour codes, then a choice of three (the third runs nothing)
     303 lever (7,2): switch 0 on, variable 0 += 1; its second page (switch 0) shows it pulled
     304 guard (9,2): branch (kind 37) on switch 0: steps aside, up to (9,1) (kind 9), or refuses;
         a second page once variable 0 >= 3 and switch 0 is on
     305 sheep (12,2): wanders (move type 1) in a pen fenced by water
     306 watchman (4,1): walks a route (move type 3) along row 1
     307 portal (1,4): touch, transfer to map 2 (2,1)
Map 2:
     321 portal (1,1): touch, transfer back to map 1 (2,4)
     322 mage (3,3): picture, wait, shake, tint, snow and music; on the next talk rain, a sound and
         the music stopped (self-switch 0 toggles the two pages)
     323 crate (4,1): can be grabbed (FIRE) and pushed or pulled
Switch 0 and variable 0 are used here.
"""
from gamedata import Out, Event, Page, Cmd, png, say, transfer

POTION = 1105001  # build_data.py
SWITCH = 0
VARIABLE = 0
WATER = 4


def give_item(item_id, count):
    return Cmd(15, Out().int(item_id).bool(True).int(0).int(count).bytes())


def give_gold(amount):
    return Cmd(16, Out().bool(True).int(0).int(amount).bytes())


def switch(n, on):
    return Cmd(6, Out().int(n).bool(on).bytes())


def add_to_variable(n, value):
    return Cmd(7, Out().int(n).int(1).int(0).int(value).int(0).bytes())


def self_switch(n, on):
    return Cmd(8, Out().int(n).bool(on).bytes())


def choice(labels, branches, no_branch=-1, index=0):
    """Kind 19: up to three labels; branches D, E, F run for options 0, 1, 2 (except no_branch)."""
    labels = list(labels) + [''] * (3 - len(labels))
    payload = Out().int(index).utf(labels[0]).utf(labels[1]).utf(labels[2])
    payload.int(len([l for l in labels if l])).int(no_branch)
    return Cmd(19, payload.bytes(), dict(zip('DEF', branches)), index)


def if_switch(n, then, otherwise, index=0):
    """Kind 37 mode 7: A runs when switch n is on, B when it is off."""
    return Cmd(37, Out().int(index).byte(7).int(n).bytes(), {'A': then, 'B': otherwise}, index)


def route(target, steps, through=False):
    """Kind 9: the event with this id (-1 the hero) walks these ScriptOps now."""
    pre = Out().byte(103)
    for step in steps:
        pre.byte(107).byte(step[0])
        for a in step[1:]:
            pre.byte(a)
    return Cmd(9, Out().int(target).bool(False).bool(through).bytes(), pre=pre.bytes())


def silent_midi():
    track = b'\x00\xff\x2f\x00'
    return b'MThd' + bytes([0, 0, 0, 6, 0, 0, 0, 1, 0, 96]) + b'MTrk' + len(track).to_bytes(4, 'big') + track


def silent_wav(samples=800, rate=8000):
    data = b'\x80' * samples
    fmt = (b'fmt ' + (16).to_bytes(4, 'little') + (1).to_bytes(2, 'little') + (1).to_bytes(2, 'little')
           + rate.to_bytes(4, 'little') + rate.to_bytes(4, 'little') + (1).to_bytes(2, 'little')
           + (8).to_bytes(2, 'little'))
    body = b'WAVE' + fmt + b'data' + len(data).to_bytes(4, 'little') + data
    return b'RIFF' + len(body).to_bytes(4, 'little') + body


def add(files, maps):
    sprites = {
        'chest.png': (150, 90, 40, 255), 'chest_open.png': (90, 60, 30, 255),
        'elder.png': (230, 230, 230, 255), 'lever.png': (160, 160, 40, 255), 'lever_down.png': (90, 90, 20, 255),
        'guard.png': (60, 60, 160, 255), 'sheep.png': (250, 250, 250, 255), 'watchman.png': (160, 60, 160, 255),
        'portal.png': (40, 200, 220, 255), 'mage.png': (120, 40, 200, 255), 'crate.png': (120, 80, 40, 255),
    }
    for name, colour in sprites.items():
        files['/images/man/' + name] = png(48, 64, colour)  # 3 x 4 frames of 16x16
    files['/images/speak/elder.png'] = png(36, 36, (230, 230, 230, 255))
    files['/images/showimage/scroll.png'] = png(96, 64, (240, 220, 150, 255))
    files['/images/effect/snow.png'] = png(48, 16, (255, 255, 255, 255))  # 3 frames of 16x16
    files['/images/effect/rain.png'] = png(48, 16, (120, 150, 255, 255))  # 3 frames of 16x16
    files['/voice/sound/snow.mid'] = silent_midi()
    files['/voice/sound/thunder.wav'] = silent_wav()

    m1, m2 = maps[1], maps[2]
    # the sheep's pen: water at column 10 (rows 1-4) and along row 4 (columns 11-14)
    for r in range(1, 5):
        m1.wall(10, r, WATER)
    for c in range(11, 15):
        m1.wall(c, 4, WATER)

    # event #0 of map 1: the only event there with a self-switch byte
    m1.events.append(Event(301, 1, 1, [
        Page(sprite='chest.png', commands=[
            say('/oВ сундуке/e/bзелье/o!'),
            give_item(POTION, 1),
            say('/oИ ещё/e/r50 монет/o!'),
            give_gold(50),
            self_switch(0, True)]),
        Page(self_switch=0, sprite='chest_open.png', commands=[say('Сундук пуст.')]),
    ]))
    m1.events.append(Event(302, 4, 2, [Page(sprite='elder.png', commands=[
        say('/bТарас/o: Эй,/e/rЛинь/o!', face='elder.png'),
        say('Чем тебе/eпомочь?', face='elder.png'),
        choice(['Как дела?', 'Есть зелье?', 'Прощай'], [
            [say('Спина/eболит...', face='elder.png')],
            [say('Есть./e/bДержи/o!', face='elder.png'), give_item(POTION, 1)],
        ], no_branch=2),
    ])]))
    m1.events.append(Event(303, 7, 2, [
        Page(sprite='lever.png', commands=[
            say('Щёлк! Рычаг/eопущен.'), switch(SWITCH, True), add_to_variable(VARIABLE, 1)]),
        Page(switch1=SWITCH, sprite='lever_down.png', commands=[
            say('Щёлк!/eЕщё раз.'), add_to_variable(VARIABLE, 1)]),
    ]))
    m1.events.append(Event(304, 9, 2, [
        Page(sprite='guard.png', commands=[
            if_switch(SWITCH, [route(304, [(0,), (12,)]), say('/bСтраж/o:/eПроходи.')],
                      [say('/bСтраж/o: Сперва/eдёрни /rрычаг/o!')])]),
        Page(switch2=SWITCH, var=VARIABLE, var_min=3, sprite='guard.png', frame=9,
             commands=[say('/bСтраж/o: Хватит/eдёргать!')]),
    ]))
    m1.events.append(Event(305, 12, 2, [Page(sprite='sheep.png', move=1, speed=2, think=8,
                                             commands=[say('Бе-е-е!')])]))
    m1.events.append(Event(306, 4, 1, [Page(
        sprite='watchman.png', move=3, speed=2, think=6,
        route=[(3,), (3,), (3,), (3,), (12,), (10, 10), (2,), (2,), (2,), (2,), (12,), (10, 10)],
        commands=[say('/bДозорный/o:/eСлужба!')])]))
    m1.events.append(Event(307, 1, 4, [Page(trigger=1, sprite='portal.png', passable=True,
                                            commands=[transfer(2, 2, 1, facing=1)])]))

    m2.events.append(Event(321, 1, 1, [Page(trigger=1, sprite='portal.png', passable=True,
                                            commands=[transfer(1, 2, 4, facing=3)])]))
    m2.events.append(Event(322, 3, 3, [
        Page(sprite='mage.png', commands=[
            say('/bМаг/o: Смотри!'),
            Cmd(17, Out().utf('scroll.png').int(40).int(60).bytes()),       # picture
            Cmd(44, Out().int(1000).bytes()),                               # wait
            Cmd(23, Out().int(4).int(50).int(600).bytes()),                 # shake
            Cmd(29),                                                        # picture off
            Cmd(25, Out().int(96).int(0).int(0).int(80).int(4).bytes()),    # tint
            Cmd(44, Out().int(500).bytes()),
            Cmd(31),                                                        # tint off
            Cmd(24, Out().int(30).int(0).int(1).bytes()),                   # snow
            Cmd(4, Out().utf('snow.mid').bytes()),                          # music
            say('/bМаг/o: Зима!'),
            self_switch(0, True)]),
        Page(self_switch=0, sprite='mage.png', commands=[
            say('/bМаг/o: А теперь/eдождь!'),
            Cmd(24, Out().int(40).int(4).int(2).bytes()),                   # rain
            Cmd(12, Out().int(1).utf('thunder.wav').bytes()),               # sound
            Cmd(5, Out().bool(True).int(1).bytes()),                        # music stops
            self_switch(0, False)]),
    ]))
    m2.events.append(Event(323, 4, 1, [Page(sprite='crate.png', grab=True, commands=[])]))
