/*
 * Holds one branch of an event script: evaluate tests a single game-state predicate chosen by mode
 * and passes either onTrue or onFalse to the page's runCommands. Each constructor stores both
 * lists and the mode, then keeps only the operands that mode reads. A mode with no case in
 * evaluate runs neither list.
 */
package game;

import current.Hero;
import current.RPGMIDlet;

import java.util.Vector;

public final class Condition extends Transition {

	private byte mode;
	private int key;
	private int level;
	private int param;
	private int kind2;
	private int threshold;
	private int slot;
	private Vector onTrue;
	private Vector onFalse;

	/**
	 * Covers modes 0 to 4. Modes 1 to 4 read key as a hero id and hold it in kind2. Mode 1 puts
	 * level in param as the hasItem argument.
	 */
	public Condition(Vector onTrue, Vector onFalse, int key, int level, byte mode) {
		this.onTrue = onTrue;
		this.onFalse = onFalse;
		this.kind = 37;
		this.mode = mode;
		switch (mode) {
			case 0:
				this.key = key;
				this.level = level;
				break;
			case 1:
				this.kind2 = key;
				this.param = level;
				break;
			case 2:
				this.kind2 = key;
				this.level = level;
				break;
			case 3:
				this.kind2 = key;
				this.level = level;
				break;
			case 4:
				this.kind2 = key;
				this.level = level;
		}
	}

	/**
	 * Mode 5 keeps the value as a points threshold, and mode 7 keeps it as an index into the
	 * start-info flags.
	 */
	public Condition(Vector onTrue, Vector onFalse, int threshold, byte mode) {
		this.onTrue = onTrue;
		this.onFalse = onFalse;
		this.kind = 37;
		this.mode = mode;
		switch (mode) {
			case 5:
				this.threshold = threshold;
				break;
			case 7:
				this.slot = threshold;
		}
	}

	/**
	 * Only the lists and the mode are stored here.
	 */
	public Condition(Vector onTrue, Vector onFalse, String text1, String text2, byte mode) {
		this.onTrue = onTrue;
		this.onFalse = onFalse;
		this.kind = 37;
		this.mode = mode;
	}

	public final void evaluate(EventPage page) {
		switch (this.mode) {
			case 0:
				Vector vector = RPGMIDlet.instance.settings.getSlots();
				Object placeholder = null;
				// Loops up to getSlotCount() rather than the vector's size, so that count must not
				// exceed the vector's length. Each entry is an int array whose second value must
				// be strictly above level.
				for (int i = 0; i < RPGMIDlet.instance.settings.getSlotCount(); i++) {
					int[] entry;
					if ((entry = (int[]) (int[]) vector.elementAt(i))[0] == this.key && entry[1] > this.level) {
						page.runCommands(this.onTrue);
						return;
					}
				}
				page.runCommands(this.onFalse);
				return;
			case 1:
				// Every hero with id kind2 is tried. onTrue runs for the first one hasItem(param)
				// accepts, and onFalse runs only after the whole roster fails.
				for (int i = 0; i < RPGMIDlet.instance.roster.heroes.size(); i++) {
					Hero hero;
					if ((hero = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(i)).getId() == this.kind2
							&& hero.hasItem(this.param)) {
						page.runCommands(this.onTrue);
						return;
					}
				}
				page.runCommands(this.onFalse);
				return;
			case 2:
				// The test is strict: with level 5, a hero at level 5 gives onFalse and one at 6
				// gives onTrue. Modes 3 and 4 compare luck and resist bonus the same way.
				for (int i = 0; i < RPGMIDlet.instance.roster.heroes.size(); i++) {
					Hero hero;
					if ((hero = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(i)).getId() == this.kind2
							&& hero.getLevel() > this.level) {
						page.runCommands(this.onTrue);
						return;
					}
				}
				page.runCommands(this.onFalse);
				return;
			case 3:
				for (int i = 0; i < RPGMIDlet.instance.roster.heroes.size(); i++) {
					Hero hero;
					if ((hero = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(i)).getId() == this.kind2
							&& hero.getLuckBonus() > this.level) {
						page.runCommands(this.onTrue);
						return;
					}
				}
				page.runCommands(this.onFalse);
				return;
			case 4:
				for (int i = 0; i < RPGMIDlet.instance.roster.heroes.size(); i++) {
					Hero hero;
					if ((hero = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(i)).getId() == this.kind2
							&& hero.getResistBonus() > this.level) {
						page.runCommands(this.onTrue);
						return;
					}
				}
				page.runCommands(this.onFalse);
				return;
			case 5:
				// This test is inclusive, unlike modes 0 to 4: with threshold 100, exactly 100
				// points runs onTrue.
				if (RPGMIDlet.instance.settings.getPoints() >= this.threshold) {
					page.runCommands(this.onTrue);
					return;
				} else {
					page.runCommands(this.onFalse);
					return;
				}
			case 7:
				// slot must index within flags, or the array access throws.
				if (GameScreen.instance.startInfo.flags[this.slot]) {
					page.runCommands(this.onTrue);
					return;
				} else {
					page.runCommands(this.onFalse);
					return;
				}
		}
	}
}
