/*
 * Supplies the fixed Russian interface text for menus, shop and quantity dialogs, save-archive
 * messages, battle results, equipment, stats, help and credits. Each array-returning method builds
 * a new array on every call, so a caller can edit what it gets without affecting later calls.
 * Multi-line messages come as String arrays with one entry per line, and a few single messages are
 * wrapped in one-element arrays of the same shape. credits also reads the application version
 * property through the running MIDlet instance, so it depends on that instance being set.
 */
package game;

import current.RPGMIDlet;

import javax.microedition.midlet.MIDlet;

public final class GameStrings {
    /**
     * Full-width digit zero (U+FF10); full-width digits are contiguous in Unicode, so adding a
     * digit value 0–9 to it gives that digit, for example 7 gives '７'.
     */
    static char fullWidthZero = '０';

    /**
     * Index d holds full-width digit d for 0–9 and index 10 holds the ideographic space, eleven
     * entries in all.
     */
    static char[] fullWidthDigits() {
        return new char[]{'０', '１', '２', '３', '４', '５', '６', '７', '８', '９', '　'};
    }

    static String yesLabel() {
        return "Да";
    }

    static String noLabel() {
        return "Нет";
    }

    /**
     * Same text as exitConfirmLabel.
     */
    static String okExitLabel() {
        return "ОК, выход из игры";
    }

    /**
     * This and the next three prompts return a freshly built char array, so a caller may change it
     * in place; this text ends with " /n".
     */
    static char[] chooseHint() {
        return "Выбирайте, пожалуйста! /n".toCharArray();
    }

    static char[] howManyPrompt() {
        return "Сколько нужно?".toCharArray();
    }

    static char[] tooMuchMessage() {
        return "Слишком много!".toCharArray();
    }

    static char[] noMoneyMessage() {
        return "Эй, у вас нет денег!".toCharArray();
    }

    static String sellPrompt() {
        return "Продаете?";
    }

    static String buyPrompt() {
        return "Покупаете?";
    }

    /**
     * RPGMIDlet.instance must already refer to a running MIDlet, because it is cast and asked for
     * the MIDlet-Version property before the array is built. The array has ten entries, the last
     * three empty.
     */
    public static String[] credits() {
        new StringBuffer().append("v").append(((MIDlet)RPGMIDlet.instance).getAppProperty("MIDlet-Version")).toString();
        return new String[]{"Вторая глава", "Легенды Древности", "Перевод: Alpha Studio", "Тек.редактор:", "Ксения", "Тех.редактор:", "Шмель42", "", "", ""};
    }

    /**
     * Entries are grouped as a role title, one or more names and an empty separator string; the
     * closing group of three text lines has no trailing separator, for 43 entries in all.
     */
    public static String[] staffList() {
        return new String[]{"Директор", "Mark Stone", "", "Директор II", "Paul Green", "", "Зам.директора ", "Ivan Brook", "", "Тех.директор", "Tom Field", "", "Бугалтер", "Anna Hill", "", "Зам.бугалтера", "Eric Lake", "", "Художник", "K.K.Moor", "", "Пом.художника", "Sam Reed", "", "Дизайнеры", "Dan Frost", "О. Vale", "", "Программисты", "Nick Shore", "Ray Dunn", "", "Тестеры", "Leo Marsh", "Nora", "", "Тех.директор II", "Ben Ash", "", "Акме", "Ltd", "2007", "Все права защищены"};
    }

    /**
     * Sixteen lines: a joystick section in indexes 0–6, an empty line at index 7, then a keypad
     * section whose heading is at index 8.
     */
    public static String[] controlsHelp() {
        return new String[]{"Сведения", "Джойстик", "Перемещение", "джойстика", "Влево - влево", "Вправо - вправо", "соответственно", "", "Клавиши", "2 - Вверх", "8 - Вниз", "4 - Влево", "6 - Вправо", "5 - ОК", "Левый софт - Меню", "Правый софт - Отмена"};
    }

    /**
     * Seventeen packed 0xRRGGBB colours: index 0 is 0xFF9900, indexes 1 and 8 are 0xFFFF00, and
     * every other index is white 0xFFFFFF.
     */
    public static int[] textColors() {
        return new int[]{16750848, 16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    }

    static String[] chapterEndMessages() {
        return new String[]{"Поздравляем вас с", "завершением 2-й главы!", "Чтобы продолжить", "приключения в главе 3", "сохраните пройденную", "игру в архиве."};
    }

    static String[] archiveUnsavedPrompt() {
        return new String[]{"Архив не сохранен!", "Сохранить?"};
    }

    static String[] archiveSavedMessage() {
        return new String[]{"Архив сохранен!"};
    }

    static String[] deleteWarning() {
        return new String[]{"Обратите внимание!", "Не удаляйте игру до", "начала следующей главы.", "Прогресс будет утрачен!"};
    }

    static String[] archiveCorruptMessages() {
        return new String[]{"Архива нет, поврежден.", "Пройденная игра", "не сохранена в архив."};
    }

    static String exitConfirmLabel() {
        return "ОК, выход из игры";
    }

    static String musicLabel() {
        return "Музыка";
    }

    static String volumeLabel() {
        return "Громкость";
    }

    static String aboutLabel() {
        return "Об игре";
    }

    static String authorsLabel() {
        return "Авторы";
    }

    static String helpLabel() {
        return "Помощь";
    }

    static String mainMenuLabel() {
        return "В главное меню";
    }

    /**
     * This and the next three methods wrap one line in a one-element array, matching the shape of
     * the multi-line messages.
     */
    static String[] memoryLabels() {
        return new String[]{"Памяти"};
    }

    static String[] successMessages() {
        return new String[]{"Успешно!"};
    }

    static String[] failureMessages() {
        return new String[]{"Неудачно!"};
    }

    static String[] archiveNotFoundMessages() {
        return new String[]{"Архив не найден!"};
    }

    /**
     * Eight lines; the last asks the player to confirm with OK.
     */
    static String[] archiveWriteErrorMessages() {
        return new String[]{"Запись архива не может:", "быть прочитана.", "Предыдущая игра", "еще не закончена", "или была удалена.", "Пожалуйста, проверьте", "состояние игры.", "Подтверждение - ОК."};
    }

    static String noSaveLabel() {
        return "Нет сохранения!";
    }

    static String newGameLabel() {
        return "Новая игра";
    }

    static String continueLabel() {
        return "Продолжить";
    }

    static String optionsLabel() {
        return "Настройки";
    }

    static String exitGameLabel() {
        return "Выйти из игры";
    }

    static String portalLabel() {
        return "Онлайн-портал";
    }

    static String portalGameName() {
        return "Приключения Линя";
    }

    public static String escapeFailedMessage() {
        return "Неудачный побег!";
    }

    public static String escapeSucceededMessage() {
        return "Успешный побег!";
    }

    public static String wipeoutMessage() {
        return "Quanmie!";
    }

    public static String criticalHitLabel() {
        return "Критический удар";
    }

    public static String battleWonLabel() {
        return "Победа в бою!";
    }

    public static String receivedLabel() {
        return "Получено:";
    }

    public static String experienceGainLabel() {
        return "Опыт +";
    }

    public static String goldGainLabel() {
        return "Золото +";
    }

    public static String actionLabel() {
        return "Действие";
    }

    public static String targetLabel() {
        return "Цель :";
    }

    public static String weAllLabel() {
        return "Мы все";
    }

    public static String allEnemiesLabel() {
        return "Все враги";
    }

    public static String evadeLabel() {
        return "Неуклонение";
    }

    public static String escapeBlockedMessage() {
        return "Бежать нельзя!";
    }

    public static String invalidTargetMessage() {
        return "Цель неверна!";
    }

    public static String lowLevelEquipMessage() {
        return "Мал ур. снаряжения";
    }

    /**
     * Begins with a comma and a space, so it only reads correctly after other text such as an item
     * name.
     */
    public static String useConfirmSuffix() {
        return ", использовать?";
    }

    /**
     * Same text as noLabel.
     */
    public static String noOption() {
        return "Нет";
    }

    public static String unequipLabel() {
        return "Снять";
    }

    public static String[] equipmentSlotNames() {
        return new String[]{"Основное оружие", "Глава первая", "Основная броня", "Основной аксессуар", "Основное кольцо", "Основное снаряжение"};
    }

    /**
     * Seven items reusing the texts of musicLabel, volumeLabel, helpLabel, authorsLabel,
     * aboutLabel and exitGameLabel; the save entry at index 5 has no separate method.
     */
    public static String[] mainMenuItems() {
        return new String[]{"Музыка", "Громкость", "Помощь", "Авторы", "Об игре", "Сохранить", "Выйти из игры"};
    }

    public static String oneLabel() {
        return "一";
    }

    public static String levelLabel() {
        return "Уровень ^";
    }

    /**
     * Eight labels; the first seven end in " +" like experienceGainLabel and goldGainLabel, while
     * the last has no sign.
     */
    public static String[] statLabels() {
        return new String[]{"НР +", "МР +", "Сила +", "Сложение +", "Ловкость +", "Мудрость +", "Крит +", "Уклонение"};
    }

    public static String magicLabel() {
        return "Магия:";
    }
}
