"""Issue 14: map 4, the triggers, movements and route steps no other map uses, and a common event.

A portal on map 1 (7,5) leads to map 4 (2,1); the portal at (1,1) of map 4 leads back to map 1 (7,6).
Map 4 (16x16, 8 self-switch bytes; event #n's self-switches are map.data[n]):
  #0 440 portal (1,1)
  #1 441 herald (4,3): autorun (trigger 3) on entering: a word and 10 gold, then self-switch 0 ends it;
         on that page he runs common event 1 when talked to (kind 45, /text/ce1: trigger 0, no switch:
         a word and 5 gold; no self-switch, no actor animation: a common event has no owner)
  #2 442 messenger (2,5): walks right (move type 3) to (5,5); his page's target: trigger 4 says he is
         there, self-switch 0 stands him still
  #3 443 acrobat (2,8): a route with "through": right over the wall (3,8), face up + forward, face right
         + back, face down + forward, face left + back, jump (1,0), toward the hero, away twice, random;
         speed 2, think 2 (route ends at (5,9) +- one random step)
  #4 444 trainer (12,6): talked to from (11,6), he runs the same steps as a kind 9 route on himself
         (face up, speed 2, forward, think 3, face right + back, away four times, toward, face left +
         back, face down + forward, jump (0,3), random): back at (12,6) facing down +- one random step
  #5 445 dog (14,14): chases the hero (move type 2) in its pen behind water (row 10 and column 7)
The acrobat and the trainer jump: their placeholder frames are 16x32, the art the jump expects.
"""
from gamedata import Out, Map, Event, Page, Cmd, png, say, transfer
from events import give_gold, self_switch, route, WATER

UP, DOWN, LEFT, RIGHT, RANDOM, TOWARD, AWAY, FORWARD, BACK, JUMP = 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
FACE_UP, FACE_DOWN, FACE_LEFT, FACE_RIGHT, SPEED, THINK = 11, 12, 13, 14, 15, 16


def common_event(trigger, switch, commands):
    """/text/ce<id>: byte trigger (0 always, 3 if the switch is on), short switch, the opcode stream."""
    o = Out().byte(trigger).short(switch)
    for c in commands:
        o.raw(c.build(106))
    return o.bytes()


def add(files, maps):
    for name, colour in {'herald.png': (240, 200, 80, 255), 'messenger.png': (80, 200, 120, 255),
                         'dog.png': (140, 90, 50, 255)}.items():
        files['/images/man/' + name] = png(48, 64, colour)
    for name, colour in {'acrobat.png': (230, 90, 150, 255), 'trainer.png': (60, 140, 200, 255)}.items():
        files['/images/man/' + name] = png(48, 128, colour)  # 3 x 4 frames of 16x32
    files['/text/ce1'] = common_event(0, -1, [say('/bГлашатай/o: Это/eобщее событие.'), give_gold(5)])

    m = maps[4] = Map(16, 16, ['tiles.png', 'tiles.png', 'tiles.png'])
    m.fill(0, 1)
    m.border(2)
    m.wall(3, 8, 2)
    for c in range(7, 15):
        m.wall(c, 10, WATER)
    for r in range(11, 15):
        m.wall(7, r, WATER)

    maps[1].events.append(Event(409, 7, 5, [Page(trigger=1, sprite='portal.png', passable=True,
                                                 commands=[transfer(4, 2, 1, facing=3)])]))
    m.events.append(Event(440, 1, 1, [Page(trigger=1, sprite='portal.png', passable=True,
                                           commands=[transfer(1, 7, 6, facing=1)])]))
    m.events.append(Event(441, 4, 3, [
        Page(trigger=3, sprite='herald.png', commands=[
            say('/bГлашатай/o: Добро/eпожаловать!'), give_gold(10), self_switch(0, True)]),
        Page(self_switch=0, sprite='herald.png', commands=[Cmd(45, Out().int(1).bytes())]),
    ]))
    m.events.append(Event(442, 2, 5, [
        Page(trigger=4, sprite='messenger.png', move=3, loop=False, speed=4, think=4, target=(5, 5),
             route=[(RIGHT,), (RIGHT,), (RIGHT,)],
             commands=[say('/bГонец/o: Добежал!'), self_switch(0, True)]),
        Page(self_switch=0, sprite='messenger.png', commands=[say('/bГонец/o: Я уже тут.')]),
    ]))
    m.events.append(Event(443, 2, 8, [Page(
        sprite='acrobat.png', move=3, loop=False, through=True, speed=4, think=4,
        route=[(SPEED, 2), (THINK, 2), (RIGHT,), (RIGHT,), (FACE_UP,), (FORWARD,), (FACE_RIGHT,), (BACK,),
               (FACE_DOWN,), (FORWARD,), (FACE_LEFT,), (BACK,), (JUMP, 1, 0), (TOWARD,), (AWAY,), (AWAY,),
               (RANDOM,)],
        commands=[say('/bАкробат/o: Ап!')])]))
    m.events.append(Event(444, 12, 6, [Page(sprite='trainer.png', commands=[
        say('/bТренер/o: Смотри/eи учись!'),
        route(444, [(FACE_UP,), (SPEED, 2), (FORWARD,), (THINK, 3), (FACE_RIGHT,), (BACK,), (AWAY,), (AWAY,),
                    (AWAY,), (AWAY,), (TOWARD,), (FACE_LEFT,), (BACK,), (FACE_DOWN,), (FORWARD,), (JUMP, 0, 3),
                    (RANDOM,)])])]))
    m.events.append(Event(445, 14, 14, [Page(sprite='dog.png', move=2, speed=4, think=4,
                                             commands=[say('Гав!')])]))
