"""The portal's data (issue 8): its banner and /lakoo.cn, the portal's texts.

/lakoo.cn: readUTF header, readInt section count, each section readInt n + n readUTF:
section 0 the portal's strings (PortalCanvas strings[0..56]; the empty ones are not used; the
login label [0] is the wider one: the password field is lined up under it),
section 1 the tab names (tab 1 rating, 2 comments, 3 players, 4-6 game lists, 7 news, 8 recommendation),
section 2 the recommendation shown before the server sends one (flag, name, url, info).
"""
from gamedata import Out, png

STRINGS = [
    'Имя игрока:', 'Пароль:', 'Регистрация', 'Пока нет данных', '★', 'Подробнее', 'Оценка: ', ' чел.',
    'Спасибо, оценка принята!', '', '', 'показать', 'скрыть', 'Не удалось войти', 'Введите логин',
    'Введите пароль', '', '', 'Загрузка', '', '', '', '', '', 'Добро пожаловать', 'Ошибка связи',
    'Не удалось открыть отзыв', 'Ошибка данных', 'ОК', '', 'Продолжить', 'Перейти', 'Назад', 'Выход',
    'Отправка оценки', 'Получение номера', 'Подождите...', 'Открываю ссылку...', '', 'Выход', '', '', '', '',
    'Сервер не отвечает', 'обновить', 'Загрузить рекомендацию', '',
    'Портал работает через интернет; оператор может взять плату за трафик. Продолжить?',
    'Написать отзыв', 'Отзыв не найден', 'Ответить', 'Отзыв', 'Пустой текст', 'Ваш ответ', 'Гость',
    ' на портал',
]
TABS = ['Вход', 'Оцените ${GAME}', 'Отзывы', 'Игроки', 'Во что сыграть', 'Мои игры', 'Популярные игры',
        'Новости', 'Рекомендуем']
NEW_GAME = ['0', 'Игры портала', 'http://portal.example/', 'Здесь будет игра, которую советует портал.']


def add(files, maps):
    assert len(STRINGS) == 57
    out = Out().utf('lakoo 1.2.1').int(3)
    for section in (STRINGS, TABS, NEW_GAME):
        out.int(len(section))
        for s in section:
            out.utf(s)
    files['/lakoo.cn'] = out.bytes()
    files['/live_top.png'] = png(100, 26, (192, 0, 0, 255))
