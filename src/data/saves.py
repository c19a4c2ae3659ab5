"""Issue 7: saving and the chapter archive.

On map 1 row 12: a save point at (2, 12) (command kind 10: GameScreen.saveGame -> SaveManager.saveGame),
and the chapter end at (4, 12) (command kind 35: the archive store "uprms", then kind 40: back to the title).
Both run on the action key. The save bar images SaveManager draws.
"""
from gamedata import Out, Event, Page, Cmd, png


def add(files, maps):
    files['/images/man/savepoint.png'] = png(48, 64, (80, 200, 230, 255))
    files['/images/man/chapterend.png'] = png(48, 64, (230, 200, 60, 255))
    files.setdefault('/images/info/savebar.png', png(114, 24, (30, 30, 60, 255)))
    files.setdefault('/images/info/savebar_ok.png', png(114, 24, (40, 120, 40, 255)))
    files.setdefault('/images/info/bar_orange.png', png(3, 4, (250, 150, 30, 255)))  # 3 frames of 1x4

    maps[1].events.append(Event(712, 2, 12, [Page(trigger=2, sprite='savepoint.png', commands=[
        Cmd(10),
    ])]))
    maps[1].events.append(Event(714, 4, 12, [Page(trigger=2, sprite='chapterend.png', commands=[
        Cmd(35, Out().int(0).bytes()),
        Cmd(40),
    ])]))
