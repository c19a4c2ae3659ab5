/*
 * Moves a camera-following actor one grid tile at a time, optionally dragging an attached follower
 * event that sits on one side of it, and counts finished steps toward a random battle. A moveX
 * call tests the target cells with isFree, updates the level's cellFlags and starts a 16-unit
 * step. The matching stepX is then called repeatedly: it shifts walker and follower pixels until
 * the step ends, then commits the grid cell and re-seats the follower through syncFollower.
 * checkEncounter, run between steps, starts a blocking BattleScene once the step count passes the
 * rolled threshold.
 */
package game;

import battle.BattleScene;
import current.RPGMIDlet;

public final class GridWalker extends Actor {

	boolean blocked = false;
	MapEvent follower;
	/**
	 * Each flag names the side the follower occupies, as syncFollower shows (row-1, row+1, col-1
	 * or col+1). The flags are checked in the order above, below, left, right, so the first one
	 * set wins. A set flag requires follower to be non-null, since the move methods dereference
	 * it.
	 */
	public boolean holdingAbove;
	public boolean holdingBelow;
	public boolean holdingLeft;
	public boolean holdingRight;
	/**
	 * encounterSteps is the rolled threshold, and stepCount counts tile steps completed since the
	 * last roll.
	 */
	private int encounterSteps;
	private int stepCount;

	public GridWalker(StageData data, String name) {
		super(data, name);
		this.rollEncounterSteps();
	}

	final void rollEncounterSteps() {
		this.stepCount = 0;
		// The remainder takes the sign of nextInt's result, so the threshold can fall below
		// encounterMinSteps: a minimum of 20 with range 10 gives 11 to 29. A zero range skips the
		// modulo, which would otherwise divide by zero.
		if (super.level.encounterStepRange != 0) {
			this.encounterSteps = super.level.encounterMinSteps + Actor.random.nextInt() % super.level.encounterStepRange;
		} else {
			this.encounterSteps = super.level.encounterMinSteps;
		}
	}

	/**
	 * Detaches the follower and clears every holding flag together, so no flag is left set without
	 * a follower. It then starts a fresh encounter count.
	 */
	final void reset() {
		this.follower = null;
		this.holdingAbove = false;
		this.holdingBelow = false;
		this.holdingLeft = false;
		this.holdingRight = false;
		this.blocked = false;
		this.rollEncounterSteps();
	}

	/**
	 * Only prepares an upward step and moves no pixels; on refusal it returns false and leaves
	 * movingUp unset. The forced argument lets the walker skip its own isFree test, and the
	 * follower's forced field does the same for the follower's cell and also keeps that old cell
	 * flagged. nextRow is written even when the move fails.
	 */
	public final boolean moveUp(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextRow = (byte) (super.row - 1);
		// The follower is above and leads, heading to row-2 while the walker moves into the
		// follower's current cell. So only row-2 is tested and marked, and the walker's own cell
		// is cleared unless forced. From row 1, rowRef is -1 and the move fails.
		if (this.holdingAbove) {
			int rowRef;
			if ((rowRef = super.nextRow - 1) >= 0
					&& (this.follower.actor.forced || this.isFree(super.col, rowRef))) {
				this.markTile(super.col, rowRef);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				super.movingUp = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingBelow) {
			// The follower trails from below and slides into the walker's cell. So the walker's
			// cell stays flagged, and only the follower's old cell at row+1 is cleared.
			int rowRef = super.row + 1;
			if (super.nextRow >= 0 && (forced || this.isFree(super.col, super.nextRow))) {
				this.markTile(super.col, super.nextRow);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[rowRef][super.col] = 0;
				}
				super.movingUp = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingLeft) {
			// This is a side-by-side move: both cells in the new row must pass, both are marked,
			// and each old cell is cleared unless that actor is forced.
			int colRef = super.col - 1;
			if ((forced || this.isFree(super.col, super.nextRow))
					&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
				this.markTile(super.col, super.nextRow);
				this.markTile(colRef, super.nextRow);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				if (!this.follower.actor.forced) {
					super.level.cellFlags[super.row][colRef] = 0;
				}
				super.movingUp = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingRight) {
			int colRef = super.col + 1;
			if ((forced || this.isFree(super.col, super.nextRow))
					&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
				this.markTile(super.col, super.nextRow);
				this.markTile(colRef, super.nextRow);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				if (!this.follower.actor.forced) {
					super.level.cellFlags[super.row][colRef] = 0;
				}
				super.movingUp = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (super.nextRow >= 0 && (forced || this.isFree(super.col, super.nextRow))) {
			// With no follower, the target is marked only when not forced; the cell being left is
			// cleared by stepUp on arrival.
			if (!forced) {
				this.markTile(super.col, super.nextRow);
			}
			super.movingUp = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	/**
	 * Mirrors moveUp toward higher rows, bounded by level.height. Here a follower below leads to
	 * row+2, and a follower above trails into the walker's cell.
	 */
	public final boolean moveDown(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextRow = (byte) (super.row + 1);
		if (this.holdingAbove) {
			int rowRef = super.row - 1;
			if (super.nextRow < super.level.height && (forced || this.isFree(super.col, super.nextRow))) {
				this.markTile(super.col, super.nextRow);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[rowRef][super.col] = 0;
				}
				super.movingDown = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingBelow) {
			int rowRef;
			if ((rowRef = super.nextRow + 1) < super.level.height
					&& (this.follower.actor.forced || this.isFree(super.col, rowRef))) {
				this.markTile(super.col, rowRef);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				super.movingDown = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingLeft) {
			if (super.nextRow < super.level.height) {
				int colRef = super.col - 1;
				if ((forced || this.isFree(super.col, super.nextRow))
						&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
					this.markTile(super.col, super.nextRow);
					this.markTile(colRef, super.nextRow);
					if (!forced) {
						super.level.cellFlags[super.row][super.col] = 0;
					}
					if (!this.follower.actor.forced) {
						super.level.cellFlags[super.row][colRef] = 0;
					}
					super.movingDown = true;
					super.stepRemaining = 16;
					return true;
				}
			}
		} else if (this.holdingRight) {
			if (super.nextRow < super.level.height) {
				int colRef = super.col + 1;
				if ((forced || this.isFree(super.col, super.nextRow))
						&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
					this.markTile(super.col, super.nextRow);
					this.markTile(colRef, super.nextRow);
					if (!forced) {
						super.level.cellFlags[super.row][super.col] = 0;
					}
					if (!this.follower.actor.forced) {
						super.level.cellFlags[super.row][colRef] = 0;
					}
					super.movingDown = true;
					super.stepRemaining = 16;
					return true;
				}
			}
		} else if (super.nextRow < super.level.height
				&& (forced || this.isFree(super.col, super.nextRow))) {
			if (!forced) {
				this.markTile(super.col, super.nextRow);
			}
			super.movingDown = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	/**
	 * Mirrors the vertical moves for columns toward 0. A follower above or below moves beside the
	 * walker into the new column, one on the left leads to col-2, and one on the right trails into
	 * the walker's cell.
	 */
	public final boolean moveLeft(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextCol = (byte) (super.col - 1);
		if (this.holdingAbove) {
			if (super.nextCol >= 0) {
				int rowRef = super.row - 1;
				if ((forced || this.isFree(super.nextCol, super.row))
						&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
					this.markTile(super.nextCol, super.row);
					this.markTile(super.nextCol, rowRef);
					if (!forced) {
						super.level.cellFlags[super.row][super.col] = 0;
					}
					if (!this.follower.actor.forced) {
						super.level.cellFlags[rowRef][super.col] = 0;
					}
					super.movingLeft = true;
					super.stepRemaining = 16;
					return true;
				}
			}
		} else if (this.holdingBelow) {
			int rowRef = super.row + 1;
			if (super.nextCol >= 0 && (forced || this.isFree(super.nextCol, super.row))
					&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
				this.markTile(super.nextCol, super.row);
				this.markTile(super.nextCol, rowRef);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				if (!this.follower.actor.forced) {
					super.level.cellFlags[rowRef][super.col] = 0;
				}
				super.movingLeft = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingLeft) {
			int colRef;
			// From col 1, colRef is -1, so the move fails even if col 0 is open.
			if ((colRef = super.nextCol - 1) >= 0 && (this.follower.actor.forced || this.isFree(colRef, super.row))) {
				this.markTile(colRef, super.row);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				super.movingLeft = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingRight) {
			int colRef = super.col + 1;
			if (super.nextCol >= 0 && (forced || this.isFree(super.nextCol, super.row))) {
				this.markTile(super.nextCol, super.row);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[super.row][colRef] = 0;
				}
				super.movingLeft = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (super.nextCol >= 0 && (forced || this.isFree(super.nextCol, super.row))) {
			if (!forced) {
				this.markTile(super.nextCol, super.row);
			}
			super.movingLeft = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	/**
	 * Uses the same scheme toward level.width: holdingRight leads to col+2, and holdingLeft trails
	 * into the walker's cell.
	 */
	public final boolean moveRight(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextCol = (byte) (super.col + 1);
		if (this.holdingAbove) {
			if (super.nextCol < super.level.width) {
				int rowRef = super.row - 1;
				if ((forced || this.isFree(super.nextCol, super.row))
						&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
					this.markTile(super.nextCol, super.row);
					this.markTile(super.nextCol, rowRef);
					if (!forced) {
						super.level.cellFlags[super.row][super.col] = 0;
					}
					if (!this.follower.actor.forced) {
						super.level.cellFlags[rowRef][super.col] = 0;
					}
					super.movingRight = true;
					super.stepRemaining = 16;
					return true;
				}
			}
		} else if (this.holdingBelow) {
			if (super.nextCol < super.level.width) {
				int rowRef = super.row + 1;
				if ((forced || this.isFree(super.nextCol, super.row))
						&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
					this.markTile(super.nextCol, super.row);
					this.markTile(super.nextCol, rowRef);
					if (!forced) {
						super.level.cellFlags[super.row][super.col] = 0;
					}
					if (!this.follower.actor.forced) {
						super.level.cellFlags[rowRef][super.col] = 0;
					}
					super.movingRight = true;
					super.stepRemaining = 16;
					return true;
				}
			}
		} else if (this.holdingLeft) {
			int colRef = super.col - 1;
			if (super.nextCol < super.level.width && (forced || this.isFree(super.nextCol, super.row))) {
				this.markTile(super.nextCol, super.row);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[super.row][colRef] = 0;
				}
				super.movingRight = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.holdingRight) {
			int colRef;
			// On a level 10 wide, starting from col 8, colRef is 10 and the move fails.
			if ((colRef = super.nextCol + 1) < super.level.width
					&& (this.follower.actor.forced || this.isFree(colRef, super.row))) {
				this.markTile(colRef, super.row);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				super.movingRight = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (super.nextCol < super.level.width
				&& (forced || this.isFree(super.nextCol, super.row))) {
			if (!forced) {
				this.markTile(super.nextCol, super.row);
			}
			super.movingRight = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	/**
	 * Advances one frame of an upward step, starting the step through moveUp when none is active;
	 * it returns false only when a new step is refused. ScriptRunner's walk loops call it until
	 * movingUp clears.
	 */
	public final boolean stepUp() {
		this.faceUp();
		if (!super.movingUp && !this.moveUp(super.forced)) {
			return false;
		}
		this.move(0, -super.moveSpeed);
		if (this.follower != null) {
			// The follower's pixels move in lockstep, but its grid cell changes only in
			// syncFollower once the step ends.
			this.follower.actor.move(0, -super.moveSpeed);
		}
		// The frame advances when the counter is a multiple of 8 before the move. At speed 4 the
		// counter reads 16, 12, 8, 4, so frames change at 16 and 8, and the fourth call reaches 0
		// and commits.
		if (super.stepRemaining % 8 == 0 && super.animate) {
			this.nextFrame();
		}
		super.stepRemaining -= super.moveSpeed;
		// On completion the cell being left is cleared before row takes nextRow, and a push in
		// progress ends and unfreezes the actor.
		if (super.stepRemaining <= 0) {
			this.stepCount++;
			super.level.cellFlags[super.row][super.col] = 0;
			super.row = super.nextRow;
			if (this.follower != null) {
				this.syncFollower();
			}
			if (super.pushing) {
				super.pushing = false;
				super.frozen = false;
			}
			super.movingUp = false;
		}
		// The camera recentres vertically every frame, including the final one.
		GameScreen.instance.centerCameraY();
		return true;
	}

	/**
	 * Works like stepUp with positive y, using the same counter and commit rules.
	 */
	public final boolean stepDown() {
		this.faceDown();
		if (!super.movingDown && !this.moveDown(super.forced)) {
			return false;
		}
		this.move(0, super.moveSpeed);
		if (this.follower != null) {
			this.follower.actor.move(0, super.moveSpeed);
		}
		if (super.stepRemaining % 8 == 0 && super.animate) {
			this.nextFrame();
		}
		super.stepRemaining -= super.moveSpeed;
		if (super.stepRemaining <= 0) {
			this.stepCount++;
			super.level.cellFlags[super.row][super.col] = 0;
			super.row = super.nextRow;
			if (this.follower != null) {
				this.syncFollower();
			}
			if (super.pushing) {
				super.pushing = false;
				super.frozen = false;
			}
			super.movingDown = false;
		}
		GameScreen.instance.centerCameraY();
		return true;
	}

	/**
	 * The horizontal counterpart of stepUp: it commits col and recentres the camera on x.
	 */
	public final boolean stepLeft() {
		this.faceLeft();
		if (!super.movingLeft && !this.moveLeft(super.forced)) {
			return false;
		}
		this.move(-super.moveSpeed, 0);
		if (this.follower != null) {
			this.follower.actor.move(-super.moveSpeed, 0);
		}
		if (super.stepRemaining % 8 == 0 && super.animate) {
			this.nextFrame();
		}
		super.stepRemaining -= super.moveSpeed;
		if (super.stepRemaining <= 0) {
			this.stepCount++;
			super.level.cellFlags[super.row][super.col] = 0;
			super.col = super.nextCol;
			if (this.follower != null) {
				this.syncFollower();
			}
			if (super.pushing) {
				super.pushing = false;
				super.frozen = false;
			}
			super.movingLeft = false;
		}
		GameScreen.instance.centerCameraX();
		return true;
	}

	/**
	 * Works like stepLeft with positive x.
	 */
	public final boolean stepRight() {
		this.faceRight();
		if (!super.movingRight && !this.moveRight(super.forced)) {
			return false;
		}
		this.move(super.moveSpeed, 0);
		if (this.follower != null) {
			this.follower.actor.move(super.moveSpeed, 0);
		}
		if (super.stepRemaining % 8 == 0 && super.animate) {
			this.nextFrame();
		}
		super.stepRemaining -= super.moveSpeed;
		if (super.stepRemaining <= 0) {
			this.stepCount++;
			super.level.cellFlags[super.row][super.col] = 0;
			super.col = super.nextCol;
			if (this.follower != null) {
				this.syncFollower();
			}
			if (super.pushing) {
				super.pushing = false;
				super.frozen = false;
			}
			super.movingRight = false;
		}
		GameScreen.instance.centerCameraX();
		return true;
	}

	/**
	 * Re-seats the follower's grid cell beside the walker's newly committed position, on the side
	 * given by the first flag set. With no flag set, the follower is left where it is.
	 */
	private void syncFollower() {
		if (this.holdingAbove) {
			this.follower.actor.col = super.col;
			this.follower.actor.row = (byte) (super.row - 1);
			return;
		}
		if (this.holdingBelow) {
			this.follower.actor.col = super.col;
			this.follower.actor.row = (byte) (super.row + 1);
			return;
		}
		if (this.holdingLeft) {
			this.follower.actor.col = (byte) (super.col - 1);
			this.follower.actor.row = super.row;
			return;
		}
		if (this.holdingRight) {
			this.follower.actor.col = (byte) (super.col + 1);
			this.follower.actor.row = super.row;
		}
	}

	public final void checkEncounter() {
		// Triggers only between steps, on levels with at least one encounter team, and once
		// stepCount exceeds the threshold. With a threshold of 20, the battle comes on the 21st
		// completed step.
		if (PlayerData.battlesEnabled && super.stepRemaining <= 0) {
			if (super.level.encounterTeams != null && super.level.encounterTeams.length > 0) {
				if (this.stepCount > this.encounterSteps) {
					// Rolling first resets stepCount, so the steps already counted cannot trigger
					// again after the battle.
					this.rollEncounterSteps();
					StageData.stopSound();
					BattleScene battle = new BattleScene(GameScreen.instance.canvas,
							GameScreen.instance.graphics, super.level.encounterTeams, super.level.encounterRates);
					// run blocks until the battle ends, and survived is read before the static
					// instance is cleared and collection is requested.
					battle.run();
					boolean survived = battle.survived;
					BattleScene.instance = null;
					System.gc();
					// The level's current sound restarts only when the battle is survived; a loss
					// goes to the game-over screen instead.
					if (!survived) {
						GameScreen.instance.showGameOver();
					} else {
						StageData.playSound(StageData.currentSound, -1);
					}
					// The cache is cleared whatever the outcome.
					RPGMIDlet.instance.settings.definitionCache.clear();
				}
			}
		}
	}
}
