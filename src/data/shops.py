"""Issue 4: two shopkeepers on map 1, row 8: one sells (mode 1), one buys (mode 2).

A shop is opcode 3 (Cmd kind 3): face, title, the four shop texts ("/n" in the first is
where the owned count goes), mode, priceScale; the buy list comes before it as opcode 108
and one 109 per item.
Items: spear 1101041, charm 1102041 (not sellable), the potion 1105001.
"""
from gamedata import Out, Event, Page, Cmd, item, png

HERO = 1001000
POTION = 1105001  # build_data.py
SPEAR = 1101041
CHARM = 1102041

PRICE_SCALE = 2  # buy at price * 2, sell at price / 2


def shop(face, title, price_msg, qty_msg, too_much, no_money, mode, items):
    pre = Out().byte(108)
    for i in items:
        pre.byte(109).int(i)
    payload = (Out().utf(face).utf(title).utf(price_msg).utf(qty_msg).utf(too_much).utf(no_money)
               .int(mode).int(PRICE_SCALE).bytes())
    return Cmd(3, payload, pre=pre.bytes())


def add(files, maps):
    files['/text/%d' % SPEAR] = item(SPEAR, 'Копьё', 0, 'Длинное копьё', max_stack=9, price=60, attack=12,
                                     heroes=[HERO])
    files['/text/%d' % CHARM] = item(CHARM, 'Оберег', 4, 'Его не продать', max_stack=1, price=15, defence=1,
                                     heroes=[HERO], sellable=False)

    transaction = {
        'number_money.png': png(60, 8, (250, 220, 90, 255)),       # 10 digits of 6x8
        'number_addability.png': png(60, 8, (90, 220, 90, 255)),   # 10 digits of 6x8
        'number_delability.png': png(60, 8, (220, 90, 90, 255)),   # 10 digits of 6x8
        'cursor.png': png(176, 18, (60, 70, 140, 255)),
        'yesnocursor.png': png(8, 8, (250, 220, 90, 255)),
        'icon.png': png(72, 12, (180, 180, 200, 255)),             # 6 categories of 12x12
        'money_frame.png': png(56, 16, (80, 60, 30, 255)),
        'atk.png': png(10, 8, (220, 90, 90, 255)),
        'def.png': png(10, 8, (90, 90, 220, 255)),
        'add.png': png(6, 8, (90, 220, 90, 255)),
        'del.png': png(6, 8, (220, 90, 90, 255)),
        'equipment_using.png': png(8, 8, (250, 220, 90, 255)),
        'buybackground.png': png(176, 220, (30, 40, 60, 255)),
        'x168y154.png': png(8, 8, (120, 120, 140, 255)),
        'x0y154.png': png(8, 8, (120, 120, 140, 255)),
    }
    for name, data in transaction.items():
        files.setdefault('/images/transaction/' + name, data)
    files['/images/man/merchant.png'] = png(48, 64, (60, 140, 200, 255))
    files['/images/man/trader.png'] = png(48, 64, (200, 150, 60, 255))
    files['/images/speak/merchant.png'] = png(36, 36, (60, 140, 200, 255))
    files['/images/speak/trader.png'] = png(36, 36, (200, 150, 60, 255))

    merchant = shop('merchant.png', 'Лавка', 'У вас: /n', 'Сколько нужно?', 'Столько не унести!',
                'Не хватает денег!', 1, [SPEAR, CHARM, POTION])
    trader = shop('trader.png', 'Скупка', 'У вас: /n', 'Что продаёте?', 'Столько нет!',
               'Нет денег!', 2, [])
    maps[1].events.append(Event(401, 3, 8, [Page(trigger=2, sprite='merchant.png', commands=[merchant])]))
    maps[1].events.append(Event(402, 5, 8, [Page(trigger=2, sprite='trader.png', commands=[trader])]))
