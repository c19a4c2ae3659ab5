/*
 * Moves tile-based characters on a grid of 16-pixel cells, as MIDP sprites drawn from a 3-by-4
 * frame sheet. A caller drives each actor by calling update once per tick: an active move is
 * advanced a few pixels at a time, and otherwise the actor waits out thinkInterval idle ticks
 * before acting on its mode (random wandering, chasing the hero, or stepping through a script of
 * ScriptOp entries). Occupancy is shared through level.cellFlags: starting a non-forced move sets
 * the target cell to 1, and finishing it clears the cell being left. Terrain is read from
 * level.cells, and the hero, map and frame redraws come from GameScreen.instance.
 */
package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor extends Sprite
{

    /**
     * Shared by every actor and seeded from the clock, so wandering differs from run to run.
     */
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Counter for the walkTo arc, from 0 to 10; walkTo puts it back to 0 when it finishes.
     */
    private double moveProgress = 0.0;
    private int posX;
    private int posY;


    /**
     * Tile coordinates, which change only when a move completes, so during a move they still name
     * the cell being left.
     */
    byte col;
    byte row;

    
    /**
     * Supplies the grid size, terrain cells, occupancy flags and sprite layer.
     */
    StageData level;

    // Animation frames for each direction.
    static final byte[] upFrames    = {3, 4, 5, 4};
    /**
     * Each sequence plays the left, middle, right and middle frames of one sheet row; the rows are
     * down (0-2), up (3-5), left (6-8) and right (9-11).
     */
    static final byte[] downFrames  = {0, 1, 2, 1};
    static final byte[] leftFrames  = {6, 7, 8, 7};
    static final byte[] rightFrames = {9, 10, 11, 10};

    /**
     * Position in the current walk sequence; one index serves all four directions.
     */
    private byte animFrameIndex;


    /**
     * Chooses the idle behaviour in update: 0 idle, 1 random, 2 chase, 3 script.
     */
    byte mode;


    /**
     * Holds 0 (down), 3 (up), 6 (left) or 9 (right), which is also the first frame of that
     * direction's sheet row.
     */
    byte direction = 0;
    /**
     * Pixels moved per tick during a step; with 8, a 16-pixel tile takes two ticks.
     */
    byte moveSpeed = 8;
    /**
     * Copied into moveSpeed each time a move starts, so a change takes effect from the next tile.
     */
    byte baseSpeed = 8;
    byte idleTicks;
    byte thinkInterval = 4;

    /**
     * Destination cell of the move in progress; it is committed to col or row when stepRemaining
     * reaches zero.
     */
    byte nextCol;
    byte nextRow;


    /**
     * At most one of these flags is set, and it marks the direction of the move in progress.
     */
    boolean movingUp;
    boolean movingDown;   
    boolean movingLeft;
    boolean movingRight;
    /**
     * Pixels still to travel in the current move; each move starts at 16.
     */
    int stepRemaining;     

    private Image image;


    String name;

    private int frameCols;
    private int frameRows;


    /**
     * When false, moving does not advance the walk frames.
     */
    boolean animate      = true;
    /**
     * Lets the walk cycle play while the actor stands and counts idle ticks.
     */
    boolean idleAnimate;
    /**
     * Set when the actor has no sprite name; a blank actor never marks cells as occupied.
     */
    boolean blank;     
    /**
     * Blocks the face methods, so a step taken while frozen keeps the current facing.
     */
    boolean frozen;


    byte layer;

    /**
     * Script ticks still to skip before the next op, set by the WAIT op.
     */
    private int waitTicks = 0;
    private int scriptIndex = 0;
    /**
     * ScriptOp entries run in order by runScript while mode is 3.
     */
    Vector script;
    boolean loopScript;

    /**
     * Forced moves ignore occupancy and terrain and do not mark the target cell.
     */
    boolean forced;

    /**
     * Set by STEP_BACK; the step methods clear it, together with frozen, when the move ends.
     */
    boolean pushing = false;
    /**
     * Must be assigned before any actor is built, because both constructors pass it to the Sprite
     * constructor.
     */
    static Image defaultImage;

    boolean grabbable;

    /**
     * Builds a blank actor at cell (0,0) and registers it with the level on the level's sprite
     * layer.
     */
    Actor(StageData level)
    {
        super(defaultImage, 3, 4);
        this.frameCols = 3;
        this.frameRows = 4;
        this.level = level;
        setAppearance("", this.frameCols, this.frameRows);
        this.layer = level.spriteLayer;
        level.addSprite(this);
    }



    /**
     * Same as the blank constructor but loads the named sprite sheet, which marks the actor's
     * current cell as occupied.
     */
    Actor(StageData level, String name)
    {
        super(defaultImage, 3, 4);
        this.frameCols = 3;
        this.frameRows = 4;
        this.level = level;
        setAppearance(name, this.frameCols, this.frameRows);
        this.layer = level.spriteLayer;
        level.addSprite(this);
    }




    /**
     * Swaps the sprite sheet and resizes the frames to image size divided by cols and rows; for
     * example, a 72x128 sheet split 3 by 4 gives 24x32 frames.
     */
    public final void setAppearance(String spriteName, int cols, int rows)
    {
        if(spriteName.equals(""))
        {

            this.image = defaultImage;
            this.blank = true;
            // Becoming blank frees the cell the actor stands on.
            if(GameScreen.instance.map != null) GameScreen.instance.map.cellFlags[this.row][this.col] = 0;
        }
        else
        {

            StringBuffer path = new StringBuffer("/images/man/");
            this.blank = false;
            // The image path is "/images/man/" followed by the sprite name.
            this.image = GameScreen.instance.loadImage(path.append(spriteName).toString());



            if(GameScreen.instance.map != null)
            {
                markTile(this.col, this.row);
            }
        }
        this.name = spriteName;

        setImage(this.image, this.image.getWidth() / cols, this.image.getHeight() / rows);

        // Frame size may have changed, so the pixel position is recomputed; this also cancels any
        // move in progress.
        setTile(this.col, this.row);


        // Centres the reference pixel in the frame, so rotations and reference-pixel positioning
        // work around the middle of the character.
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
    }


    /**
     * Places the actor on a cell and cancels any move in progress without changing occupancy
     * flags.
     */
    public final void setTile(byte col, byte row)
    {
        this.col = col;
        this.row = row;

        this.movingUp    = false;
        this.movingDown  = false;
        this.movingLeft  = false;
        this.movingRight = false;
        this.stepRemaining = 0;

        // Centres the frame over the cell horizontally and lines up its bottom with the cell's
        // bottom; a 24x32 frame at col 2, row 3 goes to (28, 32), so its bottom edge lands at 64 =
        // 4*16.
        setPosition((col << 4) - (getWidth() - 16) / 2, (row << 4) - (getHeight() - 16));
    }



    /**
     * Rounds any value down to 0, 3, 6 or 9, so 7 becomes 6; a negative value leaves the direction
     * unchanged.
     */
    public final void setDirection(int dir)
    {
        if(dir >= 9)      this.direction = 9;
        else if(dir >= 6) this.direction = 6;
        else if(dir >= 3) this.direction = 3;
        else if(dir >= 0) this.direction = 0;
    }


    /**
     * Starts a one-cell move without moving any pixels; the step methods then carry it out.
     * Returns false at the top edge or, unless forced, when the cell above is occupied or not
     * walkable.
     */
    public boolean moveUp(boolean force)
    {
        if(this.name == null) return false;
        this.nextRow = (byte)(this.row - 1);
        // At row 0, nextRow is -1, so the move is refused at the edge.
        if(this.nextRow < 0 || (!force && !isFree(this.col, this.nextRow))) return false;
        // The target is reserved at once, so other actors see it as taken while this actor is
        // still on its way.
        if(!force) markTile(this.col, this.nextRow);
        this.moveSpeed = this.baseSpeed;
        this.movingUp       = true;
        this.stepRemaining  = 16;
        return true;
    }


    public boolean moveDown(boolean force)
    {
        if(this.name == null) return false;
        this.nextRow = (byte)(this.row + 1);
        // The edge checks compare against level.width and level.height, so a grid larger than a
        // byte can index would wrap nextRow and nextCol.
        if(this.nextRow >= this.level.height || (!force && !isFree(this.col, this.nextRow))) return false;
        if(!force) markTile(this.col, this.nextRow);
        this.moveSpeed = this.baseSpeed;
        this.movingDown      = true;
        this.stepRemaining   = 16;
        return true;
    }


    public boolean moveLeft(boolean force)
    {
        if(this.name == null) return false;
        this.nextCol = (byte)(this.col - 1);
        if(this.nextCol < 0 || (!force && !isFree(this.nextCol, this.row))) return false;
        if(!force) markTile(this.nextCol, this.row);
        this.moveSpeed = this.baseSpeed;
        this.movingLeft      = true;
        this.stepRemaining   = 16;
        return true;
    }


    public boolean moveRight(boolean force)
    {
        if(this.name == null) return false;
        this.nextCol = (byte)(this.col + 1);
        if(this.nextCol >= this.level.width || (!force && !isFree(this.nextCol, this.row))) return false;
        if(!force) markTile(this.nextCol, this.row);
        this.moveSpeed = this.baseSpeed;
        this.movingRight     = true;
        this.stepRemaining   = 16;
        return true;
    }


    /**
     * Sets a cell's occupancy flag, unless the actor is blank.
     */
    public final void markTile(int col, int row)
    {
        if(this.blank) return;
        this.level.cellFlags[row][col] = 1;
    }


    /**
     * Turns to face up and shows frame 3, unless frozen; it does nothing if the actor already
     * faces up, so the walk frame in use is kept.
     */
    public final void faceUp()
    {
        if(this.frozen) return;
        if(this.direction != 3)
        {
            this.direction = 3;
            setFrame(3);
        }
    }


    public final void faceDown()
    {
        if(this.frozen) return;
        if(this.direction != 0)
        {
            this.direction = 0;
            setFrame(0);
        }
    }


    public final void faceLeft()
    {
        if(this.frozen) return;
        if(this.direction != 6)
        {
            this.direction = 6;
            setFrame(6);
        }
    }


    public final void faceRight()
    {
        if(this.frozen) return;
        if(this.direction != 9)
        {
            this.direction = 9;
            setFrame(9);
        }
    }

 
    /**
     * Runs one tick. A move in progress always takes priority; otherwise idle ticks build up until
     * they exceed thinkInterval, so with the default of 4 the actor acts on every sixth call.
     */
    public final void update()
    {




        if(this.movingUp)    { stepUp();    return; }
        if(this.movingDown)  { stepDown();  return; }
        if(this.movingLeft)  { stepLeft();  return; }
        if(this.movingRight) { stepRight(); return; }

        if(this.idleTicks > this.thinkInterval)
        {
            switch(this.mode)
            {
                case 0: break;

                case 1:
                    chooseRandomAction();
                    break;

                case 2:
                    chaseTarget();
                    break;

                case 3:  // Script mode
                    runScript();
                    break;
            }
            // Reset after every think, even when the mode did nothing or a move could not start.
            this.idleTicks = 0;
        }
        else
        {
            if(this.idleAnimate) nextFrame();
            this.idleTicks++;
        }
    }

    /**
     * Draws 0 to 9 and steps only on 0 to 3, so each direction has a one-in-ten chance and the
     * actor stays put six times in ten.
     */
    private void chooseRandomAction()
    {
        int action = Math.abs(random.nextInt() % 10);
        switch(action)
        {
            case 0: stepUp();    break;
            case 1: stepDown();  break;
            case 2: stepLeft();  break;
            case 3: stepRight(); break;
        }
    }


    /**
     * Closes the gap on the hero, checking up, down, left and right in that order and taking the
     * first move that can start. If none can start, the actor stays put this think.
     */
    private void chaseTarget()
    {
        Actor hero = GameScreen.instance.hero;

        if(hero.row < this.row && moveUp(this.forced))
        {
            // moveUp has already set movingUp, so stepUp moves the first pixels without starting
            // the move again.
            stepUp();
            return;
        }
        if(hero.row > this.row && moveDown(this.forced))
        {
            stepDown();
            return;
        }
        if(hero.col < this.col && moveLeft(this.forced))
        {
            stepLeft();
            return;
        }
        if(hero.col > this.col && moveRight(this.forced))
        {
            stepRight();
        }
    }


    /**
     * Runs one script op per think. The index advances after every op whether or not a move
     * started, so a blocked move is skipped, not retried.
     */
    private void runScript()
    {
        // While a WAIT is pending, each think only counts it down; WAIT 3 skips the next three
        // thinks.
        int waitTicks = this.waitTicks;
        if(waitTicks > 0)
        {
            this.waitTicks = waitTicks - 1;
            return;
        }

        Vector stmts = this.script;

        if(this.scriptIndex >= stmts.size())
        {
            // A looping script restarts on the next think; a script that does not loop stays at
            // its end and does nothing more.
            if(this.loopScript) this.scriptIndex = 0;
            return;
        }

        Actor me = this;
        ScriptOp op = (ScriptOp)stmts.elementAt(me.scriptIndex);

        switch(op.opcode)
        {
            case 0: // MOVE_UP
                // A forced move is started directly, ignoring occupancy; a move that is not forced
                // is started by the step method, which checks the target cell.
                if(me.forced) { me.moveUp(true); me.stepUp(); }
                else me.stepUp();
                break;

            case 1: // MOVE_DOWN
                if(me.forced) { me.moveDown(true); me.stepDown(); }
                else me.stepDown();
                break;

            case 2: // MOVE_LEFT
                if(me.forced) { me.moveLeft(true); me.stepLeft(); }
                else me.stepLeft();
                break;

            case 3: // MOVE_RIGHT
                if(me.forced) { me.moveRight(true); me.stepRight(); }
                else me.stepRight();
                break;

            case 4: // RANDOM
                me.chooseRandomAction();
                break;

            case 5: // CHASE
                me.chaseTarget();
                break;

            case 6: // FLEE
            {
                Actor actor = me;
                Actor hero = GameScreen.instance.hero;
                // Moves directly away from the hero, checking along rows before columns.
                if(hero.row < actor.row && actor.moveDown(actor.forced))
                {
                    actor.stepDown();
                }
                else if(hero.row > actor.row && actor.moveUp(actor.forced))
                {
                    actor.stepUp();
                }
                else if(hero.col < actor.col && actor.moveRight(actor.forced))
                {
                    actor.stepRight();
                }
                else if(hero.col > actor.col && actor.moveLeft(actor.forced))
                {
                    actor.stepLeft();
                }
                break;
            }

            case 7: // STEP_FORWARD
            {
                Actor actor = me;
                // Freezing keeps the current facing, because the step methods call the face
                // methods, which return early when frozen.
                actor.frozen = true;
                switch(actor.direction)
                {
                    case 0: actor.stepDown();  break;
                    case 3: actor.stepUp();    break;
                    case 6: actor.stepLeft();  break;
                    case 9: actor.stepRight(); break;
                }
                actor.frozen = false;
                break;
            }

            case 8: // STEP_BACK
            {
                Actor actor = me;
                // STEP_BACK moves opposite to the facing while keeping that facing. pushing and
                // frozen stay set until stepUp, stepDown, stepLeft or stepRight finishes the move.
                me.pushing = true;
                actor.frozen = true;
                switch(actor.direction)
                {
                    case 0: actor.stepUp();    break;
                    case 3: actor.stepDown();  break;
                    case 6: actor.stepRight(); break;
                    case 9: actor.stepLeft();  break;
                }
                // No move started, so nothing will clear the flags later, and they are cleared
                // here.
                if(!actor.movingUp && !actor.movingDown && !actor.movingLeft && !actor.movingRight)
                {
                    me.pushing = false;
                    actor.frozen = false;
                }
                break;
            }

            case 9: // WALK_TO
                me.walkTo(op.arg1, op.arg2);
                break;

            case 10: // WAIT
                // The op that sets the wait still counts as this think's action.
                me.waitTicks = op.arg1;
                break;

            case 11: // FACE_UP
                me.faceUp();
                break;

            case 12: // FACE_DOWN
                me.faceDown();
                break;

            case 13: // FACE_LEFT
                me.faceLeft();
                break;

            case 14: // FACE_RIGHT
                me.faceRight();
                break;

            case 15: // SET_SPEED
                me.setBaseSpeed(op.arg1);
                break;

            case 16: // SET_THINK
                me.setThinkInterval(op.arg1);
                break;
        }

        me.scriptIndex++;
    }


    /**
     * Shows the next frame of the walk sequence for the current direction. After the four frames,
     * one call shows the direction's first frame and resets the index; facing down, that gives 0,
     * 1, 2, 1, 0 and then repeats.
     */
    public final void nextFrame()
    {
        switch(this.direction)
        {
            case 0: // Face down
                if(this.animFrameIndex < downFrames.length)
                {
                    setFrame(downFrames[this.animFrameIndex]);
                    this.animFrameIndex++;
                }
                else
                {
                    setFrame(0);
                    this.animFrameIndex = 0;
                }
                break;

            case 3: // Face up
                if(this.animFrameIndex < upFrames.length)
                {
                    setFrame(upFrames[this.animFrameIndex]);
                    this.animFrameIndex++;
                }
                else
                {
                    setFrame(3);
                    this.animFrameIndex = 0;
                }
                break;

            case 6: // Face left
                if(this.animFrameIndex < leftFrames.length)
                {
                    setFrame(leftFrames[this.animFrameIndex]);
                    this.animFrameIndex++;
                }
                else
                {
                    setFrame(6);
                    this.animFrameIndex = 0;
                }
                break;

            case 9: // Face right
                if(this.animFrameIndex < rightFrames.length)
                {
                    setFrame(rightFrames[this.animFrameIndex]);
                    this.animFrameIndex++;
                }
                else
                {
                    setFrame(9);
                    this.animFrameIndex = 0;
                }
                break;
        }
    }


    /**
     * Advances an upward move by one tick, starting it first if none is active. Returns false only
     * when a new move cannot start; update keeps calling it until movingUp clears.
     */
    public boolean stepUp()
    {
        faceUp();
        // Starting here uses the actor's forced flag, so scripts and random wandering respect
        // occupancy unless forced is set.
        if(!this.movingUp && !moveUp(this.forced)) return false;
        move(0, -this.moveSpeed);
        // The frame advances when the pixels left form a multiple of 8; at speed 8 that happens on
        // both ticks, at 16 → 8 → 0.
        if(this.stepRemaining % 8 == 0 && this.animate) nextFrame();
        // The sprite moves moveSpeed pixels on each tick, so it covers exactly 16 pixels only when
        // moveSpeed divides 16.
        this.stepRemaining -= this.moveSpeed;
        if(this.stepRemaining <= 0)
        {
            // Frees the cell being left before row is updated; the target cell was already marked
            // when the move started.
            this.level.cellFlags[this.row][this.col] = 0;
            this.row = this.nextRow;
            if(this.pushing)
            {
                this.pushing = false;
                this.frozen  = false;
            }
            this.movingUp = false;
        }
        return true;
    }


    /**
     * Advances a downward move by one tick; it works like stepUp, with row increasing.
     */
    public boolean stepDown()
    {
        faceDown();
        if(!this.movingDown && !moveDown(this.forced)) return false;
        move(0, this.moveSpeed);
        if(this.stepRemaining % 8 == 0 && this.animate) nextFrame();
        this.stepRemaining -= this.moveSpeed;
        if(this.stepRemaining <= 0)
        {
            this.level.cellFlags[this.row][this.col] = 0;
            this.row = this.nextRow;
            if(this.pushing)
            {
                this.pushing = false;
                this.frozen  = false;
            }
            this.movingDown = false;
        }
        return true;
    }


    /**
     * Advances a leftward move by one tick; it works like stepUp along columns.
     */
    public boolean stepLeft()
    {
        faceLeft();
        if(!this.movingLeft && !moveLeft(this.forced)) return false;
        move(-this.moveSpeed, 0);
        if(this.stepRemaining % 8 == 0 && this.animate) nextFrame();
        this.stepRemaining -= this.moveSpeed;
        if(this.stepRemaining <= 0)
        {
            this.level.cellFlags[this.row][this.col] = 0;
            this.col = this.nextCol;
            if(this.pushing)
            {
                this.pushing = false;
                this.frozen  = false;
            }
            this.movingLeft = false;
        }
        return true;
    }


    /**
     * Advances a rightward move by one tick; it works like stepUp along columns.
     */
    public boolean stepRight()
    {
        faceRight();
        if(!this.movingRight && !moveRight(this.forced)) return false;
        move(this.moveSpeed, 0);
        if(this.stepRemaining % 8 == 0 && this.animate) nextFrame();
        this.stepRemaining -= this.moveSpeed;
        if(this.stepRemaining <= 0)
        {
            this.level.cellFlags[this.row][this.col] = 0;
            this.col = this.nextCol;
            if(this.pushing)
            {
                this.pushing = false;
                this.frozen  = false;
            }
            this.movingRight = false;
        }
        return true;
    }


    /**
     * Hops by a relative offset of col and row cells along a short arc. It blocks the caller for
     * ten frames, each drawn and followed by a 50 ms sleep.
     */
    public final void walkTo(int col, int row)
    {
        byte newCol = (byte)(this.col + col);
        byte newRow = (byte)(this.row + row);
        // Only the occupancy flag is checked for the target, not the terrain in level.cells.
        if(newCol < 0 || newCol >= this.level.width || newRow < 0 || newRow >= this.level.height || this.level.cellFlags[newRow][newCol] != 0) return;

        int startX = getX();
        int startY = getY();

        // The end point is col*16 across and the cell's top minus half the frame height down.
        int endX   = newCol << 4;
        int endY   = (newRow << 4) - getHeight() / 2;

        // The control point is start plus end, and it is weighted by t(1-t), so x reduces to a
        // straight line, (1-t)start + t*end, while y has an extra -t(1-t)*endY/4. With endY 64,
        // the midpoint sits (start+end)/2 - 4, four pixels higher than the straight line.
        int ctrlX  = startX + endX;
        int ctrlY  = startY + endY - endY / 4;

        // Quadratic curve from start to end, drawn frame by frame.
        while(this.moveProgress < 10.0)
        {
            this.moveProgress += 1.0;
            double t = this.moveProgress / 10.0;
            double t1 = 1.0 - t;


            this.posX = (int)(t1 * t1 * startX + t * t * endX + t * t1 * ctrlX);
            this.posY = (int)(t1 * t1 * startY + t * t * endY + t * t1 * ctrlY);

            setPosition(this.posX, this.posY);
            // Redraws the screen on each of the ten steps, because the whole hop runs inside this
            // one call.
            GameScreen.instance.drawFrame();

            try { Thread.sleep(50L); } catch(Exception ex) {}
        }

        // A zero offset only animates in place, so occupancy changes only when the actor actually
        // changes cells.
        if(row != 0 || col != 0)
        {
            markTile(newCol, newRow);
            this.level.cellFlags[this.row][this.col] = 0;
            this.col = newCol;
            this.row = newRow;
        }
        this.moveProgress = 0.0;
    }




    /**
     * Takes effect when the next move starts, because a move copies baseSpeed into moveSpeed.
     */
    public final void setBaseSpeed(byte speed)
    {
        this.baseSpeed = speed;
    }

    public final void setThinkInterval(byte ticks)
    {
        this.thinkInterval = ticks;
    }


    /**
     * A cell is free only when no actor occupies it and its terrain value is 0. Indices are not
     * range-checked here, so callers check bounds first.
     */
    public final boolean isFree(int col, int row)
    {
        if(this.level.cellFlags[row][col] == 0 && this.level.cells[row][col] == 0) return true;
        return false;
    }


    /**
     * Shows the middle frame of the current direction's row, which is direction + 1.
     */
    public final void setStandFrame()
    {
        switch(this.direction)
        {
            case 0: setFrame(1);  break;
            case 3: setFrame(4);  break;
            case 6: setFrame(7);  break;
            case 9: setFrame(10); break;
        }
    }
}
