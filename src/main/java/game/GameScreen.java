/*
 * Runs map exploration. The constructor builds the stage and hero from the saved PlayerData and
 * centres the camera. runLoop then repeats draw, input, event update and 33 ms pacing until
 * quitToTitle clears running. drawScene advances tile animations and paints the tile layers
 * interleaved with their actor lists. The particle arrays are shared by the weather in drawEffects
 * and the game-over screen.
 */
package game;

import current.RPGMIDlet;
import layout.InfoScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
{
    /**
     * Set by the constructor to the latest screen; loadImage reads the cache through it rather
     * than through this.
     */
    public static GameScreen instance;
    int textRed = 58;
    int textGreen = 60;
    int textBlue = textGreen / 3 + 19;
    public int maxValue = 0x70000000;
    public boolean autoAdvance = false;
    /**
     * Cleared only by quitToTitle; runLoop checks it at the top of each pass.
     */
    private boolean running = true;
    public PlayerData startInfo;
    StageData map;
    GridWalker hero;
    Graphics graphics;
    GameCanvas canvas;
    Image speakFrame;
    Image speakWait;
    int textY;
    int line1Y;
    int line2Y;
    int line3Y;
    boolean textFrameVisible = true;
    Hashtable imageCache = new Hashtable();
    /**
     * Screen position of the map origin including the Util offsets; it is at most the offset and
     * shrinks as the view scrolls right or down.
     */
    int cameraX;
    int cameraY;
    Sprite overlay;
    boolean playerControl = true;
    boolean menuEnabled = true;
    int overlayData[];
    int backgroundRgb[];
    LayerManager layers;
    int layerY;
    int layerX;
    Sprite effectSprite;
    /**
     * Per-frame delays for effectSprite; drawScene compares each, divided by 30, with effectTimer.
     */
    int effectDelays[];
    boolean effectActive;
    int effectTimer;
    int effectX;
    int effectY;
    /**
     * Selects the weather in drawEffects: 1 falling leaves, 2 and 3 drifting dust; any other value
     * draws nothing.
     */
    int state;
    public int particleCount;
    Sprite leafSprite;
    Sprite dustSprite;
    int particleFrames[];
    /**
     * Reused per mode: fall speed on the game-over screen, sway phase for leaves and, in its first
     * slot only, the leftward drift of all dust.
     */
    float particleSpeeds[];
    /**
     * Also reused: rightward speed on the game-over screen and fall speed in every weather mode.
     */
    int particleVelX[];
    int particleX[];
    int particleY[];
    int windSpeed;
    Sprite cursorSprite;
    DataInputStream textStream;
    private Sprite particleSprite;
    private int particleTypes[];
    /**
     * While set, runLoop runs another event update in the same pass, clearing it first.
     */
    boolean repaintPending;
    private int frameTime;
    private Image serviceLogo;

    GameScreen(GameCanvas gameCanvas, Graphics g, Sprite sprite, int rgb[], PlayerData playerData)
    {
        byte pngSignature[] = {
            -119, 80, 78, 71, 13, 10, 26, 10
        };
        byte pngEnd[] = {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66,
            96, -126
        };
        instance = this;
        canvas = gameCanvas;
        graphics = g;
        cursorSprite = sprite;
        backgroundRgb = rgb;
        startInfo = playerData;
        Util.fillScreen(graphics, 0);
        canvas.flush();
        Actor.defaultImage = Util.loadImage("/images/man/manempty.png");
        speakFrame = Util.loadImage("/images/title/speakframe.png");
        speakWait = Util.loadImage("/images/title/speakwait.png");
        // Mode 0 needs nothing loaded, but modes 1 and 2 read speakFrame's height, so it must be
        // loaded before them.
        layoutLines(0);
        textStream = openText(startInfo.stageIndex);
        map = new StageData(startInfo.stageIndex);
        map.data = startInfo.getStatBytes(startInfo.stageIndex);
        hero = new GridWalker(map, startInfo.heroId);
        hero.setFrame(startInfo.direction);
        hero.setBaseSpeed(startInfo.speed);
        hero.moveSpeed = startInfo.speed;
        hero.idleTicks = startInfo.idleTicks;
        hero.setTile(startInfo.col, startInfo.row);
        hero.markTile(startInfo.col, startInfo.row);
        hero.setDirection(startInfo.direction);
        // Must follow the hero setup, as it reads the hero's position and the map's pixel size.
        centerCamera();
        // Every event gets update(false) once before the first frame; runLoop later calls
        // update(true) every pass.
        deactivateEntities();
        StageData.playSound(StageData.currentSound, -1);
        try
        {
            textStream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        textStream = null;
        try
        {
            serviceLogo = Image.createImage("/images/service/me.png");
        }
        catch(Exception exception) { }
    }

    final DataInputStream openText(int index)
    {
        // The resource is named by the index under /text/, e.g. index 3 opens "/text/3".
        return new DataInputStream(super.getClass().getResourceAsStream((new StringBuffer()).append("/text/").append(index).toString()));
    }

    /**
     * Sets the text box top for the mode and the three line positions below it, 5 px inside and
     * one lineHeight apart.
     */
    final void layoutLines(int mode)
    {
        textY = Util.offsetY;
        switch(mode)
        {
        case 0:
            textY = Util.offsetY;
            break;

        case 1:
            // Centres the frame in the 220-pixel-high view: a 60-pixel frame gives (220 - 60) / 2
            // = 80, plus offsetY.
            textY = (220 - speakFrame.getHeight()) / 2 + Util.offsetY;
            break;

        case 2:
            // Puts the frame flush with the bottom of the 220-pixel view.
            textY = (220 + Util.offsetY) - speakFrame.getHeight();
            break;
        }
        line1Y = 0 * Util.lineHeight + 5 + textY;
        line2Y = 1 * Util.lineHeight + 5 + textY;
        line3Y = 2 * Util.lineHeight + 5 + textY;
    }

    final void drawFrame()
    {
        Util.fillScreen(graphics, 0xffffff);
        drawScene();
        // Logo sits at the bottom-left corner with a 2-pixel margin, over the scene.
        graphics.drawImage(serviceLogo, 2 + Util.offsetX, (220 + Util.offsetY) - serviceLogo.getHeight() - 2, 0);
        canvas.flush();
    }

    /**
     * Each call also advances every animation counter, so calling it more than once per frame
     * speeds animations up.
     */
    final void drawScene()
    {
        StageData stage = map;
        Graphics g = graphics;
        int camX = cameraX;
        int camY = cameraY;
        int bg = 0;
        do
        {
            if(bg >= stage.bgAnimations.length)
            {
                break;
            }
            // A row holds tile indices in slots 0 to 3, a delay in 4, a draw counter in 5 and the
            // current slot in 6; when the counter reaches the delay, animated tile -(bg + 1) gets
            // the next index and slot 6 wraps after 3. With delay 2 each tile stays three draws.
            if(stage.bgAnimations[bg][5] >= stage.bgAnimations[bg][4])
            {
                stage.bgAnimations[bg][5] = 0;
                stage.layer0.setAnimatedTile(-(bg + 1), stage.bgAnimations[bg][stage.bgAnimations[bg][6]]);
                stage.bgAnimations[bg][6]++;
                if(stage.bgAnimations[bg][6] > 3)
                {
                    stage.bgAnimations[bg][6] = 0;
                }
            } else
            {
                stage.bgAnimations[bg][5]++;
            }
            bg++;
        } while(true);
        for(int mid = 0; mid < stage.midAnimations.length; mid++)
        {
            if(stage.midAnimations[mid][5] >= stage.midAnimations[mid][4])
            {
                stage.midAnimations[mid][5] = 0;
                stage.layer1.setAnimatedTile(-(mid + 1), stage.midAnimations[mid][stage.midAnimations[mid][6]]);
                stage.midAnimations[mid][6]++;
                if(stage.midAnimations[mid][6] > 3)
                {
                    stage.midAnimations[mid][6] = 0;
                }
            } else
            {
                stage.midAnimations[mid][5]++;
            }
        }

        for(int fg = 0; fg < stage.fgAnimations.length; fg++)
        {
            if(stage.fgAnimations[fg][5] >= stage.fgAnimations[fg][4])
            {
                stage.fgAnimations[fg][5] = 0;
                stage.layer2.setAnimatedTile(-(fg + 1), stage.fgAnimations[fg][stage.fgAnimations[fg][6]]);
                stage.fgAnimations[fg][6]++;
                if(stage.fgAnimations[fg][6] > 3)
                {
                    stage.fgAnimations[fg][6] = 0;
                }
            } else
            {
                stage.fgAnimations[fg][5]++;
            }
        }

        // Actor lists are re-sorted every draw because actors move between frames.
        StageData.sortByY(stage.layer1Sprites);
        StageData.sortByY(stage.layer2Sprites);
        StageData.sortByY(stage.layer3Sprites);
        // Back to front: layer0, the first actor list, layer1, the second list, layer2, the third
        // list, then effects and overlays.
        stage.layer0.setPosition(camX, camY);
        stage.layer0.paint(g);
        for(int n = 0; n < stage.layer1Sprites.size(); n++)
        {
            Actor actor = (Actor)stage.layer1Sprites.elementAt(n);
            int x = actor.getX();
            int y = actor.getY();
            // Actors keep map coordinates; they are shifted by the camera only to paint and then
            // put back, so other code keeps seeing map positions.
            actor.setPosition(camX + x, camY + y);
            actor.paint(g);
            actor.setPosition(x, y);
        }

        stage.layer1.setPosition(camX, camY);
        stage.layer1.paint(g);
        for(int n = 0; n < stage.layer2Sprites.size(); n++)
        {
            Actor actor = (Actor)stage.layer2Sprites.elementAt(n);
            int x = actor.getX();
            int y = actor.getY();
            actor.setPosition(camX + x, camY + y);
            actor.paint(g);
            actor.setPosition(x, y);
        }

        stage.layer2.setPosition(camX, camY);
        stage.layer2.paint(g);
        for(int n = 0; n < stage.layer3Sprites.size(); n++)
        {
            Actor actor = (Actor)stage.layer3Sprites.elementAt(n);
            int x = actor.getX();
            int y = actor.getY();
            actor.setPosition(camX + x, camY + y);
            actor.paint(g);
            actor.setPosition(x, y);
        }

        if(effectSprite != null && effectActive && effectDelays != null)
        {
            effectSprite.setPosition(effectX + cameraX, effectY + cameraY);
            effectSprite.paint(graphics);
            // A frame advances once effectTimer exceeds its delay / 30: a delay of 150 gives 5, so
            // the timer runs 0 to 6 and the frame shows for seven draws.
            if(effectDelays[effectSprite.getFrame()] / 30 < effectTimer)
            {
                effectTimer = 0;
                effectSprite.nextFrame();
            } else
            {
                effectTimer++;
            }
        }
        if(overlay != null)
        {
            overlay.paint(graphics);
        }
        if(layers != null)
        {
            layers.paint(graphics, layerX, layerY);
        }
        // Weather uses the map's pixel size as its area and scrolls with the camera.
        drawEffects(Util.offsetX, Util.offsetY, map.pixelWidth, map.pixelHeight, particleCount, graphics, cameraX, cameraY, true);
        if(overlayData != null)
        {
            Transition.drawBuffer(Util.offsetX, Util.offsetY, graphics, overlayData);
        }
        Util.drawFrame(graphics);
    }

    final void centerCamera()
    {
        centerCameraY();
        centerCameraX();
    }

    final void centerCameraY()
    {
        // Puts the hero 16 px above the middle of the 220-pixel view, then clamps between offsetY
        // and 220 - map height + offsetY; with offset 0, height 480 and hero y 300 this gives
        // -206, inside -260 to 0.
        cameraY = (110 - hero.getY()) - 16 + Util.offsetY;
        cameraY = Math.min(cameraY, Util.offsetY);
        // The lower bound is applied last, so a map shorter than 220 px is pushed down: height 160
        // gives 60.
        cameraY = Math.max(cameraY, (220 - map.pixelHeight) + Util.offsetY);
    }

    final void centerCameraX()
    {
        // Same centring on the 176-pixel width, with 88 as the middle.
        cameraX = (88 - hero.getX()) - 16 + Util.offsetX;
        cameraX = Math.min(cameraX, Util.offsetX);
        cameraX = Math.max(cameraX, (176 - map.pixelWidth) + Util.offsetX);
    }

    /**
     * Each pass draws, handles input and updates events, then sleeps so a pass lasts about 33 ms;
     * after running is cleared it calls Transition.fadeIn(5) and waits two seconds.
     */
    final void runLoop()
    {
        long frameStart = 0L;
        long frameEnd = 0L;
        long elapsed = 0L;
        do
        {
            if(!running)
            {
                break;
            }
            frameStart = System.currentTimeMillis();
            drawFrame();
            if(playerControl)
            {
                // A step under way continues by itself and input is read only when no movement
                // flag is set; checkEncounter runs only for these continuing steps.
                if(hero.movingUp)
                {
                    hero.stepUp();
                    hero.checkEncounter();
                } else
                if(hero.movingDown)
                {
                    hero.stepDown();
                    hero.checkEncounter();
                } else
                if(hero.movingLeft)
                {
                    hero.stepLeft();
                    hero.checkEncounter();
                } else
                if(hero.movingRight)
                {
                    hero.stepRight();
                    hero.checkEncounter();
                } else
                {
                    hero.blocked = false;
                    switch(GameCanvas.pollKey())
                    {
                    case 32:
                        hero.stepRight();
                        break;

                    case 4:
                        hero.stepLeft();
                        break;

                    case 2:
                        hero.stepUp();
                        break;

                    case 64:
                        hero.stepDown();
                        break;

                    case 256:
                        // look for an interactive page the hero is facing
                        MapEvent target = null;
search:
                        for(int i = 0; i < hero.level.events.size(); i++)
                        {
                            // Only a grabbable actor on the tile next to the hero in the facing
                            // direction counts: 0 the row below, 3 the row above, 6 the column
                            // left, 9 the column right. The first match in event order wins.
                            MapEvent page = (MapEvent)hero.level.events.elementAt(i);
                            if(page.actor.grabbable)
                            {
                                switch(hero.direction)
                                {
                                case 0:
                                    if(page.actor.row == hero.row + 1 && page.actor.col == hero.col)
                                    {
                                        hero.holdingBelow = true;
                                        target = page;
                                        break search;
                                    }
                                    break;

                                case 3:
                                    if(page.actor.row == hero.row - 1 && page.actor.col == hero.col)
                                    {
                                        hero.holdingAbove = true;
                                        target = page;
                                        break search;
                                    }
                                    break;

                                case 6:
                                    if(page.actor.col == hero.col - 1 && page.actor.row == hero.row)
                                    {
                                        hero.holdingLeft = true;
                                        target = page;
                                        break search;
                                    }
                                    break;

                                case 9:
                                    if(page.actor.col == hero.col + 1 && page.actor.row == hero.row)
                                    {
                                        hero.holdingRight = true;
                                        target = page;
                                        break search;
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }
                        }
                        // Fire toggles holding: with nothing held and a target found it becomes
                        // the follower; otherwise any hold is dropped, all four flags cleared and
                        // blocked set, including the flag just set by the search.
                        if(hero.follower == null && target != null)
                        {
                            hero.follower = target;
                        } else
                        {
                            hero.follower = null;
                            hero.holdingAbove = false;
                            hero.holdingBelow = false;
                            hero.holdingLeft = false;
                            hero.holdingRight = false;
                            hero.blocked = true;
                        }
                        // Blocks until any held key is released, since fire itself was already
                        // cleared by pollKey.
                        while(GameCanvas.pollKey() != 0) { }
                        break;

                    case 512:
                        if(menuEnabled)
                        {
                            InfoScreen infoScreen = new InfoScreen(canvas, graphics);
                            // Waiting for release on both sides keeps the opening or closing key
                            // from acting on the next screen.
                            Util.waitKeysReleased(canvas);
                            infoScreen.runLoop();
                            Util.waitKeysReleased(canvas);
                            RPGMIDlet.instance.settings.definitionCache.clear();
                            System.gc();
                        }
                        break;

                    default:
                        hero.setStandFrame();
                        break;
                    }
                }
            }
            do
            {
                // Events update at least once per pass, and again each time repaintPending is
                // found set.
                activateEntities();
                if(!repaintPending)
                {
                    break;
                }
                repaintPending = false;
            } while(true);
            frameEnd = System.currentTimeMillis();
            elapsed = frameEnd - frameStart;
            // A 20 ms pass sleeps 13 ms; a 40 ms pass does not sleep and frameTime records 40.
            if(elapsed < 33L)
            {
                frameTime = (int)(33L - elapsed);
                Util.sleep(frameTime);
            } else
            {
                frameTime = (int)elapsed;
            }
        } while(true);
        Transition.fadeIn(5);
        Util.sleep(2000);
    }

    final void deactivateEntities()
    {
        for(int i = 0; i < map.events.size(); i++)
        {
            ((MapEvent)map.events.elementAt(i)).update(false);
        }

    }

    private void activateEntities()
    {
        for(int i = 0; i < map.events.size(); i++)
        {
            ((MapEvent)map.events.elementAt(i)).update(true);
        }

    }

    /**
     * Stops the music, plays a fixed MIDI file and redraws the centred image over 15 particles
     * every 300 ms until any key, then quits to the title without the prompt.
     */
    final void showGameOver()
    {
        Image image = null;
        StageData.fadeOutMusic(false, 0);
        StageData.playSound("2205005.mid", -1);
        try
        {
            image = Image.createImage("/images/title/gold.png");
            particleSprite = new Sprite(image, 16, 16);
            initParticles(15);
            image = Image.createImage("/images/title/over.png");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Waits for the key that led here to be released so it does not end the screen at once.
        Util.waitKeysReleased(canvas);
        do
        {
            if(GameCanvas.pollKey() != 0)
            {
                break;
            }
            Util.fillScreen(graphics, 0);
            graphics.drawImage(image, (176 - image.getWidth()) / 2 + Util.offsetX, (220 - image.getHeight()) / 2 + Util.offsetY, 0);
            updateParticles(0, 0, 176, 220, 15, Util.offsetX, Util.offsetY);
            canvas.flush();
            try
            {
                Thread.sleep(300L);
            }
            catch(Exception exception) { }
        } while(true);
        quitToTitle(true);
    }

    /**
     * Fills 15 slots: speeds 1 to 3, y 0 to 219, frame 0 to 4, transform 0 to 7; x uses a signed
     * remainder, so it lies between -175 and 175 plus offsetX.
     */
    private void initParticles(int count)
    {
        particleSpeeds = new float[15];
        particleVelX = new int[15];
        particleX = new int[15];
        particleY = new int[15];
        particleFrames = new int[15];
        particleTypes = new int[15];
        for(int n = 0; n < 15; n++)
        {
            particleVelX[n] = Math.abs(Actor.random.nextInt() % 3) + 1;
            particleSpeeds[n] = Math.abs(Actor.random.nextInt() % 3) + 1;
            particleX[n] = Actor.random.nextInt() % 176 + Util.offsetX;
            particleY[n] = Math.abs(Actor.random.nextInt() % 220);
            particleFrames[n] = Math.abs(Actor.random.nextInt() % 5);
            particleTypes[n] = Math.abs(Actor.random.nextInt() % 8);
        }

    }

    /**
     * Moves each of the 15 particles down and right by its speeds, respawns it past x 176 and
     * paints it shifted by dx, dy.
     */
    private void updateParticles(int x, int y, int width, int height, int count, int dx, int dy)
    {
        for(int n = 0; n < 15; n++)
        {
            particleY[n] = (int)((float)particleY[n] + particleSpeeds[n]);
            particleX[n] += particleVelX[n];
            if(particleX[n] > 176)
            {
                // Respawn values keep the sign of nextInt, so x and y can restart left of or above
                // the view.
                particleX[n] = Actor.random.nextInt() % 176;
                particleY[n] = Actor.random.nextInt() % 220;
                particleVelX[n] = Math.abs(Actor.random.nextInt() % 3) + 1;
                particleSpeeds[n] = Math.abs(Actor.random.nextInt() % 3) + 1;
                particleFrames[n] = Math.abs(Actor.random.nextInt() % 5);
            }
            // Each case 0 to 7 has a 1 in 200 chance per particle per frame and sets that Sprite
            // transform; cases 1 to 3 also raise both speeds until the next respawn.
            switch(Math.abs(Actor.random.nextInt() % 200))
            {
            case 0:
                particleTypes[n] = 0;
                break;

            case 1:
                particleTypes[n] = 1;
                particleVelX[n]++;
                particleSpeeds[n]++;
                break;

            case 2:
                particleTypes[n] = 2;
                particleVelX[n] += 2;
                particleSpeeds[n] += 2.0F;
                break;

            case 3:
                particleTypes[n] = 3;
                particleVelX[n] += 3;
                particleSpeeds[n] += 3F;
                break;

            case 4:
                particleTypes[n] = 4;
                break;

            case 5:
                particleTypes[n] = 5;
                break;

            case 6:
                particleTypes[n] = 6;
                break;

            case 7:
                particleTypes[n] = 7;
                break;

            default:
                break;
            }
            particleSprite.setTransform(particleTypes[n]);
            particleSprite.setPosition(particleX[n] + dx, particleY[n] + dy);
            particleSprite.setFrame(particleFrames[n]);
            particleSprite.paint(graphics);
        }

    }

    /**
     * With skipPrompt false it asks first and returns without quitting on No; otherwise it clears
     * running, ending runLoop after the current pass.
     */
    public final void quitToTitle(boolean skipPrompt)
    {
        if(!skipPrompt)
        {
            String prompt = GameStrings.noSaveLabel();
            Util.waitKeysReleased(canvas);
            int choice = 0;
            // Centres the prompt: width 176 and 10 characters of width 12 give (176 - 120) / 2 =
            // 28.
            int promptX = (PlayerData.screenWidth - prompt.length() * Util.charWidth) / 2;
            int promptY = (PlayerData.screenHeight - Util.lineHeight) / 2;
            int leftX = PlayerData.screenWidth / 2 - Util.charWidth;
            int rightX = PlayerData.screenWidth / 2 + Util.charWidth;
            int optionsY = promptY + Util.lineHeight;
menu:
            do
            {
                Util.fillScreen(graphics, 0);
                graphics.setColor(255, 255, 255);
                graphics.drawString(prompt, promptX, promptY, 0);
                graphics.drawString(GameStrings.yesLabel(), leftX, optionsY, 0);
                graphics.drawString(GameStrings.noLabel(), rightX, optionsY, 0);
                // Both labels are drawn white, then the selected one again in red: choice 1 marks
                // Yes on the left, the starting choice 0 marks No on the right.
                if(choice != 0)
                {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(GameStrings.yesLabel(), leftX, optionsY, 0);
                } else
                {
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(GameStrings.noLabel(), rightX, optionsY, 0);
                }
                canvas.flush();
                switch(GameCanvas.pollKey())
                {
                case 4:
                    choice = 1;
                    break;

                case 32:
                    choice = 0;
                    break;

                // Fire on Yes leaves the menu to quit; fire on No returns with running unchanged.
                case 256:
                    if(choice != 0)
                    {
                        break menu;
                    }
                    return;
                }
                Util.sleep(200);
            } while(true);
        }
        running = false;
        Util.loading = false;
    }

    /**
     * Moves and paints count particles in the given area, shifted by dx, dy; the arrays and the
     * sprite for the current state are not created here and must already exist.
     */
    public final void drawEffects(int x, int y, int width, int height, int count, Graphics g, int dx,
            int dy, boolean animate)
    {
        switch(state)
        {
        case 1:
            for(int n = 0; n < count; n++)
            {
                // A leaf falls by particleVelX and, once below y + height, restarts at the top at
                // a signed random x, so some restart left of the area.
                particleY[n] += particleVelX[n];
                if(particleY[n] > height + y)
                {
                    particleX[n] = Actor.random.nextInt() % width + x;
                    particleY[n] = y;
                    particleVelX[n] = Math.abs(Actor.random.nextInt() % 3) + 1;
                    particleSpeeds[n] = Actor.random.nextInt() % 20;
                    particleFrames[n] = Math.abs(Actor.random.nextInt() % 3);
                }
                // The phase grows 0.5 per frame and the sine sways the leaf up to 5 px either
                // side.
                particleSpeeds[n] = (float)(particleSpeeds[n] + 0.5);
                leafSprite.setPosition((int)(particleX[n] + 5.0 * Math.sin(particleSpeeds[n])) + dx, particleY[n] + dy);
                leafSprite.setVisible(true);
                leafSprite.setFrame(particleFrames[n]);
                leafSprite.paint(g);
            }

            break;

        case 2:
            for(int n = 0; n < count; n++)
            {
                particleY[n] += particleVelX[n];
                // Dust respawns at any height with windSpeed as its fall speed.
                particleX[n] = (int)((float)particleX[n] - particleSpeeds[0]);
                if(particleY[n] > height + y)
                {
                    particleX[n] = Actor.random.nextInt() % width + x;
                    particleY[n] = Math.abs(Actor.random.nextInt() % height) + y;
                    particleVelX[n] = windSpeed;
                    particleFrames[n] = Math.abs(Actor.random.nextInt() % 3);
                }
                dustSprite.setPosition(particleX[n] + dx, particleY[n] + dy);
                dustSprite.setFrame(particleFrames[n]);
                dustSprite.paint(g);
            }

            break;

        case 3:
            for(int n = 0; n < count; n++)
            {
                particleY[n] += particleVelX[n];
                particleX[n] = (int)((float)particleX[n] - particleSpeeds[0]);
                if(particleY[n] > height + y)
                {
                    particleX[n] = Actor.random.nextInt() % width + x + width / 2;
                    particleY[n] = Math.abs(Actor.random.nextInt() % height) + y;
                    particleVelX[n] = windSpeed;
                    particleFrames[n] = Math.abs(Actor.random.nextInt() % 3);
                }
                dustSprite.setPosition(particleX[n] + dx, particleY[n] + dy);
                dustSprite.setFrame(particleFrames[n]);
                dustSprite.paint(g);
                // A zero remainder, about 1 in 10000 per particle per frame, draws backgroundRgb
                // with alpha over the area, capped at 176x220.
                if(Actor.random.nextInt() % 10000 == 0)
                {
                    g.drawRGB(backgroundRgb, 0, 1, x + Util.offsetX, y + Util.offsetY, Math.min(width, 176), Math.min(height, 220), true);
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Loads a path once and stores it, so repeated calls share one Image.
     */
    public final Image loadImage(String path)
    {
        Image image = (Image)instance.imageCache.get(path);
        if(image == null)
        {
            image = loadImageUncached(path);
            instance.imageCache.put(path, image);
        }
        return image;
    }

    /**
     * On an IOException it prints a message and returns null; the stream is closed in every case,
     * with close errors ignored.
     */
    private Image loadImageUncached(String path)
    {
        InputStream inputStream = super.getClass().getResourceAsStream(path);
        Image image;
        try
        {
            image = Image.createImage(inputStream);
        }
        catch(IOException ioexception)
        {
            image = null;
            System.out.println((new StringBuffer()).append("\u66f4\ue5fc\u74dc\ue657").append(path).append("\u5cbf\u7c87").toString());
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(Exception exception)
            {
            }
        }
        return image;
    }

    /**
     * Packs the hero's name, map index, column, row, frame as a byte, base speed, idle ticks and
     * current sound into an Encounter and hands its bytes with startInfo to a new SaveManager.
     */
    public final void saveGame()
    {
        SaveManager saveManager = new SaveManager(canvas, graphics);
        saveManager.saveGame(startInfo, (new Encounter(instance.hero.name, instance.map.index, instance.hero.col, instance.hero.row, (byte)instance.hero.getFrame(), instance.hero.baseSpeed, instance.hero.idleTicks, StageData.currentSound)).toBytes(), false, true);
    }
}
