package game;

import battle.BattleScene;
import current.RPGMIDlet;

public final class GridWalker extends Actor {

	boolean blocked = false;
	Actor2 follower;
	public boolean movingUp2;
	public boolean movingDown2;
	public boolean movingLeft2;
	public boolean movingRight2;
	private int delay;
	private int stepCount;

	public GridWalker(StageData data, String name) {
		super(data, name);
		this.chooseRandomAction();
	}

	final void chooseRandomAction() {
		this.stepCount = 0;
		if (super.level.startRow != 0) {
			this.delay = super.level.startCol + Actor.random.nextInt() % super.level.startRow;
		} else {
			this.delay = super.level.startCol;
		}
	}

	final void reset() {
		this.follower = null;
		this.movingUp2 = false;
		this.movingDown2 = false;
		this.movingLeft2 = false;
		this.movingRight2 = false;
		this.blocked = false;
		this.chooseRandomAction();
	}

	public final boolean moveUp(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextRow = (byte) (super.row - 1);
		if (this.movingUp2) {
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
		} else if (this.movingDown2) {
			int rowRef = super.row + 1;
			if (super.nextRow >= 0 && (forced || this.isFree(super.col, super.nextRow))) {
				this.markTile((int) super.col, (int) super.nextRow);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[rowRef][super.col] = 0;
				}
				super.movingUp = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.movingLeft2) {
			int colRef = super.col - 1;
			if ((forced || this.isFree(super.col, super.nextRow))
					&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
				this.markTile((int) super.col, (int) super.nextRow);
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
		} else if (this.movingRight2) {
			int colRef = super.col + 1;
			if ((forced || this.isFree(super.col, super.nextRow))
					&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
				this.markTile((int) super.col, (int) super.nextRow);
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
			if (!forced) {
				this.markTile((int) super.col, (int) super.nextRow);
			}
			super.movingUp = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	public final boolean moveDown(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextRow = (byte) (super.row + 1);
		if (this.movingUp2) {
			int rowRef = super.row - 1;
			if (super.nextRow < super.level.height && (forced || this.isFree(super.col, super.nextRow))) {
				this.markTile((int) super.col, (int) super.nextRow);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[rowRef][super.col] = 0;
				}
				super.movingDown = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.movingDown2) {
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
		} else if (this.movingLeft2) {
			if (super.nextRow < super.level.height) {
				int colRef = super.col - 1;
				if ((forced || this.isFree(super.col, super.nextRow))
						&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
					this.markTile((int) super.col, (int) super.nextRow);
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
		} else if (this.movingRight2) {
			if (super.nextRow < super.level.height) {
				int colRef = super.col + 1;
				if ((forced || this.isFree(super.col, super.nextRow))
						&& (this.follower.actor.forced || this.isFree(colRef, super.nextRow))) {
					this.markTile((int) super.col, (int) super.nextRow);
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
				this.markTile((int) super.col, (int) super.nextRow);
			}
			super.movingDown = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	public final boolean moveLeft(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextCol = (byte) (super.col - 1);
		if (this.movingUp2) {
			if (super.nextCol >= 0) {
				int rowRef = super.row - 1;
				if ((forced || this.isFree(super.nextCol, super.row))
						&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
					this.markTile((int) super.nextCol, (int) super.row);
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
		} else if (this.movingDown2) {
			int rowRef = super.row + 1;
			if (super.nextCol >= 0 && (forced || this.isFree(super.nextCol, super.row))
					&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
				this.markTile((int) super.nextCol, (int) super.row);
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
		} else if (this.movingLeft2) {
			int colRef;
			if ((colRef = super.nextCol - 1) >= 0 && (this.follower.actor.forced || this.isFree(colRef, super.row))) {
				this.markTile(colRef, super.row);
				if (!forced) {
					super.level.cellFlags[super.row][super.col] = 0;
				}
				super.movingLeft = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.movingRight2) {
			int colRef = super.col + 1;
			if (super.nextCol >= 0 && (forced || this.isFree(super.nextCol, super.row))) {
				this.markTile((int) super.nextCol, (int) super.row);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[super.row][colRef] = 0;
				}
				super.movingLeft = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (super.nextCol >= 0 && (forced || this.isFree(super.nextCol, super.row))) {
			if (!forced) {
				this.markTile((int) super.nextCol, (int) super.row);
			}
			super.movingLeft = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	public final boolean moveRight(boolean forced) {
		super.moveSpeed = super.baseSpeed;
		super.nextCol = (byte) (super.col + 1);
		if (this.movingUp2) {
			if (super.nextCol < super.level.width) {
				int rowRef = super.row - 1;
				if ((forced || this.isFree(super.nextCol, super.row))
						&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
					this.markTile((int) super.nextCol, (int) super.row);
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
		} else if (this.movingDown2) {
			if (super.nextCol < super.level.width) {
				int rowRef = super.row + 1;
				if ((forced || this.isFree(super.nextCol, super.row))
						&& (this.follower.actor.forced || this.isFree(super.nextCol, rowRef))) {
					this.markTile((int) super.nextCol, (int) super.row);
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
		} else if (this.movingLeft2) {
			int colRef = super.col - 1;
			if (super.nextCol < super.level.width && (forced || this.isFree(super.nextCol, super.row))) {
				this.markTile((int) super.nextCol, (int) super.row);
				if (!this.follower.actor.forced) {
					super.level.cellFlags[super.row][colRef] = 0;
				}
				super.movingRight = true;
				super.stepRemaining = 16;
				return true;
			}
		} else if (this.movingRight2) {
			int colRef;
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
				this.markTile((int) super.nextCol, (int) super.row);
			}
			super.movingRight = true;
			super.stepRemaining = 16;
			return true;
		}
		return false;
	}

	public final boolean stepUp() {
		this.faceUp();
		if (!super.movingUp && !this.moveUp(super.forced)) {
			return false;
		}
		this.move(0, -super.moveSpeed);
		if (this.follower != null) {
			this.follower.actor.move(0, -super.moveSpeed);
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
			super.movingUp = false;
		}
		GameScreen.instance.centerCameraY();
		return true;
	}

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

	private void syncFollower() {
		if (this.movingUp2) {
			this.follower.actor.col = super.col;
			this.follower.actor.row = (byte) (super.row - 1);
			return;
		}
		if (this.movingDown2) {
			this.follower.actor.col = super.col;
			this.follower.actor.row = (byte) (super.row + 1);
			return;
		}
		if (this.movingLeft2) {
			this.follower.actor.col = (byte) (super.col - 1);
			this.follower.actor.row = super.row;
			return;
		}
		if (this.movingRight2) {
			this.follower.actor.col = (byte) (super.col + 1);
			this.follower.actor.row = super.row;
		}
	}

	public final void chaseTarget() {
		if (PlayerData.debugEnabled && super.stepRemaining <= 0) {
			if (super.level.spawnXs != null && super.level.spawnXs.length > 0) {
				if (this.stepCount > this.delay) {
					this.chooseRandomAction();
					StageData.stopSound();
					BattleScene battle = new BattleScene(GameScreen.instance.canvas,
							GameScreen.instance.graphics, super.level.spawnXs, super.level.spawnYs);
					battle.run();
					boolean needsRedraw = battle.survived;
					BattleScene.instance = null;
					System.gc();
					if (!needsRedraw) {
						GameScreen.instance.showIntro();
					} else {
						StageData.playSound(StageData.currentSound, -1);
					}
					RPGMIDlet.instance.settings.definitionCache.clear();
				}
			}
		}
	}
}
