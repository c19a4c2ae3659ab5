"""Writers for the game's binary resources (big-endian, as DataInputStream reads them).

build_data.py uses these to write src/main/resources; the formats are those the
game's loaders read (HeroLoader, Inventory.loadItem, StageData, EventPage, ...).
"""
import os
import struct
import zlib


class Out:
    """A DataOutputStream."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def bool(self, v):
        self.b += b'\x01' if v else b'\x00'
        return self

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def long(self, v):
        self.b += struct.pack('>q', v)
        return self

    def utf(self, s):
        data = s.encode('utf-8')
        self.b += struct.pack('>H', len(data)) + data
        return self

    def raw(self, data):
        self.b += data
        return self

    def bytes(self):
        return bytes(self.b)


def png(width, height, rgba=(0, 0, 0, 0), frames=1):
    """A blank placeholder image of one colour; a list of colours gives that many frames side by side."""
    colours = rgba if isinstance(rgba, list) else [rgba] * frames
    row = b'\x00' + b''.join(bytes(c) * (width // len(colours)) for c in colours)
    raw = row * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- heroes and items

def hero(images, name, max_level, level, defence, attack, magic_reduction, hit, exp, attack_skill,
         equipment, skills, learn, battle_box):
    """/text/Hero/<id>: 10 image names, name, 8 ints, equipment, skill ids, level table, battle box."""
    o = Out()
    for s in images:
        o.utf(s)
    o.utf(name)
    for v in (max_level, level, defence, attack, magic_reduction, hit, exp, attack_skill):
        o.int(v)
    o.byte(len(equipment))
    for v in equipment:
        o.int(v)
    o.byte(len(skills))
    for v in skills:
        o.utf(str(v))
    o.byte(len(learn))
    for lv, skill, replaced in learn:
        o.int(lv).int(skill).int(replaced)
    for v in battle_box:
        o.int(v)
    return o.bytes()


def levels(rows):
    """/text/Lv/<id>: per level next-EXP, maxHP, maxMP, STR, CON, AGI, WIS, CRIT, EVA."""
    o = Out()
    for r in rows:
        for v in r:
            o.int(v)
    return o.bytes()


def item(id, name, category, description, max_stack=99, price=0, floor=0, hp=0, mp=0, attack=0, defence=0,
         critical=0, max_hp=0, max_mp=0, strength=0, con=0, agi=0, wis=0, level=0, sellable=True, target=0,
         animation=0, usage=0, key=False, accuracy=0, buffs_added=(), heroes=(), buffs_removed=()):
    """/text/<id>, in the order current.Item's constructor names the fields."""
    o = Out().int(id).utf(name).int(category).utf(description).byte(max_stack).int(price).byte(floor)
    for v in (hp, mp, attack, defence, critical, max_hp, max_mp, strength, con, agi, wis):
        o.short(v)
    o.byte(level).bool(sellable).byte(target).int(animation).byte(usage).bool(key).byte(accuracy)
    for ids in (buffs_added, heroes, buffs_removed):
        o.byte(len(ids))
        for v in ids:
            o.int(v)
    return o.bytes()


def skill(name, description, icon, target, usable, mp, power, animation, resist=0, variance=0, buffs=()):
    """/text/Skill/<id>: name, description, 16 ints as SkillData reads them, buffs added, none removed."""
    o = Out().utf(name).utf(description)
    for v in (icon, target, usable, 0, mp, power, animation, resist, 0, 0, 0, 0, 0, 0, 0, variance):
        o.int(v)
    o.byte(len(buffs))
    for b in buffs:
        o.int(b)
    return o.byte(0).bytes()


# ---------------------------------------------------------------- maps and events

class Map:
    """/text/<n>: header, collision, three tile layers, then the events' opcode stream."""

    def __init__(self, width, height, tilesets, music='', teams=(), min_steps=0, step_range=0, sprite_layer=2):
        self.width = width
        self.height = height
        self.tilesets = tilesets
        self.music = music
        self.teams = teams  # (teamId, weight) pairs
        self.min_steps = min_steps
        self.step_range = step_range
        self.sprite_layer = sprite_layer
        self.collision = [[0] * width for _ in range(height)]
        self.layers = [[[0] * width for _ in range(height)] for _ in range(3)]
        self.events = []

    def fill(self, layer, tile):
        for row in self.layers[layer]:
            for c in range(self.width):
                row[c] = tile

    def wall(self, col, row, tile):
        self.collision[row][col] = 1
        self.layers[0][row][col] = tile

    def border(self, tile):
        for c in range(self.width):
            self.wall(c, 0, tile)
            self.wall(c, self.height - 1, tile)
        for r in range(self.height):
            self.wall(0, r, tile)
            self.wall(self.width - 1, r, tile)

    def bytes(self):
        o = Out().utf('map').int(len(self.tilesets))
        for s in self.tilesets:
            o.utf(s)
        for _ in range(3):
            o.byte(0)
        o.byte(self.sprite_layer).int(self.width).int(self.height).int(0)
        o.int(len(self.teams))
        for team, _ in self.teams:
            o.int(team)
        for _, weight in self.teams:
            o.int(weight)
        o.int(self.min_steps).int(self.step_range).utf(self.music)
        for row in self.collision:
            for v in row:
                o.byte(v)
        for layer in self.layers:
            for row in layer:
                for v in row:
                    o.short(v)
        for e in self.events:
            o.raw(e.bytes())
        return o.bytes()


class Page:
    """One EventPage: conditions, looks and movement, and its commands."""

    def __init__(self, trigger=2, switch1=-1, switch2=-1, var=-1, var_min=0, self_switch=-1, sprite=None, frame=0,
                 speed=4, think=4, move=0, loop=True, through=False, walk=True, idle=False, passable=False,
                 fixed=False, layer=0, grab=False, target=(0, 0), route=None, commands=()):
        self.head = Out().byte(trigger).short(switch1).short(switch2).short(var).short(var_min).byte(self_switch)
        self.extended = sprite is not None
        if self.extended:
            self.ext = (Out().byte(speed).byte(think).byte(move).bool(loop).bool(through).utf(sprite).byte(frame)
                        .bool(walk).bool(idle).bool(passable).bool(fixed).byte(layer).bool(grab)
                        .byte(target[0]).byte(target[1]))
        self.route = route  # list of (op, args...) ScriptOps
        self.commands = list(commands)

    def bytes(self):
        o = Out()
        if self.route is not None:
            o.byte(103)
            for step in self.route:
                o.byte(107).byte(step[0])
                for a in step[1:]:
                    o.byte(a)
        o.byte(102).byte(1 if self.route is not None else 0).bool(self.extended).raw(self.head.bytes())
        if self.extended:
            o.raw(self.ext.bytes())
        for c in self.commands:
            o.raw(c.build(106))
        o.byte(104)
        return o.bytes()


class Event:
    """Opcode 100: int id, byte col, byte row; its pages; opcode 101."""

    def __init__(self, id, col, row, pages=()):
        self.id = id
        self.col = col
        self.row = row
        self.pages = list(pages)

    def bytes(self):
        o = Out().byte(100).int(self.id).byte(self.col).byte(self.row)
        for p in self.pages:
            o.raw(p.bytes())
        return o.byte(101).bytes()


APPEND = {'D': 116, 'E': 117, 'F': 118, 'A': 119, 'B': 120, 'C': 121}
CREATE = {'D': 110, 'E': 111, 'F': 112, 'A': 113, 'B': 114, 'C': 115}
TOP_LEVEL = (2, 3, 9, 19, 37)  # battle, shop, route, choice, branch: no 105 before them


class Cmd:
    """A command (opcode 105 kind payload) and the branch lists it takes, built before it."""

    def __init__(self, kind, payload=b'', branches=None, index=0, pre=b''):
        self.kind = kind
        self.payload = payload
        self.branches = branches or {}  # list name ('A'..'F') -> commands
        self.index = index
        self.pre = pre  # opcodes that must come before (shop lists)

    def build(self, append_op, append_index=None):
        o = Out()
        for name, cmds in sorted(self.branches.items()):
            o.byte(CREATE[name]).int(self.index)
            for c in cmds:
                o.raw(c.build(APPEND[name], self.index))
        o.raw(self.pre)
        if self.kind in TOP_LEVEL:
            o.byte(self.kind).raw(self.payload)  # StageData reads these as opcodes of their own
        else:
            o.byte(105).byte(self.kind).raw(self.payload)
        o.byte(append_op)
        if append_index is not None:
            o.int(append_index)
        return o.bytes()


def transfer(map_id, col, row, facing=-1, music=False, fade=True):
    # SaveHeader reads the column, then the row
    return Cmd(0, Out().int(map_id).byte(col).byte(row).byte(facing).bool(music).bool(fade).bytes())


def say(text, face='', ms=30):
    return Cmd(1, Out().utf(text).utf(face).int(ms).bytes())


def write_all(root, files):
    for path, data in files.items():
        full = os.path.join(root, path.lstrip('/'))
        os.makedirs(os.path.dirname(full), exist_ok=True)
        with open(full, 'wb') as f:
            f.write(data)
