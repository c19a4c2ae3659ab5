/*
 * Builds one game map from a shared binary text stream and also loads standalone common events
 * from per-id resources. The constructor reads the header fields, then the tile grids, then a
 * tagged event stream, all from one stream in that fixed order. Events are assembled bottom-up:
 * the current command, page, map event and numbered branch lists are held in fields and joined as
 * tags arrive. Static methods manage one shared music player and a separate effect player for all
 * maps. sortByY orders actor lists by their vertical position.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import current.CardLookup;

public final class StageData {
	/**
	 * Map size in 16-pixel tiles; the tile layers and the cells and cellFlags grids use these
	 * dimensions.
	 */
	public int width ;
	public int height ;  
	/**
	 * Tile counts shifted left by 4, so a 20-tile-wide map is 320 pixels wide.
	 */
	public int pixelWidth ;  
	public int pixelHeight ;
	
	/**
	 * Tile sheet file names; loadImagesAndLayers reads the first three entries for layers 0, 1 and
	 * 2.
	 */
	private String[] mapNames;
	
	/**
	 * Finished MapEvent objects, appended by tag 101 in the order they appear in the stream.
	 */
	public Vector events = new Vector();
	
	/**
	 * One byte per tile, indexed [row][col], read before the three layer grids.
	 */
	public byte[][] cells ;
	/**
	 * Allocated with the same shape as cells, zero-filled; no code here writes to it.
	 */
	public byte[][] cellFlags;
	
	/**
	 * Rows of 7 bytes of which only the first five are read; byte 0 becomes the static tile of a
	 * layer-0 animated tile.
	 */
	public byte[][] bgAnimations; 
	public byte[][] midAnimations ;
	public byte[][] fgAnimations ;
	/**
	 * Actors grouped by their layer value through addSprite.
	 */
	public Vector layer1Sprites = new Vector();
	public Vector layer2Sprites = new Vector();
	public Vector layer3Sprites = new Vector();
	/**
	 * Parallel arrays of equal length, left null when the stream gives a count of zero.
	 */
	int[] encounterTeams;
	int[] encounterRates;
	/**
	 * Step-count settings read straight from the header and kept as read.
	 */
	int encounterMinSteps;
	int encounterStepRange;
	/**
	 * Shared by every map: playSound restarts it if it exists, and fadeOutMusic closes it and sets
	 * it to null.
	 */
	public static Player musicPlayer ;
	static Player sfxPlayer;
	/**
	 * Last file given to playSound; fadeOutMusic resets it to an empty string.
	 */
	static String currentSound ;
	String name ;
	int index ;
	byte spriteLayer ;
	byte[] data;
	TiledLayer layer0;
	TiledLayer layer1;
	TiledLayer layer2;
	private Image tileImage0;
	private Image tileImage1;
	private Image tileImage2;
	/**
	 * Builder state for readEvents, valid only while the event stream is being parsed.
	 */
	private MapEvent currentMapEvent;
	private EventPage currentSection;
	private Transition currentEvent;
	private Vector currentList;
	
	/**
	 * Branch lists in ten numbered slots; tags 113 to 115 and 110 to 112 open a slot, tags 116 to
	 * 121 fill it, and a later command takes it.
	 */
	private Vector[] eventsA;
	private Vector[] eventsB;
	private Vector[] eventsC;
	private Vector[] eventsD;
	private Vector[] eventsE;
	private Vector[] eventsF;
	/**
	 * Card list filled by tag 109, handed to the next Message built by tag 3.
	 */
	private Vector pendingList = null;

	/**
	 * Reads from the shared stream in a fixed order, so each read has to match the file layout. If
	 * the header throws, the error is printed and loading goes on from the current stream
	 * position.
	 */
	public StageData(int idx) {
		eventsA = new Vector[10];
		eventsB = new Vector[10];
		eventsC = new Vector[10];
		eventsD = new Vector[10];
		eventsE = new Vector[10];
		eventsF = new Vector[10];
		DataInputStream in = GameScreen.instance.textStream;
		try {
			index = idx;
			// Leading string is read and discarded.
			in.readUTF();

			int count = in.readInt();
			mapNames = new String[count];

			for (int i = 0; i < mapNames.length; i++) {
				mapNames[i] = in.readUTF();
			}

			count = in.readByte();
			bgAnimations = new byte[count][7];

			for (int i = 0; i < bgAnimations.length; i++) {
				for (int j = 0; j < 5; j++) {
					bgAnimations[i][j] = in.readByte();
				}
			}

			count = in.readByte();
			midAnimations = new byte[count][7];

			for (int i = 0; i < midAnimations.length; i++) {
				for (int j = 0; j < 5; j++) {
					midAnimations[i][j] = in.readByte();
				}
			}

			count = in.readByte();
			fgAnimations = new byte[count][7];

			for (int i = 0; i < fgAnimations.length; i++) {
				for (int j = 0; j < 5; j++) {
					fgAnimations[i][j] = in.readByte();
				}
			}

			spriteLayer = in.readByte();
			width = in.readInt();
			height = in.readInt();
			// value not used
			in.readInt();

			// Both encounter arrays share this one count: teams first, then rates.
			count = in.readInt();
			if (count > 0) {
				encounterTeams = new int[count];
				for (int i = 0; i < count; i++) {
					encounterTeams[i] = in.readInt();
				}

				encounterRates = new int[count];
				for (int i = 0; i < count; i++) {
					encounterRates[i] = in.readInt();
				}
			}

			encounterMinSteps = in.readInt();
			encounterStepRange = in.readInt();
			name = in.readUTF();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tile grids and then events follow the header on the same stream, so these two calls must
		// stay in this order.
		loadImagesAndLayers(in);
		readEvents(in);
	}

	/**
	 * If a player already exists it is only restarted and filename is ignored; a new player is
	 * created only when none exists and the name is not empty. Nothing plays while
	 * OptionsScreen.soundEnabled is false.
	 */
	public static void playSound(String filename, int loopCount) {
		if (musicPlayer != null) {
			try {
				if(OptionsScreen.soundEnabled)
					musicPlayer.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		} else if (!filename.equals("")) {
			// Takes the text after the first dot, so "town.mid" gives "mid"; an extension not
			// listed leaves type null.
			String dot = filename.substring(filename.indexOf(".") + 1,
					filename.length());
			String type = null;
			if (dot.toLowerCase().equals("mid")) {
				type = "audio/midi";
			} else if (dot.toLowerCase().equals("wav")) {
				type = "audio/x-wav";
			} else if (dot.toLowerCase().equals("mp3")) {
				type = "audio/mpeg";
			}
			
			// Recorded even when sound is disabled and no player gets created.
			currentSound = filename ;
			try {
				if(OptionsScreen.soundEnabled){
				musicPlayer = Manager.createPlayer(
						"".getClass()
								.getResourceAsStream(
										new StringBuffer().append("/voice/sound/")
												.append(filename).toString()),
						type);
				musicPlayer.realize();
				musicPlayer.setLoopCount(loopCount);
				musicPlayer.prefetch();
				musicPlayer.start();
				
				// Volume is applied after start, taken from the current option setting.
				VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
				vc.setLevel(OptionsScreen.getVolume());
				}
			} catch (IOException ioe) {
				System.out.println("");
			} catch (MediaException me) {
				System.out.println("");
			} catch (Exception e) {
				System.out.println("");
				return;
			}

			
		}
	}

	public static void stopSound() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * With isOut true, the volume drops in speed equal steps one second apart, so speed must be
	 * positive. For example, level 100 and speed 4 give a step of 25 and about four seconds of
	 * blocking before the stop. The player is then stopped, closed and dropped, so the next
	 * playSound builds a new one.
	 */
	public static void fadeOutMusic(boolean isOut, int speed) {
		currentSound = "";
		if (musicPlayer != null) {
			try {
				if (isOut) {
					VolumeControl vc = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");				
					int currentLevel = vc.getLevel();
					int newLevel = currentLevel / speed;
					int aux = 0;
					while (aux < speed) {
						currentLevel -= newLevel;
						vc.setLevel(currentLevel);
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						aux++;
					}
				}
				// Also reached when isOut is false, giving an immediate stop with no fade.
				musicPlayer.stop();
				musicPlayer.close();

			} catch (MediaException e) {
				e.printStackTrace();
			}
			musicPlayer = null;
		}
	}

	
	/**
	 * Stops and releases the effect player; later calls do nothing until it is set again.
	 */
	public static void stopSfx() {
		if (sfxPlayer != null) {
			try {
				sfxPlayer.stop();
				sfxPlayer.close();
			} catch (MediaException e) {
				e.printStackTrace();
			}

			sfxPlayer = null;
		}

	}

	
	/**
	 * Needs at least three map names and the width and height read by the constructor. Any error
	 * is printed and leaves the layers partly filled.
	 */
	private void loadImagesAndLayers(DataInputStream in) {
		try {

			tileImage0 = GameScreen.instance.loadImage(new StringBuffer()
					.append("/images/map/").append(mapNames[0]).toString()); // carga
																				// el
																				// mapa
			tileImage1 = GameScreen.instance.loadImage(new StringBuffer()
					.append("/images/map/").append(mapNames[1]).toString());
			tileImage2 = GameScreen.instance.loadImage(new StringBuffer()
					.append("/images/map/").append(mapNames[2]).toString());

			// Each layer uses 16 by 16 pixel tiles, which matches the shift by 4 below.
			layer0 = new TiledLayer(width, height, tileImage0, 16, 16);
			layer1 = new TiledLayer(width, height, tileImage1, 16, 16);
			layer2 = new TiledLayer(width, height, tileImage2, 16, 16);

			pixelWidth = width << 4; // realiza multiplo
			pixelHeight = height << 4;
			int row;
			int col;
			cellFlags = new byte[height][width];
			cells = new byte[height][width];
			// TiledLayer hands out animated tile indices -1, -2 and onward in creation order, so
			// animation row i maps to tile index -(i+1) in that layer.
			for (int i = 0; i < bgAnimations.length; i++) {
				layer0.createAnimatedTile(bgAnimations[i][0]);
			}

			for (int i = 0; i < midAnimations.length; i++) {
				layer1.createAnimatedTile(midAnimations[i][0]);
			}

			for (int i = 0; i < fgAnimations.length; i++) {
				layer2.createAnimatedTile(fgAnimations[i][0]);
			}

			// The byte grid is read row by row before the short grids of the three layers.
			for (row = 0; row < height; row++) {
				for (col = 0; col < width; col++) {
					cells[row][col] = in.readByte(); // Carga los bytes
				}
			}
			readLayerCells(width, height, in, layer0);
			readLayerCells(width, height, in, layer1);
			readLayerCells(width, height, in, layer2);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("");
		}

	}

	/**
	 * Reads width times height shorts row by row into the layer; setCell takes the column first.
	 * On an exception the rest of the cells are left as they were.
	 */
	private static void readLayerCells(int width, int height,
			DataInputStream in, TiledLayer layer) {
		try {
			int row;
			int col;
			for (row = 0; row < height; row++) {
				for (col = 0; col < width; col++) { // aqui los tiles
					layer.setCell(col, row, in.readShort());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the actor to the list for layer 1, 2 or 3; an actor with any other layer value is not
	 * stored.
	 */
	final void addSprite(Actor sprite) {
		switch (sprite.layer) {
		case 1:
			layer1Sprites.addElement(sprite);
			break;
		case 2:
			layer2Sprites.addElement(sprite);
			break;
		case 3:
			layer3Sprites.addElement(sprite);
			break;

		}
	}

	/**
	 * Bubble sort by ascending getY. The flag is set when a pass swaps something, and the loop
	 * stops after a pass with no swaps. Actors with equal Y are never swapped, so they keep their
	 * order.
	 */
	static void sortByY(Vector actors) {

		boolean isSorted = true;

		int i = 0;
		while ((i < actors.size() - 1) && isSorted) {
			isSorted = false;
			for (int j = 0; j < (actors.size() - i - 1); j++) {
				Actor currentActor = (Actor) actors.elementAt(j);
				Actor actor = (Actor) actors.elementAt(j + 1);

				if (actor.getY() < currentActor.getY()) {
					actors.setElementAt(currentActor, j + 1);
					actors.setElementAt(actor, j);
					isSorted = true;
				}
			}
			i++;
		}
	}

	/**
	 * Reads one tag byte at a time until the stream reports no more bytes. Command tags build
	 * currentEvent, tag 106 adds it to the current page, and tags 116 to 121 add it to a numbered
	 * branch slot. If an exception occurs, the rest of the stream is dropped and the events
	 * already built are kept.
	 */
	private void readEvents(DataInputStream in) {
		try {
			int index = 0;
			int index2 = 0;
			

			while (in.available() > 0) {
				byte hashCode = in.readByte();
				
				switch (hashCode) {
				 // Menu command; when the flag is set, a slot index and three booleans choose
				 // which of branch lists A, B and C it takes.
				 case 2: {
					int eventID = in.readInt();
					boolean src2 = false;
					Vector eventA = null;
					Vector eventB = null;
					Vector eventC = null;

					if ((src2 = in.readBoolean()) == true) {

						int listIndex = in.readInt();

						if (in.readBoolean()) {
							eventA = eventsA[listIndex];
						}

						if (in.readBoolean()) {
							eventB = eventsB[listIndex];
						}

						if (in.readBoolean()) {
							eventC = eventsC[listIndex];
						}

						currentEvent = new MenuData(new int[] { eventID }, eventA,
								eventB, eventC);

						// Slots A and B are cleared so later tags can open them again.
						eventsA[listIndex] = null;
						eventsB[listIndex] = null;

					} else {
						currentEvent = new MenuData(new int[] { eventID }, null, null, null);
					}
				}
					break; 
				// Message command; the two trailing ints also overwrite the method-level index.
				case 3:
					String src = in.readUTF();
					String eventName = in.readUTF();
					String priceText = in.readUTF();
					String quantityText = in.readUTF();
					String tooMuchText = in.readUTF();
					String noMoneyText = in.readUTF();
					index = in.readInt();
					int outro = in.readInt();
					currentEvent = new Message(pendingList, src, eventName, priceText,
							quantityText, tooMuchText, noMoneyText, index, outro); 
					break; 
				case 9:
					currentEvent = new ScriptRunner(currentList, in);
					break;

				// Choice command that takes lists D, E and F from the given slot and then clears
				// that slot.
				case 19:
					int src3 = in.readInt(); 
					String eName = in.readUTF(); 
					String nomCard = in.readUTF(); 
					String cName = in.readUTF();
					int sValue = in.readInt();
					int szValue = in.readInt();


					currentEvent = new ChoiceMenu(eventsD[src3],
							eventsE[src3], eventsF[src3], eName, nomCard, cName, sValue,
							szValue);
					eventsD[src3] = null;
					eventsE[src3] = null;
					eventsF[src3] = null;

					break;
				// Condition on branch slots A and B. Kinds 0 to 4 read two ints, kinds 5 and 7
				// read one int, and kind 6 reads two strings. Any other kind reads nothing and
				// leaves currentEvent as it was.
				case 37:

					index2 = in.readInt();
					byte src4 = in.readByte();
					switch (src4) {
					case 0:
						index = in.readInt();
						outro = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, outro, src4);
						break;

					case 1:
						index = in.readInt();
						outro = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, outro, src4);

						break;
					case 2:
						index = in.readInt();
						outro = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, outro, src4);

						break;
					case 3:
						index = in.readInt();
						outro = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, outro, src4);

						break;
					case 4:
						index = in.readInt();
						outro = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, outro, src4);

						break;
					case 5:
						index = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, src4);
						
						break;
					case 6:
						src = in.readUTF();
						eventName = in.readUTF();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								src, eventName, src4);

						break;
					case 7:
						index = in.readInt();
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								index, src4);

						break;
					}

					eventsA[index2] = null;
					eventsB[index2] = null;

					break;

				// Tags 100 to 104 build structure: 100 starts a map event, 102 starts a page, 104
				// adds the page to the event, and 101 stores the event.
				case 100:
					currentMapEvent = new MapEvent(this);
					break;
				case 101:
					events.addElement(currentMapEvent);
					break;

				// Page type 1 attaches the current script list; other values after type 0 leave
				// currentSection unchanged.
				case 102:
					switch (in.readByte()) {
					case 0:
						currentSection = new EventPage(currentMapEvent, null);
						break;
					case 1:
						currentSection = new EventPage(currentMapEvent, currentList);
						break;
					default:
						break;
					}
					break;
				case 103:
					currentList = new Vector();
					break;
				case 104:
					currentMapEvent.pages.addElement(currentSection);
					break;
				case 105:
					// Effect subtypes 0, 1 and 13 have their own classes; every other subtype goes
					// to StageEffect along with its number.
					byte effectType = in.readByte();
					switch (effectType) {
					case 0:
						currentEvent = new SaveHeader(in);
						break;
					case 1:
						currentEvent = new StoryEntry(in);
						break;
					case 13:
						currentEvent = new EffectSprite(in);
						break;
					default:
						currentEvent = new StageEffect(in, effectType);
						break;
					}
					break;
				case 106:
					currentSection.commands.addElement(currentEvent);
					break;

				case 107:
					currentList.addElement(new ScriptOp(in));
					break;

				// Tags 108 and 109 build the card list that the next Message takes.
				case 108:
					pendingList = new Vector();
					break;

				case 109:
					
					pendingList.addElement(CardLookup.getCard(in.readInt()));
					break;

				case 110:
					
					eventsD[in.readInt()] = new Vector();
					break;

				case 111:
					eventsE[in.readInt()] = new Vector();
					break;

				case 112:
					eventsF[in.readInt()] = new Vector();
					break;

				case 113:
					eventsA[in.readInt()] = new Vector();
					break;

				case 114:
					eventsB[in.readInt()] = new Vector();
					break;

				case 115:
					eventsC[in.readInt()] = new Vector();
					break;

				case 116:
					eventsD[in.readInt()].addElement(currentEvent);
					break;

				case 117:
					eventsE[in.readInt()].addElement(currentEvent);
					break;

				case 118:
					eventsF[in.readInt()].addElement(currentEvent);
					break;

				case 119:
					eventsA[in.readInt()].addElement(currentEvent);
					break;

				case 120:
					eventsB[in.readInt()].addElement(currentEvent);
					break;

				case 121:
					eventsC[in.readInt()].addElement(currentEvent);
					break;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	/**
	 * Reads the resource "/text/ce" plus the id, so id 5 reads "/text/ce5". Uses local builder
	 * state and a subset of the map tags; it does not handle tags 100 to 102 or 104. Branch slots
	 * are not cleared after a command takes them. Returns null when reading throws, including when
	 * the resource is missing.
	 */
	public static EventPage loadCommonEvent(int eventID) {
		Transition currentEvent = null;
		Vector currentList = null;
		EventPage currentSection = null;
		Vector[] eventsA = new Vector[10];
		Vector[] eventsB = new Vector[10];
		Vector[] eventsC = new Vector[10];
		Vector[] eventsD = new Vector[10];
		Vector[] eventsE = new Vector[10];
		Vector[] eventsF = new Vector[10];
		Vector pendingList = null;
		InputStream rais1 = "".getClass().getResourceAsStream(
				new StringBuffer().append("/text/ce").append(eventID)
						.toString());
		DataInputStream in = new DataInputStream(rais1);
		int index2 = 0;
		try {
			// The header byte and short go straight to the single page that receives every command
			// added by tag 106.
			currentSection = new EventPage(in.readByte(), in.readShort());
			while (in.available() > 0) {
				byte hashCode = in.readByte();
				switch (hashCode) {
				 case 2: {
						int eventID1 = in.readInt();
						boolean src2 = false;
						Vector eventA = null;
						Vector eventB = null;
						Vector eventC = null;

						if ((src2 = in.readBoolean()) == true) {

							int listIndex = in.readInt();

							if (in.readBoolean()) {
								eventA = eventsA[listIndex];
							}

							if (in.readBoolean()) {
								eventB = eventsB[listIndex];
							}

							if (in.readBoolean()) {
								eventC = eventsC[listIndex];
							}

							currentEvent = new MenuData(new int[] { eventID1 }, eventA,
									eventB, eventC);

						} else {
							currentEvent = new MenuData(new int[] { eventID1 }, null, null, null);
						}
					}
						break; 
				case 3:
					String face = in.readUTF();
					String title = in.readUTF();
					String priceText = in.readUTF();
					String quantityText = in.readUTF();
					String tooMuchText = in.readUTF();
					String noMoneyText = in.readUTF();
					int index = in.readInt();
					int outro = in.readInt();
					currentEvent = new Message(pendingList, face, title, priceText,
							quantityText, tooMuchText, noMoneyText, index, outro); 
					break; 
				case 9:
					currentEvent = new ScriptRunner(currentList, in);
					break;

				case 19:
					int eventID2 = in.readInt(); 
					String eName = in.readUTF(); 
					String eName1 = in.readUTF(); 
					String eName2 = in.readUTF();
					int oneValue = in.readInt();
					int secondValue = in.readInt();

					currentEvent = new ChoiceMenu(eventsD[eventID2],
							eventsE[eventID2], eventsF[eventID2], eName, eName1, eName2, oneValue,
							secondValue); 

					break;
				case 37:

					index2 = in.readInt();
					byte src4 = in.readByte();
					// Same operand layout as in readEvents, with the reads done inside each
					// constructor call in argument order.
					switch (src4) {
					case 0:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), in.readInt(), src4);
						break;
						
					case 1:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), in.readInt(), src4);
						break;
						
					case 2:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), in.readInt(), src4);
						break;
						
					case 3:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), in.readInt(), src4);
						break;
						
					case 4:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), in.readInt(), src4);
						break;
						
					case 5:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), src4);

						break;
					case 6:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readUTF(), in.readUTF(), src4);

						break;
					case 7:
						currentEvent = new Condition(eventsA[index2], eventsB[index2],
								in.readInt(), src4);

						break;
					}

					break;

				case 103:
					currentList = new Vector();
					break;
			
				case 105:
					byte effectType = in.readByte();
					switch (effectType) {
					case 0:
						currentEvent = new SaveHeader(in);
						break;
					case 1:
						currentEvent = new StoryEntry(in);
						break;
					case 13:
						currentEvent = new EffectSprite(in);
						break;
					default:
						currentEvent = new StageEffect(in, effectType);
						break;
					}
					break;
				case 106:
					currentSection.commands.addElement(currentEvent);
					break;

				case 107:
					currentList.addElement(new ScriptOp(in));
					break;

				case 108:
					pendingList = new Vector();
					break;

				case 109:
					
					pendingList.addElement(CardLookup.getCard(in.readInt()));
					break;

				case 110:
					
					eventsD[in.readInt()] = new Vector();
					break;

				case 111:
					eventsE[in.readInt()] = new Vector();
					break;

				case 112:
					eventsF[in.readInt()] = new Vector();
					break;

				case 113:
					eventsA[in.readInt()] = new Vector();
					break;

				case 114:
					eventsB[in.readInt()] = new Vector();
					break;

				case 115:
					eventsC[in.readInt()] = new Vector();
					break;

				case 116:
					eventsD[in.readInt()].addElement(currentEvent);
					break;

				case 117:
					eventsE[in.readInt()].addElement(currentEvent);
					break;

				case 118:
					eventsF[in.readInt()].addElement(currentEvent);
					break;

				case 119:
					eventsA[in.readInt()].addElement(currentEvent);
					break;

				case 120:
					eventsB[in.readInt()].addElement(currentEvent);
					break;

				case 121:
					eventsC[in.readInt()].addElement(currentEvent);
					break;

				}
			}
			// Closed only after the last tag; the catch below returns null without closing.
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return currentSection;
	}
}
