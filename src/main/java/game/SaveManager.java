/*
 * Saves and restores an RPG's state in MIDP record stores, drawing an optional progress bar while
 * saving. A save writes six hero slots, a points-and-slots record, the caller's game-state bytes,
 * flags, counters and one record per id into numbered records of one store, then writes a closing
 * boolean that the has* checks read. Loading reads the same records back into the roster, settings
 * and PlayerData in the same field order, so a change to a writer must be matched in its reader
 * and in validateRecords. An upgrade store gets the first seven records plus a flag, and
 * restoreFromBackup copies seven records into an init store.
 */
package game;

import current.Hero;
import current.Inventory;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final public class SaveManager
{
	/**
	 * Each name must stay within 32 characters or openOrCreateStore refuses it. The init store is
	 * filled by restoreFromBackup, the save store by saveGame and the upgrade store by
	 * saveUpgrades.
	 */
	private String initStoreName = "initrms";
	private String saveStoreName = "myRPG";
	private String upgradeStoreName = "uprms";
	/**
	 * Set for each slot inside saveCharacters and written as that hero record's leading boolean;
	 * after a save it holds the value for the last slot.
	 */
	private boolean hasCharacter = false;
	private GameCanvas screen;
	private Graphics graphics;
	/**
	 * saveBar is drawn when a save starts, and saveBarOk replaces it once validateRecords passes;
	 * both are placed at barX, barY.
	 */
	private Image saveBar;
	private Image saveBarOk;
	private int barX;
	private int barY;
	/**
	 * Three-frame strip used by drawProgress: frame 0 for the left end, 1 for the middle and 2 for
	 * the right end.
	 */
	private Sprite progressBar;

	/*-------------------------------------------------------------------------*/
	SaveManager()
	{
	}

	/*-------------------------------------------------------------------------*/
	SaveManager(GameCanvas gs, Graphics g)
	{
		Image tmpImage;

		// Saves or loads that pass draw true need this constructor, since graphics, screen and the
		// images are only set here.
		graphics = g;
		screen = gs;

		// Save bar images
		try
		{
			saveBar = Image.createImage("/images/info/savebar.png");
			saveBarOk = Image.createImage("/images/info/savebar_ok.png");

			// An IOException is swallowed and leaves the failed image null; the strip is cut into
			// three frames of equal width.
			tmpImage = Image.createImage("/images/info/bar_orange.png");
			progressBar = new Sprite(tmpImage, tmpImage.getWidth() / 3,
				tmpImage.getHeight());
		}
		catch(IOException e)
		{
		}

        // Centres the bar; for example a 240 by 320 canvas and a 200 by 40 bar give barX 20 and
        // barY 140.
        barX = (screen.getWidth() - saveBar.getWidth()) / 2;
        barY = (screen.getHeight() - saveBar.getHeight()) / 2;
	}

	/*-------------------------------------------------------------------------*/
	final void saveGame(PlayerData pData, byte[] rpgData, boolean newU,
		boolean draw)
	{

		// Record order is fixed: 1 to 6 heroes, 7 points and slots, 8 the caller's game-state
		// bytes, 9 flags, 10 counters, 11 onward one record per id, and last the boolean at 8 +
		// maxSlots. Every failure is swallowed.
		try
		{
			// These helpers open and close the store themselves, and they run first so that
			// writeRecord's append path creates records 1 to 7 before record 8.
			saveCharacters(saveStoreName);
			saveWorldMap(saveStoreName);

			// A null store skips records 8 onward, but the final flag write is still attempted.
			RecordStore saveStore = openOrCreateStore(saveStoreName);

			if(draw == true)
			{
				graphics.drawImage(saveBar, barX, barY, 0);
				screen.flush();
			}

			try
			{
				if(saveStore != null)
				{

					// Game state /////////////////////////////////////////////////
					if(draw == true)
					{
						// Bar length in pixels comes from integer division by maxSlots; for
						// example with maxSlots 20 the first three steps draw 5, 10 and 15 pixels.
						drawProgress(100 / PlayerData.maxSlots, barX, barY);
					}
					// Stored unchanged. loadGame parses this record as a UTF string, an int, five
					// bytes and another UTF string, so rpgData must use that layout.
					writeRecord(saveStore, rpgData, 8);

					// Boolean flags
					byte[] flagData = new byte[pData.flags.length];

					if(draw == true)
					{
						drawProgress(200 / PlayerData.maxSlots, barX, barY);
					}

					// Inverted encoding with one byte per flag: true is written as 0 and false as
					// 1. loadGame maps 0 back to true, so both sides must change together.
					for(int i = 0; i < pData.flags.length; i++)
					{
						if(pData.flags[i])
						{
							flagData[i] = (byte) 0;
						}
						else
						{
							flagData[i] = (byte) 1;
						}
					}
					writeRecord(saveStore, flagData, 9);

					// Counters
					byte[] counterData =
								   new byte[4 * pData.counters.length];

					if(draw == true)
					{
						drawProgress(300 / PlayerData.maxSlots, barX, barY);
					}

					// Each counter is split big-endian into four bytes so that
					// DataInputStream.readInt in loadGame rebuilds it; for example 258 becomes 0,
					// 0, 1, 2.
					for(int i = 0; i < pData.counters.length; i++)
					{
						counterData[0 + (i * 4)] = (byte) (0xFF &
								(pData.counters[i] >> 24));
						counterData[1 + (i * 4)] = (byte) (0xFF &
								(pData.counters[i] >> 16));
						counterData[2 + (i * 4)] = (byte) (0xFF &
								(pData.counters[i] >> 8));
						counterData[3 + (i * 4)] = (byte) (0xFF &
								(pData.counters[i]));
					}

					writeRecord(saveStore, counterData, 10);

					// The handle is closed and collection requested before the per-id loop, which
					// works on a freshly opened store.
					closeStore(saveStore);
					saveStore = null;

					System.gc();

					// Per-id state records ///////////////////////////////////////
					int offset = 0;
					int recordNum = 11;
					saveStore = openOrCreateStore(saveStoreName);
					for(int i = 0; i < pData.ids.length; i++)
					{
						////////////////////////////////////////////////////////////
						if((i % 10) == 0)
						{
							closeStore(saveStore);
							saveStore = null;
							System.gc();
							saveStore = openOrCreateStore(saveStoreName);
						}
						////////////////////////////////////////////////////////////
						byte[] stateBytes = pData.getStatBytes(pData.ids[i]);
						if(draw == true)
						{
							// Continues the bar from the fourth step: id 0 draws 100 * 4 /
							// maxSlots pixels, id 1 draws 100 * 5 / maxSlots, and so on.
							drawProgress(
								100 * (i + 4) / PlayerData.maxSlots, barX, barY);
						}
						// An id with no state still gets an empty record, so later ids keep their
						// numbers 11 + i; loadGame copies nothing for it.
						if(stateBytes == null)
						{
							stateBytes = new byte[0];
						}
						writeRecord(saveStore, stateBytes, offset + recordNum);
						offset++;
					}
					closeStore(saveStore);
					saveStore = null;
					System.gc();

				}

				// An interrupt only cuts this pause short. Any other exception above jumps to the
				// outer catch, and then the closing flag is never written.
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
			}

			saveStore = openOrCreateStore(saveStoreName);

			// Written after every other record, so it marks a save that got this far;
			// hasSaveGame(true) reports a save only when this record exists and reads false.
			writeFlag(saveStore, 8 + PlayerData.maxSlots, newU);

			closeStore(saveStore);
			saveStore = null;
		}
		catch(Exception e)
		{
		}
		// Validation runs only when drawing. On success the OK image is shown and Util.waitForKey
		// is called; on failure the plain save bar stays.
		if((draw == true) && validateRecords() == true)
		{
			graphics.drawImage(saveBarOk, barX, barY, 0);
			screen.flush();
			Util.waitForKey(screen, 0);
		}
	}

	/*-------------------------------------------------------------------------*/
	private boolean validateRecords()
	{
		// Rereads hero records 1 to 6 in saveCharacters' layout and compares each present hero
		// with the roster hero of the same id. Any mismatch or exception gives false, including a
		// missing store or a null from findHero, and finally closes the store on every path.
		boolean result = true;
		RecordStore saveStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		saveStore = openSaveStore();

		try
		{
			for(int i = 1; i < 7; i++)
			{
				byte[] tmpBytes =
						saveStore.getRecord(i);
				bais =
					new ByteArrayInputStream(tmpBytes);
				dis = new DataInputStream(bais);

				if(dis.readBoolean())
				{
					int heroID = dis.readInt();
					Hero temp = RPGMIDlet.instance.roster.findHero(heroID);

					// saveCharacters writes negative values as 0, so a hero field that was
					// negative at save time compares unequal here.
					if(temp.getLevel() != dis.readInt())
					{
						return false;
					}

					if(temp.getDodgeBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getLuckBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getHitBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getResistBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getPoison() != dis.readInt())
					{
						return false;
					}

					if(temp.getCounter() != dis.readInt())
					{
						return false;
					}

					if(temp.getShield() != dis.readInt())
					{
						return false;
					}

					if(temp.getMp() != dis.readInt())
					{
						return false;
					}

					if(temp.getHpBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getAttackBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getExp() != dis.readInt())
					{
						return false;
					}

					if(temp.getExpToNext() != dis.readInt())
					{
						return false;
					}

					if(temp.getRank() != dis.readInt())
					{
						return false;
					}

					if(temp.getMagicBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getDefenseBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getExtra() != dis.readInt())
					{
						return false;
					}

					if(temp.getLevelBonus() != dis.readInt())
					{
						return false;
					}

					if(temp.getMaxLevel() != dis.readInt())
					{
						return false;
					}

					// Active state is stored as the int 1 or 0.
					if(temp.isActive())
					{
						if(dis.readInt() != 1)
						{
							return false;
						}
					}
					else
					{
						if(dis.readInt() != 0)
						{
							return false;
						}
					}

					// The count comes from the record, where saveCharacters always writes 5.
					// getItemSlots must have that many entries, or the index error ends in false.
					int statCount = dis.readInt();
					int[] stats = temp.getItemSlots();
					for(int j = 0; j < statCount; j++)
					{
						int tmpI = dis.readInt();
						if(stats[j] != tmpI)
						{
							return false;
						}
					}

					// Status strings are compared in order. A roster list shorter than the saved
					// count throws and yields false, and extra roster entries are not checked.
					int s = dis.readInt();
					Vector tmpVector = temp.getStatusList();
					for(int j = 0; j < s; j++)
					{
						if(!((String) tmpVector.elementAt(j)).equals(dis.readUTF()))
						{
							return false;
						}
					}

				} // Record has character data

				dis.close();
				bais.close();

			} // Record loop
		}
		catch(Exception e)
		{
			result = false;
			try
			{
				if(dis != null)
				{
					dis.close();
				}
				if(bais != null)
				{
					bais.close();
				}
			}
			catch(IOException ex)
			{
			}
		}
		finally
		{
			closeStore(saveStore);
		}
		return result;
	}

	/*-------------------------------------------------------------------------*/
	private void saveCharacters(String storeName)
	{
		// Writes the roster hero at index i - 1 into record i for six slots, opening, closing and
		// collecting the store each time. A slot with no hero holds only the boolean false, and
		// heroes past the sixth are not saved. The local rage holds getLevel, speedBonus holds
		// getExp, focus holds getExpToNext and critBonus holds getMaxLevel.
		int heroID = 0;
		int rage = 0;
		int dodgeBonus = 0;
		int luckBonus = 0;
		int hitBonus = 0;
		int resistBonus = 0;
		int poison = 0;
		int counter = 0;
		int shield = 0;
		int mp = 0;
		int hp = 0;
		int attackBonus = 0;
		int speedBonus = 0;
		int focus = 0;
		int rank = 0;
		int magicBonus = 0;
		int defenseBonus = 0;
		int extra = 0;
		int levelBonus = 0;
		int critBonus = 0;

		Vector heroes = RPGMIDlet.instance.roster.heroes;

		try
		{
			// Loop through all six slots, saving data
			for(int i = 1; i < 7; i++)
			{
				// Open or create the character database
				RecordStore characterStore =
					openOrCreateStore(storeName);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				Hero temp = null;
				if(i - 1 < heroes.size())
				{
					temp = (Hero) heroes.elementAt(i - 1);
				}

				if(temp != null)
				{
					hasCharacter = true;

					// Each value is clamped so that negatives are stored as 0; for example a
					// poison of -3 is written as 0.
					if((heroID = temp.getId()) < 0)
					{
						heroID = 0;
					}

					if((rage = temp.getLevel()) < 0)
					{
						rage = 0;
					}

					if((dodgeBonus = temp.getDodgeBonus()) < 0)
					{
						dodgeBonus = 0;
					}

					if((luckBonus = temp.getLuckBonus()) < 0)
					{
						luckBonus = 0;
					}

					if((hitBonus = temp.getHitBonus()) < 0)
					{
						hitBonus = 0;
					}

					if((resistBonus = temp.getResistBonus()) < 0)
					{
						resistBonus = 0;
					}

					if((poison = temp.getPoison()) < 0)
					{
						poison = 0;
					}

					if((counter = temp.getCounter()) < 0)
					{
						counter = 0;
					}

					if((shield = temp.getShield()) < 0)
					{
						shield = 0;
					}

					if((mp = temp.getMp()) < 0)
					{
						mp = 0;
					}

					if((hp = temp.getHpBonus()) < 0)
					{
						hp = 0;
					}

					if((attackBonus = temp.getAttackBonus()) < 0)
					{
						attackBonus = 0;
					}

					if((speedBonus = temp.getExp()) < 0)
					{
						speedBonus = 0;
					}

					if((focus = temp.getExpToNext()) < 0)
					{
						focus = 0;
					}

					if((rank = temp.getRank()) < 0)
					{
						rank = 0;
					}

					if((magicBonus = temp.getMagicBonus()) < 0)
					{
						magicBonus = 0;
					}

					if((defenseBonus = temp.getDefenseBonus()) < 0)
					{
						defenseBonus = 0;
					}

					if((extra = temp.getExtra()) < 0)
					{
						extra = 0;
					}

					if((levelBonus = temp.getLevelBonus()) < 0)
					{
						levelBonus = 0;
					}

					if((critBonus = temp.getMaxLevel()) < 0)
					{
						critBonus = 0;
					}

					// This order defines the record layout. loadCharacters and validateRecords
					// read fields in exactly this order, so a field must be added or moved in all
					// three.
					dos.writeBoolean(hasCharacter);
					dos.writeInt(heroID);
					dos.writeInt(rage);
					dos.writeInt(dodgeBonus);
					dos.writeInt(luckBonus);
					dos.writeInt(hitBonus);
					dos.writeInt(resistBonus);
					dos.writeInt(poison);
					dos.writeInt(counter);
					dos.writeInt(shield);
					dos.writeInt(mp);
					dos.writeInt(hp);
					dos.writeInt(attackBonus);
					dos.writeInt(speedBonus);
					dos.writeInt(focus);
					dos.writeInt(rank);
					dos.writeInt(magicBonus);
					dos.writeInt(defenseBonus);
					dos.writeInt(extra);
					dos.writeInt(levelBonus);
					dos.writeInt(critBonus);

					if(temp.isActive())
					{
						dos.writeInt(1);
					}
					else
					{
						dos.writeInt(0);
					}

					// Always exactly five item slots, so getItemSlots needs at least five entries;
					// the stored count is what readers loop on.
					int statCount = 5;
					dos.writeInt(statCount);
					int[] tmpStats = temp.getItemSlots();
					for(int j = 0; j < statCount; j++)
					{
						dos.writeInt(tmpStats[j]);
					}

					// Entries are cast to String. A non-String element throws, and the outer catch
					// then leaves the remaining slots unwritten.
					int s = temp.getStatusList().size();
					dos.writeInt(s);
					for(int j = 0; j < s; j++)
					{
						dos.writeUTF((String) temp.getStatusList().elementAt(j));
					}
					dos.flush();
				}
				else
				{
					hasCharacter = false;
					dos.writeBoolean(hasCharacter);
					dos.flush();
				}

				// Above we saved the data into the output stream.  Now let's write
				//  this active object's data into the record store

				// Write the data to the record store
				writeRecord(characterStore,
					baos.toByteArray(), (i));

				/*
				 * Also we have to close the streams that are associated with the
				 * object we are currently saving and then we close the object as
				 * well (these closes are shown directly below).
				 */
				dos.close();
				baos.close();
				baos = null;
				dos = null;
				closeStore(characterStore);
				characterStore = null;
				System.gc();
			} // for loop
		}
		catch(Exception e)
		{
		}
	}

	/*-------------------------------------------------------------------------*/
	private void writeFlag(RecordStore store, int recordNum, boolean val)
	{
		// Stores one boolean as a one-byte record at recordNum for readFlag; the caller opens and
		// closes the store.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeBoolean(val);
			writeRecord(store, baos.toByteArray(), recordNum);
			dos.close();
			dos = null;
			baos.close();
			baos = null;
		}
		catch(IOException e)
		{
		}
	}

	/*-------------------------------------------------------------------------*/
	private void saveWorldMap(String storeName)
	{
		// Open or create the character database
		RecordStore settingsStore =
			openOrCreateStore(storeName);

		// Builds record 7: the settings points clamped to at least 0, then the slot count, then
		// two ints per slot.
		Inventory settings = RPGMIDlet.instance.settings;
		int code = 0;
		int statusID = 0;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if((code = settings.getPoints()) < 0)
			{
				code = 0;
			}

			dos.writeInt(code);

			// Each slot must be an int[] with at least two entries. Only indexes 0 and 1 are
			// saved, and loadCharacters rebuilds each slot as a two-element array.
			int s = settings.getSlots().size();
			Vector tmpSlots = settings.getSlots();
			dos.writeInt(s);

			for(int i = 0; i < s; i++)
			{
				int[] state = (int[]) tmpSlots.elementAt(i);
				dos.writeInt(state[0]);
				dos.writeInt(state[1]);
			}

			// Write the data to the record store
			writeRecord(settingsStore,
				baos.toByteArray(), 7);

			/*
			 * Also we have to close the streams that are associated with the
			 * object we are currently saving and then we close the object as
			 * well (these closes are shown directly below).
			 */
			dos.close();
			baos.close();
			baos = null;
			dos = null;
		}
		catch(Exception e)
		{
		}
		// Closed outside the try, so the handle is released even when writing fails.
		closeStore(settingsStore);
		settingsStore = null;
	}

	/*-------------------------------------------------------------------------*/
	final void loadCharacters(RecordStore saveStore)
	{
		// Reads records 1 to 6 into the roster heroes at the same list positions, then reads
		// record 7 into settings. It closes the passed store only on success, and any exception
		// silently skips the rest.
		Inventory settings = RPGMIDlet.instance.settings;
		int rand = 0;

		try
		{
			int heroID = 0;
			// Emptied here, while refreshActive is called only after all six slots. An exception
			// in between skips that call and leaves the list empty.
			RPGMIDlet.instance.roster.activeHeroes.removeAllElements();
			for(int i = 1; i < 7; i++)
			{
				Hero temp = null;

				byte[] tmpBytes =
					saveStore.getRecord(i);
				ByteArrayInputStream bais =
					new ByteArrayInputStream(tmpBytes);
				DataInputStream dis = new DataInputStream(bais);

				if(i - 1 < RPGMIDlet.instance.roster.heroes.size())
				{
					temp = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(i - 1);
				}
				Vector statuses = new Vector();

				// A present record with no hero at this position leaves temp null, and the
				// resulting exception aborts the remaining slots and record 7.
				if(dis.readBoolean())
				{
					heroID = dis.readInt();
					// Slots are matched by list position, so the saved id overwrites the hero's
					// current one.
					temp.setId(heroID);

					temp.setLevel(dis.readInt());
					temp.setDodgeBonus(dis.readInt());
					temp.setLuckBonus(dis.readInt());
					temp.setHitBonus(dis.readInt());
					temp.setResistBonus(dis.readInt());
					temp.setPoison(dis.readInt());
					temp.setCounter(dis.readInt());
					temp.setShield(dis.readInt());
					temp.setMp(dis.readInt());
					temp.setHpBonus(dis.readInt());
					temp.setAttackBonus(dis.readInt());
					temp.setExp(dis.readInt());
					temp.setExpToNext(dis.readInt());
					temp.setRank(dis.readInt());
					temp.setMagicBonus(dis.readInt());
					temp.setDefenseBonus(dis.readInt());
					temp.setExtra(dis.readInt());
					temp.setLevelBonus(dis.readInt());
					temp.setMaxLevel(dis.readInt());

					if(dis.readInt() == 1)
					{
						temp.setActive(true);
					}
					else
					{
						temp.setActive(false);
					}

					// The item count comes from the record, so setItemSlot must accept indexes 0
					// to total - 1.
					int total = dis.readInt();
					for(int j = 0; j < total; j++)
					{
						temp.setItemSlot(j, dis.readInt());
					}

					int s = dis.readInt();
					for(int j = 0; j < s; j++)
					{
						statuses.addElement(dis.readUTF());
					}
					temp.setStatusList(statuses);
				}
				dis.close();
				bais.close();
			} // for
			RPGMIDlet.instance.roster.refreshActive();

			// Points and slots
			byte[] tmpBytes = saveStore.getRecord(7);
			ByteArrayInputStream bais =
				new ByteArrayInputStream(tmpBytes);
			DataInputStream dis = new DataInputStream(bais);

			Vector customSlotIndexes = new Vector();
			settings.setPoints(dis.readInt());
			// rand is the saved slot count. Each slot becomes a two-int array in saved order
			// before setSlots replaces the list.
			rand = dis.readInt();

			for(int i = 0; i < rand; i++)
			{
				int[] slot = new int[]{dis.readInt(), dis.readInt()};
				customSlotIndexes.addElement(slot);
			}
			settings.setSlots(customSlotIndexes);

			dis.close();
			bais.close();

			closeStore(saveStore);
			saveStore = null;
		}
		catch(Exception e)
		{
		}
	}

	/*-------------------------------------------------------------------------*/
	final void loadGame(PlayerData pData)
	{
		// loadCharacters closes its own handle, so a second one is opened for records 8 onward. If
		// the save store is missing, both are null, every read fails silently and pData keeps its
		// earlier values.
		loadCharacters(openSaveStore());
		RecordStore saveStore = openSaveStore();

		try
		{
			// Game state
			DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(saveStore.getRecord(8)));
			// This read order fixes the layout of the rpgData array that saveGame stores as record
			// 8.
			pData.heroId = dis.readUTF();
			pData.stageIndex = dis.readInt();
			pData.col = dis.readByte();
			pData.row = dis.readByte();
			pData.direction = dis.readByte();
			pData.speed = dis.readByte();
			pData.idleTicks = dis.readByte();
			StageData.currentSound = dis.readUTF();

			// Boolean flags
			byte[] flagData = saveStore.getRecord(9);
			for(int i = 0; i < pData.flags.length; i++)
			{
				// Reverses the save encoding: a 0 byte means true.
				pData.flags[i] = (flagData[i] == 0);
			}

			// Counters
			dis = new DataInputStream(
				new ByteArrayInputStream(saveStore.getRecord(10)));
			for(int i = 0; i < pData.counters.length; i++)
			{
				pData.counters[i] = dis.readInt();
			}

			// Per-id state records
			for(int i = 0; i < pData.ids.length; i++)
			{
				// Saved bytes are copied into the array getStatBytes returns, so that array must
				// be at least as long as the record. A longer record throws and stops the
				// remaining ids, and ids with no array are skipped.
				byte[] tmpBytes = saveStore.getRecord(11 + i);
				if(pData.getStatBytes(pData.ids[i]) != null)
				{
					System.arraycopy(tmpBytes, 0, pData.getStatBytes(pData.ids[i]), 0, tmpBytes.length);
				}
			}
		}
		catch(Exception e)
		{
		}
		// closeStore ignores null, so this also runs when the open failed.
		closeStore(saveStore);
	}

	/*-------------------------------------------------------------------------*/
	final boolean saveUpgrades(boolean newU, boolean draw)
	{
		int num = 8;

		// This open only proves the store can be created and is closed at once, since the helpers
		// open their own handles. A failed open returns false.
		RecordStore saveStore = openOrCreateStore(upgradeStoreName);

		if(draw == true)
		{
			graphics.drawImage(saveBar, barX, barY, 0);
			screen.flush();
		}
		try
		{
			if(saveStore != null)
			{
				closeStore(saveStore);
				saveStore = null;
				saveCharacters(upgradeStoreName);
				if(draw == true)
				{
					// Fixed bar lengths of 70 and 100 pixels, independent of maxSlots.
					drawProgress(70, barX, barY);
				}
				saveWorldMap(upgradeStoreName);
				if(draw == true)
				{
					drawProgress(100, barX, barY);
				}
				saveStore = openOrCreateStore(upgradeStoreName);
				writeFlag(saveStore, num, newU);
				closeStore(saveStore);
				return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/*-------------------------------------------------------------------------*/
	final boolean restoreFromBackup(RecordStore store, boolean newU)
	{
		// Copies records 1 to 7 of the given store into the init store and adds the flag as record
		// 8. Any RecordStoreException, such as a missing source record, returns false and leaves
		// the source open.
		Vector tmp = new Vector();

		try
		{
			for(int i = 1; i <= 7; i++)
			{
				tmp.addElement(store.getRecord(i));
			}
			store.closeRecordStore();

			RecordStore newStore = openOrCreateStore(initStoreName);
			for(int i = 1; i <= 7; i++)
			{
				writeRecord(newStore, (byte[]) tmp.elementAt(i - 1), i);
			}
			writeFlag(newStore, 8, newU);
			newStore.closeRecordStore();
			newStore = null;
			return true;
		}
		catch(RecordStoreNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(RecordStoreException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/*--------------------------------------------------------------------------*/
	private static void writeRecord(
		RecordStore store, byte[] data, int recordNo)
	{
		try
		{
			// A number past the current count is appended. This assumes records are written in
			// ascending order with none deleted, so that the new record gets number recordNo; for
			// example a 7-record store asked for record 8 appends it. All failures, including a
			// null store, are swallowed.
			if(recordNo > store.getNumRecords())
			{
				// The record does not exist yet, append it
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(recordNo, data, 0, data.length);
			}
		}
		catch(RecordStoreNotOpenException e)
		{
		}
		catch(RecordStoreFullException e)
		{
		}
		catch(RecordStoreException e)
		{
		}
		catch(Exception e)
		{
		}
	}

	/*--------------------------------------------------------------------------*/
	final RecordStore openInitStore()
	{
		RecordStore initStore = null;

		try
		{
			// The list is checked first, so a missing store gives null instead of being created.
			// The caller must close the returned handle.
			if(storeExists(initStoreName))
			{
				initStore = RecordStore.openRecordStore(initStoreName, false);
			}
		}
		catch(RecordStoreFullException e)
		{
		}
		catch(RecordStoreNotFoundException e)
		{
		}
		catch(RecordStoreException e)
		{
		}
		return initStore;
	}

	/*--------------------------------------------------------------------------*/
	final RecordStore openSaveStore()
	{
		RecordStore initStore = null;

		try
		{
			// Same pattern as openInitStore, applied to the save store.
			if(storeExists(saveStoreName))
			{
				initStore = RecordStore.openRecordStore(saveStoreName, false);
			}
		}
		catch(RecordStoreFullException e)
		{
		}
		catch(RecordStoreNotFoundException e)
		{
		}
		catch(RecordStoreException e)
		{
		}
		return initStore;
	}

	/*--------------------------------------------------------------------------*/
	final RecordStore openUpgradeStore()
	{
		RecordStore initStore = null;

		try
		{
			if(storeExists(upgradeStoreName))
			{
				initStore = RecordStore.openRecordStore(upgradeStoreName, false);
			}
		}
		catch(RecordStoreFullException e)
		{
		}
		catch(RecordStoreNotFoundException e)
		{
		}
		catch(RecordStoreException e)
		{
		}
		return initStore;
	}

	/*--------------------------------------------------------------------------*/
	final RecordStore openOrCreateUpgradeStore()
	{
		RecordStore initStore = null;

		try
		{
			// Opens the store by name, vendor and suite, the form that never creates one.
			// PlayerData.gameislive is passed as the vendor, and "Vendor" is tried only when that
			// store is not found; null comes back when both attempts fail.
			initStore = RecordStore.openRecordStore(
				upgradeStoreName, PlayerData.gameislive, PlayerData.appName);
		}
		catch(RecordStoreNotFoundException e)
		{
			try
			{
				initStore = RecordStore.openRecordStore(
					upgradeStoreName, "Vendor", PlayerData.appName);
			}
			catch(RecordStoreNotFoundException ee)
			{
			}
			catch(RecordStoreException ee)
			{
			}
		}
		catch(RecordStoreException e)
		{
		}
		return initStore;
	}

	/*--------------------------------------------------------------------------*/
	private void drawProgress(int num, int x, int y)
	{
		// Paints num steps one pixel apart from x + 7, y + 15: frame 0 first, frame 2 last and
		// frame 1 between. For num 3 that is frames 0, 1 and 2 at x + 7, x + 8 and x + 9; num 1
		// paints only frame 0, and num 0 paints nothing but still flushes.
		for(int i = 0; i < num; i++)
		{
			if(i == 0)
			{
				progressBar.setFrame(0);
			}
			else if(i == num - 1)
			{
				progressBar.setFrame(2);
			}
			else
			{
				progressBar.setFrame(1);
			}

			progressBar.setPosition(x + 7 + i, y + 15);
			progressBar.paint(graphics);
		}
		screen.flush();
	}

	/*-------------------------------------------------------------------------*/
	private static RecordStore openOrCreateStore(String storeName)
	{
		RecordStore rs = null;

		// Names longer than 32 characters, the MIDP limit, are refused with null.
		if(storeName.length() > 32)
		{
			return null;
		}
		try
		{
			// Creates the store if it is missing. AUTHMODE_ANY with writable false lets other
			// suites read it but not write it, and any failure returns null.
			rs = RecordStore.openRecordStore(storeName, true,
				RecordStore.AUTHMODE_ANY, false);
		}
		catch(RecordStoreFullException e)
		{
		}
		catch(RecordStoreNotFoundException e)
		{
		}
		catch(RecordStoreException e)
		{
		}
		return rs;
	}

	/*--------------------------------------------------------------------------*/
	public static void closeStore(RecordStore r)
	{
		// Silent and null-tolerant, so callers can pass a handle whose open may have failed.
		if(r != null)
		{
			try
			{
				r.closeRecordStore();
			}
			catch(RecordStoreNotOpenException e)
			{
			}
			catch(RecordStoreException e)
			{
			}
		}
	}

	/*--------------------------------------------------------------------------*/
	private static boolean storeExists(String nameOfStore)
	{
		// listRecordStores covers only this suite's stores and returns null when there are none.
		String[] listOfStores = RecordStore.listRecordStores();

		if(listOfStores != null)
		{

			// Look through all existing stores to find if what we are
			// searching for exists.  Return the possible results
			for(int i = 0; i < listOfStores.length; i++)
			{
				if(listOfStores[i].equals(nameOfStore))
				{
					return true;
				}
			}
		}
		return false;
	}

	/*--------------------------------------------------------------------------*/
	final boolean hasPendingUpgrade()
	{
		// Reports a pending upgrade when the store has at least 8 records and record 8 does not
		// read true. An unreadable record 8 also counts as pending, because readFlag then returns
		// false.
		int num = 8;
		RecordStore upgradeStore = openOrCreateUpgradeStore();
		boolean result = false;

		if(upgradeStore != null)
		{
			try
			{
				int total = 0;
				if((total = upgradeStore.getNumRecords()) >= num)
				{
					result = !readFlag(upgradeStore, num);
				}
			}
			catch(Exception e)
			{
			}
			closeStore(upgradeStore);
			upgradeStore = null;
		}
		return result;
	}

	/*--------------------------------------------------------------------------*/
	final boolean hasInitData(boolean verify)
	{
		// Without verify only the record count matters; with verify the flag in record 8 must also
		// read false.
		int num = 8;
		RecordStore initStore = openInitStore();
		boolean result = false;

		if(initStore != null)
		{
			try
			{
				int total = 0;
				if((total = initStore.getNumRecords()) >= num)
				{
					if(verify == true)
					{
						result = true;
						if(readFlag(initStore, num))
						{
							result = false;
						}
					}
					else
					{
						result = true;
					}
				}
			}
			catch(RecordStoreNotOpenException e)
			{
			}
			closeStore(initStore);
			initStore = null;
		}
		return result;
	}

	/*--------------------------------------------------------------------------*/
	final boolean hasSaveGame(boolean verify)
	{
		// The count threshold and flag position are 8 + maxSlots, where saveGame writes its
		// closing flag.
		int num = 8 + PlayerData.maxSlots;
		RecordStore saveStore = openSaveStore();
		boolean result = false;

		if(saveStore != null)
		{
			try
			{
				int total = 0;
				if((total = saveStore.getNumRecords()) >= num)
				{
					if(verify == true)
					{
						result = true;
						if(readFlag(saveStore, num))
						{
							result = false;
						}
					}
					else
					{
						result = true;
					}
				}
			}
			catch(RecordStoreNotOpenException e)
			{
			}
			closeStore(saveStore);
			saveStore = null;
		}
		return result;
	}

	/*--------------------------------------------------------------------------*/
	final boolean hasUpgradeData(boolean verify)
	{
		// Same test as hasInitData on the upgrade store's record 8, which saveUpgrades writes; any
		// exception leaves the result false.
		int num = 8;
		RecordStore saveStore = openUpgradeStore();

		boolean result = false;

		if(saveStore != null)
		{
			try
			{
				int total = 0;
				if((total = saveStore.getNumRecords()) >= num)
				{
					if(verify == true)
					{
						result = true;
						if(readFlag(saveStore, num))
						{
							result = false;
						}
					}
					else
					{
						result = true;
					}
				}
			}
			catch(Exception e)
			{
			}
			closeStore(saveStore);
			saveStore = null;
		}
		return result;
	}

	/*--------------------------------------------------------------------------*/
	private static boolean readFlag(RecordStore rs, int num)
	{
		try
		{
			// Any failure, including an empty record that throws EOFException, returns false,
			// which callers cannot tell apart from a stored false.
			byte[] data = rs.getRecord(num);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			return dis.readBoolean();
		}
		catch(RecordStoreNotOpenException e)
		{
		}
		catch(InvalidRecordIDException e)
		{
		}
		catch(RecordStoreException e)
		{
		}
		catch(IOException e)
		{
		}
		return false;
	}
}
