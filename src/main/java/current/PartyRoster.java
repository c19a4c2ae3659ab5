/*
 * Keeps the full hero list and a derived list of active heroes. addHero turns a hero index into an
 * id by adding 1001000, skips ids already present, stops at eight heroes and loads the rest
 * through HeroLoader. activeHeroes reflects setActive changes only after refreshActive is called
 * again.
 */
package current;

import java.util.Vector;

public final class PartyRoster {

	private int idOffset;

	public Vector heroes;
	public Vector activeHeroes;

	public PartyRoster() {
		this.idOffset = 1001000;
		heroes = new Vector();
		activeHeroes = new Vector();
	}

	public final Hero findHero(int heroId) {
		if (heroes.size() <= 0) {
			return null;
		}
		for (int aHero = 0; aHero < heroes.size(); aHero++) {
			Hero currentHero = (Hero) heroes.elementAt(aHero);
			if (currentHero.getId() == heroId) {
				return currentHero;
			}

		}
		return null;
	}

	public static boolean containsHero(Vector heroList, int heroId) {
		for (int aHero = 0; aHero < heroList.size(); aHero++) {
			Hero currentHero = (Hero) heroList.elementAt(aHero);
			if (currentHero.getId() == heroId) {
				return true;
			}
		}
		return false;
	}

	public final void refreshActive() {
		// Clearing first keeps activeHeroes free of duplicates and of heroes that have since been
		// deactivated.
		activeHeroes.removeAllElements();
		for (int i = 0; i < heroes.size(); i++) {
			Hero objHero = (Hero) heroes.elementAt(i);
			if (objHero.isActive()) {
				activeHeroes.addElement(objHero);
			}
		}
	}

	/**
	 * Example: addHero(3) asks HeroLoader for id 1001003; a null load is dropped without notice,
	 * and a roster already holding 8 heroes ignores the call.
	 */
	public final void addHero(int heroIndex) {
		int heroId = this.idOffset + heroIndex;
		if (PartyRoster.containsHero(this.heroes, heroId)) {
			return;
		}
		if (this.heroes.size() == 8) {
			return;
		}
		Hero hero = new HeroLoader().loadHero(heroId);
		if (hero != null) {
			this.heroes.addElement(hero);
		}
	}

}
