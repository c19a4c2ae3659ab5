/*
 * Holds one page of a map event: the conditions that make the page active, how its owner's actor
 * should look and move while it is active, and the list of commands it runs when triggered. The
 * first constructor reads all of this, field by field, from GameScreen.instance.textStream, so
 * pages must be built in stream order while that stream is open. checkAndRun is called repeatedly
 * for the owning event: it tests the conditions, copies the page's look onto the owner's actor
 * when the page changes, and starts runCommands for the matching trigger. runCommands then walks a
 * Vector of Transition records and dispatches on each record's kind, and may call itself for
 * nested command lists such as battle outcomes or common events.
 */
package game;

import battle.BattleScene;

import current.CardLookup;
import current.Hero;
import current.Item;
import current.PartyRoster;
import current.RPGMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

public final class EventPage
{
	/**
	 * Position of this page within owner.pages; compared with owner.currentPage to detect that a
	 * different page has just become active.
	 */
	private byte pageIndex;
	
	/**
	 * Global flag index that must be true for the page to be active; a negative value means no
	 * such condition.
	 */
	private short switchId;
	/**
	 * A second global flag index, tested after the self switch; negative disables the test.
	 */
	private short flagSwitchId;
	/**
	 * Counter index whose value must be at least varValue; negative disables the test.
	 */
	private short varId;
	private short varValue;
	/**
	 * Selects one of the owner's four self-switch bits (0 to 3); a negative value means the page
	 * ignores self switches.
	 */
	private byte selfSwitch;
	
	/**
	 * Tile column and row that the owner's actor must reach for trigger type 4 to fire.
	 */
	private byte targetX;
	private byte targetY;
	
	/**
	 * Trigger kind: 1 and 2 react to the hero's position, 3 runs on every active check, 4 waits
	 * for the actor to reach targetX and targetY; 0 is only acted on when the page is run as a
	 * common event. -1 stays if the stream read fails.
	 */
	private byte triggerType = -1;
	private MapEvent owner;
	/**
	 * Transition records executed in order by runCommands; package-visible so the command list can
	 * be filled in after construction.
	 */
	Vector commands = new Vector();
	
	private String spriteName = "";
	private byte frame = 0;
	private byte moveType;
	/**
	 * Defaults used when the stream entry has no extended block: speed and think interval both 4.
	 */
	private byte moveSpeed = 4;
	private byte thinkInterval = 4;
	
	/**
	 * Movement script handed to the actor as its script when this page becomes active; it is
	 * supplied by the caller, not read here.
	 */
	private Vector moveRoute;
	private boolean loopRoute;
	private boolean through;
	private boolean walkAnim;
	private boolean idleAnim;
	/**
	 * When true the actor is marked blank and the cell it stands on has its flags cleared, so the
	 * tile no longer blocks.
	 */
	private boolean passable;
	private boolean fixedDirection;
	private byte layer;
	private boolean grabbable;
	/**
	 * Static and shared by every page: once set, runCommands passes over every command it is
	 * given, including nested lists.
	 */
	public static boolean skipEvents = false;
	/**
	 * Set by a map-transfer command; afterwards checkAndRun stops updating this page's actor,
	 * which belongs to the map that was just discarded.
	 */
	private boolean transferred = false;

	/**
	 * Reads the page header from the shared text stream: the extended flag, trigger, both flag
	 * ids, counter id and threshold, and self switch, then the extended movement and look block
	 * only if the flag was set. The read order must match the stream layout exactly, since a
	 * single skipped field shifts every later value.
	 */
	public EventPage(MapEvent owner, Vector moveRoute)
	{
		try
		{
			this.owner = owner;
			this.moveRoute = moveRoute;
			boolean extended = GameScreen.instance.textStream.readBoolean();
			triggerType = GameScreen.instance.textStream.readByte();
			switchId = GameScreen.instance.textStream.readShort();
			flagSwitchId = GameScreen.instance.textStream.readShort();
			varId = GameScreen.instance.textStream.readShort();
			varValue = GameScreen.instance.textStream.readShort();
			selfSwitch = GameScreen.instance.textStream.readByte();
			// The index is taken from the owner's current page count, so this page must be added
			// to owner.pages only after construction; building two pages before adding either
			// would give them the same index.
			pageIndex = (byte)owner.pages.size();
			if (extended)
			{
				moveSpeed = GameScreen.instance.textStream.readByte();
				thinkInterval = GameScreen.instance.textStream.readByte();
				moveType = GameScreen.instance.textStream.readByte();
				loopRoute = GameScreen.instance.textStream.readBoolean();
				through = GameScreen.instance.textStream.readBoolean();
				spriteName = GameScreen.instance.textStream.readUTF();
				frame = GameScreen.instance.textStream.readByte();
				walkAnim = GameScreen.instance.textStream.readBoolean();
				idleAnim = GameScreen.instance.textStream.readBoolean();
				passable = GameScreen.instance.textStream.readBoolean();
				fixedDirection = GameScreen.instance.textStream.readBoolean();
				layer = GameScreen.instance.textStream.readByte();
				grabbable = GameScreen.instance.textStream.readBoolean();
				targetX = GameScreen.instance.textStream.readByte();
				targetY = GameScreen.instance.textStream.readByte();
			}
		}
		catch (IOException e)
		{
			// A read failure is only printed; fields already read keep their values and the rest
			// keep their defaults.
			e.printStackTrace();
		}
	}

	/**
	 * Builds a page without reading the stream, with only a trigger and a switch; owner stays null
	 * and the command list starts empty.
	 */
	public EventPage(byte triggerType, short switchId)
	{
		this.triggerType = triggerType;
		this.switchId = switchId;
	}

	/**
	 * Decides whether this page is active, applies its look to the owner's actor when it has just
	 * become current, and, if runTriggers is true, runs the commands whose trigger condition
	 * holds. The tests are ANDed in order: global flag, self-switch bit, second flag, counter
	 * threshold; each later test runs only while met is still true. Returns met, whatever the
	 * trigger outcome.
	 */
	public final boolean checkAndRun(boolean runTriggers)
	{
		boolean met = true;
		// For example switchId 5 with flags[5] false makes met false here, and none of the later
		// conditions are even examined.
		if (switchId >= 0)
		{
			met = GameScreen.instance.startInfo.flags[switchId];
		}
		// The bit is read from the owner's byte in map.data, so the switch state is per event and
		// is replaced whenever a map is loaded.
		if ((met) && (selfSwitch >= 0))
		{
			// self switches are bits 1, 2, 4 and 8 of the owner's map data
			boolean selfMet;
			if (selfSwitch == -1)
			{
				selfMet = true;
			}
			else
			{
				byte mapValue = GameScreen.instance.map.data[this.owner.index];
				switch (selfSwitch)
				{
					case 0:
						selfMet = (mapValue & 0x1) != 0;
						break;
					case 1:
						selfMet = (mapValue & 0x2) != 0;
						break;
					case 2:
						selfMet = (mapValue & 0x4) != 0;
						break;
					case 3:
						selfMet = (mapValue & 0x8) != 0;
						break;
					default:
						selfMet = false;
				}
			}
			met &= selfMet;
		}
		if ((met) && (flagSwitchId >= 0))
		{
			met &= GameScreen.instance.startInfo.flags[flagSwitchId];
		}
		// Counter test is greater-or-equal: with varValue 3, counter values 3, 4 and up pass and 2
		// fails.
		if ((met) && (varId >= 0))
		{
			met &= GameScreen.instance.startInfo.counters[varId] >= varValue;
		}
		if (met)
		{
			// Appearance and movement settings are copied only on the check where the page first
			// becomes current, so an actor moving under its script is not reset on every call.
			if (this.owner.currentPage != pageIndex)
			{
				// The name is always overwritten, even with an empty string; with an empty name
				// only the appearance, frame and direction are updated, and the movement settings
				// of the previous page stay on the actor.
				this.owner.actor.name = this.spriteName;
				this.owner.actor.setAppearance(this.owner.actor.name, 3, 4);
				if (!this.spriteName.equals(""))
				{
					this.owner.actor.script = this.moveRoute;
					this.owner.actor.setBaseSpeed(this.moveSpeed);
					this.owner.actor.loopScript = this.loopRoute;
					this.owner.actor.forced = this.through;
					this.owner.actor.thinkInterval = this.thinkInterval;
					this.owner.actor.mode = this.moveType;
					this.owner.actor.script = this.moveRoute;
					this.owner.actor.animate = this.walkAnim;
					this.owner.actor.idleAnimate = this.idleAnim;
					this.owner.actor.blank = this.passable;
					this.owner.actor.frozen = this.fixedDirection;
					this.owner.actor.grabbable = this.grabbable;
					// A layer value of 0 keeps the actor in its current layer list; otherwise it
					// is removed from the list matching its old layer before addSprite files it
					// under the new one, so it is never in two lists at once.
					if (this.layer != 0)
					{
						switch (this.owner.actor.layer)
						{
							case 1:
								this.owner.actor.level.layer1Sprites.removeElement(this.owner.actor);
								this.owner.actor.layer = this.layer;
								this.owner.actor.level.addSprite(this.owner.actor);
								break;
							case 2:
								this.owner.actor.level.layer2Sprites.removeElement(this.owner.actor);
								this.owner.actor.layer = this.layer;
								this.owner.actor.level.addSprite(this.owner.actor);
								break;
							case 3:
								this.owner.actor.level.layer3Sprites.removeElement(this.owner.actor);
								this.owner.actor.layer = this.layer;
								this.owner.actor.level.addSprite(this.owner.actor);
								break;
						}
					}
					// Clearing the cell flags under the actor makes its current tile open; only
					// the tile it occupies at this moment is changed.
					if (this.passable)
					{
						this.owner.actor.level.cellFlags[this.owner.actor.row][this.owner.actor.col] = 0;
					}
				}
				// The same value is passed as both frame and direction.
				this.owner.actor.setFrame(this.frame);
				this.owner.actor.setDirection(this.frame);
			}
			// Recorded after the look is applied so the next check with the same page skips the
			// copy above.
			this.owner.currentPage = this.pageIndex;
			if (runTriggers)
			{
				// Every branch that runs commands first sets the hero to its standing frame so it
				// is not left mid-step while the commands block.
				switch (this.triggerType)
				{
					// Type 3 runs the whole command list on every call in which the page is active
					// and triggers are enabled.
					case 3:
						GameScreen.instance.hero.setStandFrame();
						
						runCommands(this.commands);
						break;
					// Type 1 fires only when the hero has finished its step and stands on the
					// actor's own tile.
					case 1:
						if ((GameScreen.instance.hero.stepRemaining == 0) &&
							(GameScreen.instance.hero.col == this.owner.actor.col) &&
							(GameScreen.instance.hero.row == this.owner.actor.row))
						{
							GameScreen.instance.hero.setStandFrame();
							
							runCommands(this.commands);
						}
						break;
					// Type 2 fires when the hero is blocked and the actor is on the tile the hero
					// faces: 9 pairs with the next column, 6 with the previous column, 3 with the
					// previous row and 0 with the next row.
					case 2:
						if (GameScreen.instance.hero.blocked)
						{
							GameScreen.instance.hero.setStandFrame();
							switch (GameScreen.instance.hero.direction)
							{
								case 9:
									if ((GameScreen.instance.hero.col + 1 == this.owner.actor.col) &&
										(GameScreen.instance.hero.row == this.owner.actor.row))
									{
										runCommands(this.commands);
									}
									break;
								case 6:
									if ((GameScreen.instance.hero.col - 1 == this.owner.actor.col) &&
										(GameScreen.instance.hero.row == this.owner.actor.row))
									{
										runCommands(this.commands);
									}
									break;
								case 3:
									if ((GameScreen.instance.hero.row - 1 == this.owner.actor.row) &&
										(GameScreen.instance.hero.col == this.owner.actor.col))
									{
										runCommands(this.commands);
									}
									break;
								case 0:
									if ((GameScreen.instance.hero.row + 1 == this.owner.actor.row) &&
										(GameScreen.instance.hero.col == this.owner.actor.col))
									{
										runCommands(this.commands);
									}
									break;
							}
						}
						break;
					// Type 4 is tested against the actor's position, not the hero's; the hero's
					// frame is still reset before running.
					case 4:
						if ((this.owner.actor.col == targetX) && (this.owner.actor.row == targetY))
						{
							GameScreen.instance.hero.setStandFrame();

							runCommands(commands);
						}
						break;
				}
			}
		}
		// The actor is updated even when the conditions failed, as long as it has a name; after a
		// transfer the update is skipped because the map holding the actor has been dropped.
		if ((this.owner.actor.name != null) && (transferred == false))
		{
			this.owner.actor.update();
		}
		return met;
	}
	
	/**
	 * Interprets a list of Transition records in order, casting each to the record class its kind
	 * implies. A few kinds end the whole list early by returning: map transfer (0), defeat with no
	 * handler (2), end (36) and quit to title (40). After every other command the owner's actor is
	 * turned back to the direction saved at the start, so a dialogue that turned it toward the
	 * hero does not leave it facing that way.
	 */
	public final void runCommands(Vector actions)
	{
		if (actions == null) {
			return;
		}
		// -1 means no direction to restore, which is the case for pages with no owner or no actor.
		byte oldDirection = -1;
		if ((owner != null) && (owner.actor != null)){
			oldDirection = owner.actor.direction;
		}
		Transition event = null;
		int negativeOne = -1;
		for (int commandIndex = 0; commandIndex < actions.size(); commandIndex++)
		{
			event = (Transition)actions.elementAt(commandIndex);
			// Checked per command, so a quit that sets skipEvents in a nested list also makes the
			// remaining commands of outer lists pass without running.
			if (!skipEvents)
			{
				commandSwitch:
				switch (event.kind)
				{
					// Map transfer: optionally fade, optionally stop music, drop every reference
					// into the old map and its effects, garbage-collect, then build the new map
					// and place the hero. Clearing first frees the old map's memory before the new
					// one is loaded.
					case 0:
						SaveHeader effect = (SaveHeader)event;
						
						int newMapIndex   = effect.mapIndex;
						byte posCol        = 
							effect.col;
						byte posRow        = 
							effect.row;
						byte faceDir       = 
							effect.facing;
						boolean changeMusic = effect.changeMusic;
						boolean shouldFade = effect.fade;
						// With fading on, the screen is faded, filled black and flushed before
						// anything is torn down, so the unloading is not visible.
						if (shouldFade) {
							Transition.fadeIn(5);
							Util.fillScreen(GameScreen.instance.graphics, 0);
							GameScreen.instance.canvas.flush();
						}
						if (changeMusic) {
							StageData.fadeOutMusic(false, 0);
						}
						GameScreen.instance.map = null;
						GameScreen.instance.overlayData = null;
						GameScreen.instance.overlay = null;
						GameScreen.instance.layers = null;
						GameScreen.instance.effectSprite = null;
						GameScreen.instance.effectDelays = null;
						GameScreen.instance.imageCache.clear();
						GameScreen.instance.state = 0;
						GameScreen.instance.leafSprite = null;
						GameScreen.instance.dustSprite = null;
						GameScreen.instance.particleFrames = null;
						GameScreen.instance.particleSpeeds = null;
						GameScreen.instance.particleVelX = null;
						GameScreen.instance.particleX = null;
						GameScreen.instance.particleY = null;
						
						System.gc();
						
						// The new map's text stream is opened before StageData is constructed and
						// stays open through hero placement; it is closed and set to null once the
						// map is built.
						GameScreen.instance.textStream = GameScreen.instance.openText(newMapIndex);
						GameScreen.instance.map = new StageData(newMapIndex);
						GameScreen.instance.hero.level = GameScreen.instance.map;
						GameScreen.instance.hero.layer = GameScreen.instance.map.spriteLayer;
						GameScreen.instance.hero.level.addSprite(GameScreen.instance.hero);
						GameScreen.instance.hero.reset();
						// Replaces the map's per-event bytes with the saved ones for this map
						// index; these are the bytes that hold the self-switch bits tested in
						// checkAndRun.
						GameScreen.instance.map.data = GameScreen.instance.startInfo.getStatBytes(newMapIndex);
						GameScreen.instance.hero.setTile(posCol, posRow);
						// In this record facing 0 is up, 1 down, 2 left and 3 right; a negative
						// value keeps whatever facing reset left.
						if (faceDir >= 0) {
							switch (faceDir)
							{
								case 0:
									GameScreen.instance.hero.faceUp();
									break;
								case 1:
									GameScreen.instance.hero.faceDown();
									break;
								case 2:
									GameScreen.instance.hero.faceLeft();
									break;
								case 3:
									GameScreen.instance.hero.faceRight();
									break;
							}
						}
						try {
							GameScreen.instance.textStream.close();
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
						GameScreen.instance.textStream = null;
						GameScreen.instance.centerCamera();
						if (changeMusic) {
							StageData.playSound(GameScreen.instance.map.name, negativeOne);
						}
						// Clears the settings' definition cache after loading so entries tied to
						// the previous map are not held in memory.
						RPGMIDlet.instance.settings.definitionCache.clear();
						
						System.gc();
						GameScreen.instance.deactivateEntities();
						if (shouldFade) {
							Transition.fadeOut(5);
						}
						GameScreen.instance.repaintPending = true;
						// Returning here skips the remaining commands, which belonged to an event
						// on the map that no longer exists, and transferred stops checkAndRun from
						// updating that event's actor.
						transferred = true;
						return;
					// Dialogue: for a page triggered by facing the actor, the actor is first
					// turned toward the hero, e.g. hero direction 3 makes the actor face down.
					case 1:
						if ((owner != null) && (owner.actor != null)) {
							if (triggerType == 2) {
								switch (GameScreen.instance.hero.direction)
								{
									case 3:
										owner.actor.faceDown();
										break;
									case 0:
										owner.actor.faceUp();
										break;
									case 6:
										owner.actor.faceRight();
										break;
									case 9:
										owner.actor.faceLeft();
								}
							}
						}
						StoryEntry dialogue = (StoryEntry)event;
						
						// In this record order holds the character delay in milliseconds, name the
						// message text and text the face image file name.
						int displaySpeed = dialogue.order;
						String fullMessage = dialogue.name;
						String faceImage   = dialogue.text;
						long accumulated = 0L;
						long now = 0L;
						long frameMs = 33L;
						// Starting speed far above any delay makes the first character draw with
						// no wait.
						int speed = 10000;
						
						int slotWidth = 0;
						Image faceImg = null;
						int faceOffset = 0;
						// A face image shifts the text area right by its width and narrows it by
						// the same amount.
						if ((faceImage != null) && (!faceImage.equals(""))) {
							Transition.buf.delete(0, Transition.buf.length());
							Transition.buf.append("/images/speak/").append(faceImage);
							faceImg = GameScreen.instance.loadImage(Transition.buf.toString());
							faceOffset = faceImg.getWidth();
						}
						int cellWidth  = Util.titleTextWidth;
						// For example a 176-pixel frame, a 40-pixel face and 12-pixel cells give
						// (176 - 40 - 8) / 12 = 10 columns.
						int cols = (GameScreen.instance.speakFrame.getWidth() - faceOffset - 8) / cellWidth;
						
						// Centres the text block in the space left by the face: with the numbers
						// above, (176 - 40 - 120) / 2 = 8, plus the screen offset, then plus 40
						// for the face.
						int frameX = (GameScreen.instance.speakFrame.getWidth() - faceOffset - cols * cellWidth) / 2 + Util.offsetX;
						frameX += faceOffset;
						
						int frameY = GameScreen.instance.textY;
						
						slotWidth = cols * cellWidth;
						int prevMaxIndex = 0;
						
						// The wait icon sits 10 pixels in from the right of the text block and 13
						// pixels above the bottom of the speech frame.
						int iconX = frameX + slotWidth - 10;
						
						int iconY = frameY + GameScreen.instance.speakFrame.getHeight() - 13;
						int charIndex = 0;
						while (charIndex < fullMessage.length())
						{
							// speed accumulates milliseconds measured from the time the last
							// character was drawn; the next character is drawn only once it
							// reaches displaySpeed.
							if (speed < displaySpeed) {
								frameMs = System.currentTimeMillis() - accumulated;
								// If under 33 ms have passed the loop sleeps the rest and
								// rechecks, so each measurement is taken at least 33 ms after the
								// last character.
								if (frameMs < 33L)
								{
									frameMs = 33L - frameMs;
									try
									{
										Thread.sleep(frameMs);
										continue;
									}
									catch (Exception ex)
									{
										continue;
									}
								}
								speed = (int)(speed + frameMs);
							}
							else {
								// Draws the text from prevMaxIndex up to the new charIndex;
								// drawColoredText reports when the visible area is full, which is
								// treated as a page break.
								charIndex++;
								speed = 0;
								accumulated = System.currentTimeMillis();
								GameScreen.instance.graphics.setColor(50, 60, 39);
								boolean newLine = dialogue.drawColoredText(fullMessage, GameScreen.instance.graphics, 
									faceImg, frameX, prevMaxIndex, charIndex, cols);
								GameScreen.instance.canvas.flush();
								// The last character leaves the loop at once; the final key wait
								// below handles it.
								if (charIndex >= fullMessage.length()) {
									break;
								}
								// At a page break the icon blinks until a key is polled: it drops
								// 3 pixels once the timer passes 10 and returns when it passes 20,
								// a 21-iteration cycle. With autoAdvance on, the wait is skipped.
								if (newLine) {
									int blinkTimer = 0;
									int blinkY = iconY;
									Util.waitKeysReleased(GameScreen.instance.canvas);
									if (!GameScreen.instance.autoAdvance) {
										while (GameCanvas.pollKey() == 0)
										{
											if (++blinkTimer > 10) {
												blinkY = iconY + 3;
											}
											if (blinkTimer > 20)
											{
												blinkTimer = 0;
												blinkY = iconY;
											}
											accumulated = System.currentTimeMillis();
											GameScreen.instance.graphics.setColor(50, 60, 39);
											dialogue.drawColoredText(fullMessage, GameScreen.instance.graphics, faceImg, 
												frameX, prevMaxIndex, charIndex, cols);
											GameScreen.instance.graphics.drawImage(GameScreen.instance.speakWait, 
												iconX, blinkY, 0);
											GameScreen.instance.canvas.flush();
											StoryEntry.waitForFrame(accumulated);
										}
									}
									// The next page starts drawing from the current character, and
									// key release is awaited so the same press does not also skip
									// the next page.
									prevMaxIndex = charIndex;
									Util.waitKeysReleased(GameScreen.instance.canvas);
								}
								else {
									StoryEntry.waitForFrame(accumulated);
								}
								if (!GameScreen.instance.autoAdvance) {
									if (GameCanvas.pollKey() == 256) {
										// Key code 256 jumps to the end of the current page: two
										// less than columns times speech lines past the page
										// start, capped at the last index. For example start 0, 10
										// columns and 3 lines give 28.
										charIndex = Math.min(prevMaxIndex + cols * Util.speechLines - 1 - 1, fullMessage.length() - 1);
										// Each character in the range that is '/', 'r', 'g', 'b',
										// 'w' or 'o' pushes charIndex one further, stopping at the
										// last index; the range grows as charIndex grows.
										for (int markerStart = prevMaxIndex; markerStart <= charIndex; markerStart++) {
											if ((fullMessage.charAt(markerStart) == '/') || (fullMessage.charAt(markerStart) == 'r') || (fullMessage.charAt(markerStart) == 'g') || (fullMessage.charAt(markerStart) == 'b') || (fullMessage.charAt(markerStart) == 'w') || (fullMessage.charAt(markerStart) == 'o'))
											{
												charIndex++;
												if (charIndex >= fullMessage.length())
												{
													charIndex = fullMessage.length() - 1;
													break;
												}
											}
										}
										// Each 'e' in the range then pulls charIndex back by two.
										for (int markerStart = prevMaxIndex; markerStart <= charIndex; markerStart++) {
											if (fullMessage.charAt(markerStart) == 'e') {
												charIndex -= 2;
											}
										}
									}
								}
							}
						}
						// After the last character, the full message is redrawn until a key is
						// polled, at about one frame per 33 ms, unless autoAdvance is set.
						Util.waitKeysReleased(GameScreen.instance.canvas);
						if (!GameScreen.instance.autoAdvance) {
							while (GameCanvas.pollKey() == 0)
							{
								accumulated = System.currentTimeMillis();
								GameScreen.instance.graphics.setColor(50, 60, 39);
								dialogue.drawColoredText(fullMessage, GameScreen.instance.graphics, faceImg, 
									frameX, prevMaxIndex, fullMessage.length(), cols);
								GameScreen.instance.canvas.flush();
								frameMs = System.currentTimeMillis() - accumulated;
								if (frameMs < 33L)
								{
									frameMs = 33L - frameMs;
									try
									{
										Thread.sleep(frameMs);
									}
									catch (Exception ex) {}
								}
							}
						}
						Util.waitKeysReleased(GameScreen.instance.canvas);
						break;
					// Battle, only when battles are enabled; otherwise the command does nothing.
					// Music is stopped before the battle and the current track is restarted after
					// escape or victory.
					case 2:
						if (PlayerData.battlesEnabled)
						{
							BattleScene battle;
							MenuData command = (MenuData)event;
							
							int[] teamIds = command.teamIds;
							
							Vector onVictory = command.onVictory;
							
							Vector onDefeat = command.onDefeat;
							
							Vector onEscape = command.onEscape;
							
							boolean escaped = false;
							boolean survived = false;
							StageData.stopSound();
							
							(battle = new BattleScene(GameScreen.instance.canvas, 
								GameScreen.instance.graphics, teamIds)).run();
							// The outcome is read from the scene before its static instance is
							// cleared and memory collected.
							survived = battle.survived;
							escaped = battle.escaped;
							BattleScene.instance = null;
							
							System.gc();
							// Escape is checked before survival, so a result with both set runs
							// only the escape list.
							if (escaped) {
								if (onEscape != null) {
									runCommands(onEscape);
								}
								StageData.playSound(StageData.currentSound, negativeOne);
							}
							else if (survived) {
								if (onVictory != null) {
									runCommands(onVictory);
								}
								StageData.playSound(StageData.currentSound, negativeOne);
							}
							else if (onDefeat == null) {
								GameScreen.instance.showGameOver();
								return;
							}
							else {
								runCommands(onDefeat);
							}
						}
						break;
					// Shop screen: mode 1 draws the shop's own item list, mode 2 replaces it with
					// the player's carried items before drawing.
					case 3:
						Message shop = (Message)event;
						
						TradeScreen titled = new TradeScreen(GameScreen.instance.canvas, 
							GameScreen.instance.graphics, 
							shop.items, shop.mode, shop.priceScale, shop.face, shop.title, shop.priceText, shop.quantityText, shop.tooMuchText, shop.noMoneyText);
						
						System.out.println("");
						switch (titled.mode)
						{
							case 1:
								titled.draw(true);
								titled.host.flush();
								break;
							case 2:
								// Sell mode lists every slot whose card is not flagged and is
								// sellable; slots with other cards are left out.
								titled.items = new Vector();
								Vector raw = RPGMIDlet.instance.settings.getSlots();
								int[] meta = null;
								Item card = null;
								for (int i = 0; i < RPGMIDlet.instance.settings.getSlotCount(); i++)
								{
									meta = (int[])raw.elementAt(i);
									
									card = CardLookup.getCard(meta[0]);
									if ((!card.flagged) && 
										(card.sellable))
									{
										titled.items.addElement(card);
									}
								}
								titled.drawSell(true);
								titled.host.flush();
						}
						// Runs until code 2048 clears running; each pass handles one polled key,
						// redraws, flushes and sleeps 100 ms.
						while (titled.running) {
							switch (titled.mode)
							{
								case 1:
									switch (GameCanvas.pollKey())
									{
										case 64:
											// Code 64 moves the selection forward, clamped to the
											// last item, and scrolls by one row when it passes the
											// visible page; any selection change resets the
											// quantity to 0.
											titled.selectedIndex++;
											if (titled.selectedIndex > titled.items.size() - 1) {
												titled.selectedIndex = (titled.items.size() - 1);
											}
											if (titled.selectedIndex > titled.scrollOffset + titled.pageSize - 1) {
												titled.scrollOffset += 1;
											}
											titled.quantity = 0;
											break;
										case 2:
											titled.selectedIndex -= 1;
											if (titled.selectedIndex < 0) {
												titled.selectedIndex = 0;
											}
											if (titled.selectedIndex < titled.scrollOffset) {
												titled.scrollOffset = titled.selectedIndex;
											}
											titled.quantity = 0;
											break;
										case 32:
											// Codes 32 and 4 change the quantity within 0 to 9; a
											// purchase or sale runs only for a quantity above 0.
											titled.quantity += 1;
											if (titled.quantity > 9) {
												titled.quantity = 9;
											}
											break;
										case 4:
											titled.quantity -= 1;
											if (titled.quantity < 0) {
												titled.quantity = 0;
											}
											break;
										case 256:
											if (titled.quantity > 0) {
												titled.runPurchase();
											}
											break;
										case 2048:
											titled.running = false;
									}
									titled.draw(true);
									break;
								case 2:
									switch (GameCanvas.pollKey())
									{
										case 64:
											titled.selectedIndex++;
											if (titled.selectedIndex > titled.items.size() - 1) {
												titled.selectedIndex = (titled.items.size() - 1);
											}
											if (titled.selectedIndex > titled.scrollOffset + titled.pageSize - 1) {
												titled.scrollOffset += 1;
											}
											titled.quantity = 0;
											break;
										case 2:
											titled.selectedIndex -= 1;
											if (titled.selectedIndex < 0) {
												titled.selectedIndex = 0;
											}
											if (titled.selectedIndex < titled.scrollOffset) {
												titled.scrollOffset = titled.selectedIndex;
											}
											titled.quantity = 0;
											break;
										case 32:
											titled.quantity += 1;
											if (titled.quantity > 9) {
												titled.quantity = 9;
											}
											// When selling, the quantity is also capped at
											// equipped[1].
											if (titled.quantity > titled.equipped[1]) {
												titled.quantity = titled.equipped[1];
											}
											break;
										case 4:
											titled.quantity -= 1;
											if (titled.quantity < 0) {
												titled.quantity = 0;
											}
											break;
										case 256:
											if (titled.quantity > 0) {
												titled.runSell();
											}
											break;
										case 2048:
											titled.running = false;
									}
									titled.drawSell(true);
									break;
							}
							titled.host.flush();
							Util.sleep(100);
						}
						// The definition cache is cleared and memory collected after the shop
						// closes.
						RPGMIDlet.instance.settings.definitionCache.clear();
						
						System.gc();
						Util.waitKeysReleased(GameScreen.instance.canvas);
						break;
					// Sound by file name; a null name is replaced with an empty string before
					// playSound.
					case 4:
						StageEffect soundEffect = (StageEffect)event;
						String audioName = soundEffect.imageName;
						if (audioName == null) {
							audioName = "";
						}
						StageData.playSound(audioName, negativeOne);
						break;
					// Stops music, with fading controlled by the flag and the time in amount.
					case 5:
						StageEffect musicEffect = (StageEffect)event;
						boolean doFade  = musicEffect.flag;
						
						int fadeTime = musicEffect.amount;
						StageData.fadeOutMusic(doFade, fadeTime);
						break;
					// Sets global flag amount to flag; pages depending on it change on their next
					// check.
					case 6:
						StageEffect switchEffect = (StageEffect)event;
						int index = switchEffect.amount;
						boolean value = switchEffect.flag;
						GameScreen.instance.startInfo.flags[index] = value;
						break;
					// Counter operation: width picks the operation, height picks where the operand
					// comes from, x and y hold the operand data.
					case 7:
						StageEffect varEffect = (StageEffect)event;
						int result = 0;
						
						int varIndex  = varEffect.amount;
						int operation = varEffect.width;
						int valueType = varEffect.height;
						int valueA    = varEffect.x;
						
						int valueB = varEffect.y;
						// Operand source 0 is the constant x, 1 is the counter at index x, 2 a
						// random number from x to y inclusive; for x 3 and y 5 the modulo of 3
						// plus 3 gives 3, 4 or 5.
						switch (valueType)
						{
							case 0:
								result = valueA;
								break;
							case 1:
								result = GameScreen.instance.startInfo.counters[valueA];
								break;
							case 2:
								result = Math.abs(Actor.random.nextInt()) % (valueB - valueA + 1) + valueA;
						}
						// Operations 0 to 5 are set, add, subtract, multiply, divide and
						// remainder; any other value leaves the counter unchanged.
						switch (operation)
						{
							case 0:
								GameScreen.instance.startInfo.counters[varIndex] = result;
								break;
							case 1:
								GameScreen.instance.startInfo.counters[varIndex] += result;
								break;
							case 2:
								GameScreen.instance.startInfo.counters[varIndex] -= result;
								break;
							case 3:
								GameScreen.instance.startInfo.counters[varIndex] *= result;
								break;
							case 4:
								GameScreen.instance.startInfo.counters[varIndex] /= result;
								break;
							case 5:
								GameScreen.instance.startInfo.counters[varIndex] %= result;
						}
						System.out.println(GameScreen.instance.startInfo.counters[varIndex]);
						break;
					// Sets or clears one self-switch bit of the owner's map byte, the same bits
					// checkAndRun tests.
					case 8:
						StageEffect selfEffect = (StageEffect)event;
						byte mapValue = GameScreen.instance.map.data[this.owner.index];
						
						int selfIndex = selfEffect.amount;
						boolean enable = selfEffect.flag;
						switch (selfIndex)
						{
							case 0:
								if (enable) {
									mapValue = (byte)(mapValue | 0x1);
								} else {
									// Clearing masks with the other three low bits, e.g. 0x0E
									// keeps bits 1 to 3 and clears bit 0 along with any bits above
									// bit 3.
									mapValue = (byte)(mapValue & 0x0E);
								}
								break;
							case 1:
								if (enable) {
									mapValue = (byte)(mapValue | 0x2);
								} else {
									mapValue = (byte)(mapValue & 0x0D);
								}
								break;
							case 2:
								if (enable) {
									mapValue = (byte)(mapValue | 0x4);
								} else {
									mapValue = (byte)(mapValue & 0x0B);
								}
								break;
							case 3:
								if (enable) {
									mapValue = (byte)(mapValue | 0x8);
								} else {
									mapValue = (byte)(mapValue & 0x07);
								}
								break;
						}
						GameScreen.instance.map.data[this.owner.index] = mapValue;
						break;
					// Runs a script block, then re-reads the actor's direction so the restore
					// after this command keeps any facing the script set.
					case 9:
						((ScriptRunner)event).runEvents();
						if ((owner != null) && (owner.actor != null)) {
							oldDirection = owner.actor.direction;
						}
						break;
					// Calls layoutLines with amount and sets textFrameVisible from the flag.
					case 11:
						StageEffect weatherEffect = (StageEffect)event;
						
						int weatherId = weatherEffect.amount;
						boolean active = weatherEffect.flag;
						GameScreen.instance.layoutLines(weatherId);
						GameScreen.instance.textFrameVisible = active;
						break;
					case 10:
						GameScreen.instance.saveGame();
						break;
					case 12:
						StageEffect voiceCueEffect = (StageEffect)event;
						
						int cycles = voiceCueEffect.amount;
						String cueName = voiceCueEffect.imageName;
						if (cueName == null) {
							cueName = "";
						}
						// Voice cue: all sound is stopped before the cue and the current music is
						// restarted afterwards, even when the cue name is empty.
						StageData.stopSound();
						StageData.stopSound();
						StageData.stopSfx();
						if (!cueName.equals("")) {
							System.out.println(new StringBuffer().append("").append(cueName).toString());
							String soundFile = cueName;
							
							String type = null;
							// The MIME type comes from the text after the first dot; only mid and
							// wav are recognised, otherwise the type stays null.
							String type2 = soundFile.substring(soundFile.indexOf(".") + 1, soundFile.length());
							if (type2.toLowerCase().equals("mid")) {
								type = "audio/midi";
							} else if (type2.toLowerCase().equals("wav")) {
								type = "audio/x-wav";
							}
							try
							{
								// With sound disabled nothing is played, but the music is still
								// restarted below.
								if (OptionsScreen.soundEnabled)
								{
									StageData.sfxPlayer = Manager.createPlayer("".getClass().getResourceAsStream(
										new StringBuffer().append("/voice/sound/").append(soundFile).toString()), 
										type);
									StageData.sfxPlayer.realize();
									// The loop count comes from amount; playback is stopped after
									// a fixed 3-second sleep, whatever the clip length.
									StageData.sfxPlayer.setLoopCount(cycles);
									StageData.sfxPlayer.prefetch();
									StageData.sfxPlayer.start();
									VolumeControl volCtrl = (VolumeControl)((Controllable)StageData.sfxPlayer).getControl("VolumeControl");
									volCtrl.setLevel(OptionsScreen.getVolume());
									Util.sleep(3000);
									StageData.stopSfx();
								}
							}
							catch (IOException ex)
							{
								System.out.println("");
							}
							catch (MediaException ex)
							{
								System.out.println("");
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								System.out.println("");
							}
						}
						StageData.playSound(StageData.currentSound, negativeOne);
						StageData.playSound(StageData.currentSound, negativeOne);
						break;
					case 13:
						EffectSprite novelEffect = (EffectSprite)event;
						novelEffect.render();
						break;
					case 14:
						StageEffect labelEffect = (StageEffect)event;
						labelEffect.setLabel();
						break;
					// Adds or removes items by id; the count is the constant height or, when width
					// is 1, the counter at index height.
					case 15:
						StageEffect statEffect = (StageEffect)event;
						int itemCount = 0;
						
						boolean isAdding  = statEffect.flag;
						
						int uniqueId = statEffect.amount;
						
						int statType = statEffect.width;
						
						int statOperand = statEffect.height;
						// Any other source type leaves the count at 0.
						switch (statType)
						{
							case 0:
								itemCount = statOperand;
								break;
							case 1:
								itemCount = GameScreen.instance.startInfo.counters[statOperand];
						}
						if (isAdding) {
							RPGMIDlet.instance.settings.addItem(uniqueId, itemCount);
						} else {
							RPGMIDlet.instance.settings.removeItem(uniqueId, itemCount);
						}
						break;
					// Adds or removes points; amount selects whether width is the value itself or
					// a counter index.
					case 16:
						StageEffect itemEffect = (StageEffect)event;
						int itemValue = 0;
						
						boolean giveItem  = itemEffect.flag;
						
						int itemType = itemEffect.amount;
						
						int itemOperand = itemEffect.width;
						switch (itemType)
						{
							case 0:
								itemValue = itemOperand;
								break;
							case 1:
								itemValue = GameScreen.instance.startInfo.counters[itemOperand];
						}
						if (giveItem) {
							RPGMIDlet.instance.settings.addPoints(itemValue);
						} else {
							RPGMIDlet.instance.settings.removePoints(itemValue);
						}
						break;
					// Shows an image from /images/showimage/ as the screen overlay at the given
					// offsets plus the screen offset; a load failure ends this command with no
					// overlay change.
					case 17:
						StageEffect imageEffect = (StageEffect)event;
						String overlayFile   = imageEffect.imageName;
						
						int offsetX     = imageEffect.amount;
						offsetX += Util.offsetX;
						int offsetY     = imageEffect.width;
						offsetY += Util.offsetY;
						Image overlayImg = null;
						try
						{
							overlayImg = Image.createImage(new StringBuffer().append("/images/showimage/")
								.append(overlayFile).toString());
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							break;
						}
						GameScreen.instance.overlay = new Sprite(overlayImg, overlayImg.getWidth(), overlayImg.getHeight());
						GameScreen.instance.overlay.setPosition(offsetX, offsetY);
						// The reference pixel is set to the image centre so later transforms
						// rotate or flip it about its middle.
						GameScreen.instance.overlay.defineReferencePixel(overlayImg.getWidth() / 2, 
							overlayImg.getHeight() / 2);
						GameScreen.instance.drawScene();
						GameScreen.instance.canvas.flush();
						break;
					// Plays the animation on the owner's actor, so it needs a page with an owner.
					case 18:
						StageEffect animEffect = (StageEffect)event;
						animEffect.playAnimation(owner.actor);
						break;
					// Passes this page to the choice menu, which may run further command lists
					// through it.
					case 19:
						ChoiceMenu choiceEffect = (ChoiceMenu)event;
						choiceEffect.runMenu(this);
						break;
					// Turns player control on or off by the flag.
					case 20:
						StageEffect updateEffect = (StageEffect)event;
						boolean enableUpdate = updateEffect.flag;
						GameScreen.instance.playerControl = enableUpdate;
						break;
					// Vibrates the device for amount milliseconds through the MIDlet's Display.
					case 21:
						StageEffect vibrateEffect = (StageEffect)event;
						
						int duration = vibrateEffect.amount;
						Display.getDisplay(RPGMIDlet.instance).vibrate(duration);
						break;
					case 22:
						StageEffect visualEffect = (StageEffect)event;
						
						int mode = visualEffect.amount;
						switch (mode)
						{
							// Mode 0 plays an opening sequence: the text sprite slides right from
							// just off the left edge while the oval slides left from x 176, one
							// pixel each per 50 ms.
							case 0:
								try
								{
									Image ovalImage = Image.createImage("/images/title/openimage.png");
									Image cloudImage = Image.createImage("/images/title/opentext.png");
									Image borderImage = Image.createImage("/images/title/openframe.png");
									
									Sprite ovalSprite = new Sprite(ovalImage, ovalImage.getWidth(), ovalImage.getHeight());
									Sprite cloudSprite = new Sprite(cloudImage, cloudImage.getWidth(), cloudImage.getHeight());
									Sprite borderSprite = new Sprite(borderImage, borderImage.getWidth(), borderImage.getHeight());
									
									cloudSprite.setPosition(-cloudSprite.getWidth(), 50);
									ovalSprite.setPosition(176, 0);
									LayerManager manager = new LayerManager();
									manager.setViewWindow(0, 0, 176, 220);
									manager.append(cloudSprite);
									manager.append(borderSprite);
									manager.append(ovalSprite);
									
									GameScreen.instance.graphics.setColor(0, 0, 0);
									// Ends when the sliding sprite reaches x 176, or earlier on
									// key code 256; a missing image skips the animation but still
									// waits for key release.
									while (cloudSprite.getX() < 176)
									{
										Util.fillScreen(GameScreen.instance.graphics, 0xFFFFFF);
										manager.paint(GameScreen.instance.graphics, Util.offsetX, Util.offsetY);
										Util.drawFrame(GameScreen.instance.graphics);
										GameScreen.instance.canvas.flush();
										if (GameCanvas.pollKey() == 256) {
											break;
										}
										Util.sleep(50);
										
										ovalSprite.move(-1, 0);
										cloudSprite.move(1, 0);
									}
								}
								catch (IOException ex)
								{
									System.out.println("");
								}
								Util.waitKeysReleased(GameScreen.instance.canvas);
								break;
							case 1:
								visualEffect.showTitle();
						}
						break;
					case 23:
						StageEffect quakevent = (StageEffect)event;
						quakevent.shakeScreen();
						break;
					case 24:
						StageEffect weaEffect = (StageEffect)event;
						weaEffect.setupWeather();
						break;
					case 25:
						StageEffect tintEffect = (StageEffect)event;
						tintEffect.runColorWave();
						break;
					case 26:
						StageEffect fadeColorEffect = (StageEffect)event;
						fadeColorEffect.runColorFade();
						break;
					case 27:
						StageEffect slideEffect = (StageEffect)event;
						slideEffect.slideImage();
						break;
					// Commands 28 to 32 drop scene layers, the overlay, overlay data or the effect
					// sprite state so those are no longer drawn.
					case 28:
						GameScreen.instance.layers = null;
						break;
					case 29:
						GameScreen.instance.overlay = null;
						break;
					case 30:
						StageEffect transformEffect = (StageEffect)event;
						
						int transformIndex = transformEffect.amount;
						// The transform applies only if an overlay is currently shown.
						if (GameScreen.instance.overlay != null) {
							GameScreen.instance.overlay.setTransform(transformIndex);
						}
						break;
					case 31:
						GameScreen.instance.overlayData = null;
						break;
					case 32:
						GameScreen.instance.effectSprite = null;
						GameScreen.instance.effectTimer = 0;
						GameScreen.instance.effectDelays = null;
						GameScreen.instance.effectActive = false;
						break;
					case 33:
						StageEffect.refreshAll();
						break;
					// Party change: adding is refused when three heroes are active, and a hero
					// already active is not added twice.
					case 34:
						StageEffect rosterEffect = (StageEffect)event;
						boolean addMember  = rosterEffect.flag;
						int excludeId  = rosterEffect.amount;
						PartyRoster betterRoster = RPGMIDlet.instance.roster;
						Hero foundHero = null;
						if (addMember)
						{
							if (betterRoster.activeHeroes.size() != 3)
							{
								for (int i = 0; i < betterRoster.heroes.size(); i++)
								{
									foundHero = (Hero)betterRoster.heroes.elementAt(i);
									if ((foundHero.getId() == excludeId) && 
										(!PartyRoster.containsHero(betterRoster.activeHeroes, excludeId)))
									{
										foundHero.setActive(true);
										betterRoster.activeHeroes.addElement(foundHero);
									}
								}
							}
						}
						else {
							if (betterRoster.activeHeroes.size() != 0) {
								// Removal walks backwards so removeElementAt does not shift an
								// unvisited entry into the current index.
								for (int i = betterRoster.activeHeroes.size() - 1; i >= 0; i--)
								{
									foundHero = (Hero)betterRoster.activeHeroes.elementAt(i);
									if (foundHero.getId() == excludeId)
									{
										foundHero.setActive(false);
										betterRoster.activeHeroes.removeElementAt(i);
									}
								}
							}
						}
						break;
					// Shows the staff credits and chapter-end pages, then stores upgrade data; if
					// no stored upgrade data is found it saves straight away.
					case 35:
						StageEffect archiveEffect = (StageEffect)event;
						
						String[] creditLines = GameStrings.staffList();
						Transition.showCredits(creditLines);
						Image frameImage = null;
						frameImage = Util.loadImage("/images/title/saveupdata.png");
						
						creditLines = GameStrings.chapterEndMessages();
						StageEffect.showCreditsPage(frameImage, creditLines);
						SaveManager updData = new SaveManager(GameScreen.instance.canvas, GameScreen.instance.graphics);
						if (!updData.hasUpgradeData(true))
						{
							updData.saveUpgrades(false, true);
							creditLines = GameStrings.archiveSavedMessage();
							StageEffect.showCreditsPage(frameImage, creditLines);
							creditLines = GameStrings.deleteWarning();
							StageEffect.showCreditsPage(frameImage, creditLines);
						}
						else
						{
							// Otherwise the player is asked first: the prompt waits for any key,
							// then a yes or no choice follows, starting on no.
							String[] qMess = GameStrings.archiveUnsavedPrompt();
							
							Util.waitKeysReleased(GameScreen.instance.canvas);
							int optionX = 30 + Util.offsetX;
							int yesOption = 172 + Util.offsetY;
							int noOption = 189 + Util.offsetY;
							boolean ansSelected = false;
							GameScreen.instance.graphics.setColor(255, 255, 255);
							GameScreen.instance.graphics.drawImage(frameImage, Util.offsetX, Util.offsetY, 0);
							GameScreen.instance.graphics.drawImage(GameScreen.instance.speakWait, 162 + Util.offsetX, 
								150 + Util.offsetY, 0);
							for (int i = 0; i < qMess.length; i++) {
								GameScreen.instance.graphics.drawString(qMess[i], 4 + Util.offsetX, 
									30 + Util.offsetY + i * Util.lineHeight, 0);
							}
							GameScreen.instance.canvas.flush();
							while (GameCanvas.pollKey() == 0) {
								// wait for any key
							}
							Util.waitKeysReleased(GameScreen.instance.canvas);
							

							String yesLabel = GameStrings.yesLabel();
							String noLabel = GameStrings.noLabel();
							while (true) {
								GameScreen.instance.graphics.setColor(255, 255, 255);
								GameScreen.instance.graphics.drawImage(frameImage, Util.offsetX, Util.offsetY, 0);
								GameScreen.instance.graphics.drawImage(GameScreen.instance.speakFrame, 
									Util.offsetX, Util.offsetY + 158, 0);
								for (int i = 0; i < qMess.length; i++) {
									GameScreen.instance.graphics.drawString(qMess[i], 4 + Util.offsetX, 
										30 + Util.offsetY + i * Util.lineHeight, 0);
								}
								GameScreen.instance.graphics.setColor(58, 60, 39);
								GameScreen.instance.graphics.drawString(yesLabel, optionX, yesOption, 0);
								GameScreen.instance.graphics.drawString(noLabel, optionX, noOption, 0);
								
								GameScreen.instance.graphics.setColor(255, 255, 0);
								if (ansSelected) {
									GameScreen.instance.cursorSprite.setPosition(8 + Util.offsetX, yesOption);
									GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
								} else {
									GameScreen.instance.cursorSprite.setPosition(8 + Util.offsetX, noOption);
									GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
								}
								GameScreen.instance.canvas.flush();
								// Code 64 selects no and 2 selects yes; 256 confirms, saving only
								// for yes, and the labelled break leaves both the loop and the
								// command switch.
								switch (GameCanvas.pollKey())
								{
									case 64:
										ansSelected = false;
										break;
									case 2:
										ansSelected = true;
										break;
									case 256:
										Util.waitKeysReleased(GameScreen.instance.canvas);
										if (ansSelected)
										{
											updData.saveUpgrades(false, true);
											StageEffect.showCreditsPage(frameImage, GameStrings.archiveSavedMessage());
											StageEffect.showCreditsPage(frameImage, GameStrings.deleteWarning());
										}
										else
										{
											StageEffect.showCreditsPage(frameImage, GameStrings.archiveCorruptMessages());
											StageEffect.showCreditsPage(frameImage, GameStrings.deleteWarning());
										}
										break commandSwitch;
								}
								Util.sleep(200);
							}
						}
						break;
					// Ends the list at once, before the facing restore runs for this command.
					case 36:
						return;
					// Passes this page to the condition, which decides what to run next.
					case 37:
						Condition endc = (Condition)event;
						endc.evaluate(this);
						break;
					case 39:
						StageEffect moveEffect = (StageEffect)event;
						boolean moveFlag = moveEffect.flag;
						GameScreen.instance.menuEnabled = moveFlag;
						break;
					// Turns the in-game menu on or off by the flag.
					case 40:
						StageEffect gameExitEffect = (StageEffect)event;
						Util.fillScreen(GameScreen.instance.graphics, 0);
						String exitMessage = GameStrings.exitConfirmLabel();
						
						// Centres the exit message assuming every character is one title cell
						// wide.
						int handoverX = (PlayerData.screenWidth - exitMessage.length() * 
							Util.titleTextWidth) / 2;
						
						int handoverY = PlayerData.screenHeight / 2;
						Util.waitKeysReleased(GameScreen.instance.canvas);
						while (GameCanvas.pollKey() == 0)
						{
							GameScreen.instance.graphics.setColor(255, 255, 255);
							GameScreen.instance.graphics.drawString(exitMessage, handoverX, handoverY, 0);
							GameScreen.instance.canvas.flush();
							Util.sleep(500);
						}
						GameScreen.instance.quitToTitle(true);
						// After returning to the title, skipEvents makes any remaining commands in
						// this and enclosing lists pass without running.
						skipEvents = true;
						return;
					// Sets autoAdvance, which removes the key waits in dialogue.
					case 41:
						StageEffect quitEffect = (StageEffect)event;
						boolean quitFlag = quitEffect.flag;
						GameScreen.instance.autoAdvance = quitFlag;
						break;
					// A fade to black immediately followed by a fade back.
					case 42:
						StageEffect transitionEffect = (StageEffect)event;
						Transition.fadeIn(5);
						Transition.fadeOut(5);
						break;
					// Blocks for amount milliseconds.
					case 44:
						StageEffect pauseEffect = (StageEffect)event;
						
						int durationpou = pauseEffect.amount;
						Util.sleep(durationpou);
						break;
					// Loads common event amount and runs it here: trigger 0 always runs, trigger 3
					// only when its switch is set, and other trigger types are loaded but not run.
					case 45:
						StageEffect loadStageEffect = (StageEffect)event;
						
						int stageIndex = loadStageEffect.amount;
						EventPage newPage = StageData.loadCommonEvent(stageIndex);
						switch (newPage.triggerType)
						{
							case 0:
								newPage.runCommands(newPage.commands);
								break;
							case 3:
								if ((newPage.switchId >= 0) && 
									(GameScreen.instance.startInfo.flags[newPage.switchId])) {
									newPage.runCommands(newPage.commands);
								}
								break;
						}
						break;
				}
				// Restores the facing saved at the start, or re-read after a script block: 3 to
				// up, 0 to down, 9 to right and 6 to left, undoing a turn made for dialogue.
				if ((owner != null) && (owner.actor != null)) {
					if (oldDirection != -1) {
						switch (oldDirection)
						{
							case 3:
								owner.actor.faceUp();
								break;
							case 0:
								owner.actor.faceDown();
								break;
							case 9:
								owner.actor.faceRight();
								break;
							case 6:
								owner.actor.faceLeft();
						}
					}
				}
			}
		}
	}
}
