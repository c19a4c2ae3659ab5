package battle;

import current.Buff;
import current.Hero;
import current.RPGMIDlet;
import current.SkillData;
import game.GameCanvas;
import game.OptionsScreen;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class EventAction
{
  private static int LINE_LENGTH = 8;
  String backgroundImage;
  String musicFile;
  boolean keepMusicStopped;
  boolean fadeInMusic;
  boolean fadeOutMusic;
  int newMonsterId;
  int type;
  String heroSkillId;
  String messageText;
  int targetIndex;
  int amount = 0;
  boolean applyToAll = true;
  boolean increase = true;
  boolean allowZero = false;
  public byte forcedAction;
  byte statusKind = 0;
  int statusId;
  int heroId;
  public int skillId;
  public boolean directRun;
  public int targetKind;
  public int targetFixedIndex;
  int replacementId;
  public String animationName;
  public int[] frameSequence;
  public int animationRepeat;
  public int animationLayer;
  public int animationScale;
  public long frameDelay = 33L;
  public int spriteX = ScreenLayout.offsetX;
  public int spriteY = ScreenLayout.offsetY;
  public boolean loopAnimation = false;
  private boolean pending = true;
  private BattleScene battle;
  public int shakeOffset = 5;
  public long shakeDelay = 33L;
  public int shakeCount = 5;

  public EventAction(int type)
  {
    this.type = type;
    this.battle = BattleScene.instance;
  }

  public static void blockEscape()
  {
    BattleScene.instance.escapeBlocked = true;
  }

  public static void hideSprite(int index)
  {
    if (index < BattleScene.instance.enemyCount)
      BattleScene.instance.enemies[index].sprite.setVisible(false);
  }

  public static void makeUndying(int index)
  {
    if (index < BattleScene.instance.enemyCount)
      BattleScene.instance.enemies[index].undying = true;
  }

  public final void changeHeroHp()
  {
    int delta = this.increase ? this.amount : -1 * this.amount;
    BattleEffect[] units = this.battle.allies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        adjustCurrentHp(units[i], delta);
        units[i].updateSprite();
      }
    }
    else
      for (int i = 0; i < units.length; i++)
        if (units[i].owner.getId() == this.heroId) {
          adjustCurrentHp(units[i], delta);
          units[i].updateSprite();
        }

    this.battle.redrawNeeded = true;
    this.battle.paintFrame();
    this.battle.canvas.flush();
  }

  private void adjustCurrentHp(BattleEffect unit, int delta) {
    int newHp = unit.owner.getLuckBonus() + delta;

    if (unit.owner.getLuckBonus() == 0) {
      return;
    }
    unit.owner.setLuckBonus(newHp > 0 ? newHp : this.allowZero ? 0 : 1);

    unit.updateSprite();
  }

  public final void changeMonsterHp()
  {
    int delta = this.increase ? this.amount : -1 * this.amount;
    BattleEffect[] units = this.battle.enemies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        adjustCurrentHp(units[i], delta);
      }
    }
    else
      for (int i = 0; i < units.length; i++)
        if (i == this.targetIndex)
          adjustCurrentHp(units[i], delta);
  }

  public final void changeHeroMp()
  {
    int delta = this.increase ? this.amount : -1 * this.amount;
    BattleEffect[] units = this.battle.allies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        adjustMp(units[i], delta);
      }
    }
    else
      for (int i = 0; i < units.length; i++)
        if (units[i].owner.getId() == this.heroId) {
          adjustMp(units[i], delta);
        }

    this.battle.redrawNeeded = true;
    this.battle.paintFrame();
    this.battle.canvas.flush();
  }

  private static void adjustMp(BattleEffect unit, int delta) {
    int newMax = unit.owner.getResistBonus() + delta;
    unit.owner.setResistBonus(newMax);
    unit.clampStats();
  }

  public final void changeMonsterMp()
  {
    int delta = this.increase ? this.amount : -1 * this.amount;
    BattleEffect[] units = this.battle.enemies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        adjustMp(units[i], delta);
      }
    }
    else
      for (int i = 0; i < units.length; i++)
        if (i == this.targetIndex)
          adjustMp(units[i], delta);
  }

  public final void changeHeroStates()
  {
    BattleEffect[] units = this.battle.allies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        Buff.apply(units[i].getEffectList(), !this.increase ? new int[] { this.statusId } : null, this.increase ? new int[] { this.statusId } : null);
      }
    }
    else
    {
      for (int i = 0; i < units.length; i++)
        if (units[i].owner.getId() == this.heroId)
          Buff.apply(units[i].getEffectList(), !this.increase ? new int[] { this.statusId } : null, this.increase ? new int[] { this.statusId } : null);
    }
  }

  public final void changeMonsterStates()
  {
    BattleEffect[] units = this.battle.enemies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        Buff.apply(units[i].getEffectList(), !this.increase ? new int[] { this.statusId } : null, this.increase ? new int[] { this.statusId } : null);
      }
    }
    else
    {
      for (int i = 0; i < units.length; i++)
        if (i == this.targetIndex)
          Buff.apply(units[i].getEffectList(), !this.increase ? new int[] { this.statusId } : null, this.increase ? new int[] { this.statusId } : null);
    }
  }

  public final void restoreHeroes()
  {
    BattleEffect[] units = this.battle.allies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        units[i].getEffectList().removeAllElements();
        units[i].owner.setLuckBonus(units[i].getMaxHp());
        units[i].owner.setResistBonus(units[i].getMaxMp());
        units[i].updateSprite();
      }
    }
    else
    {
      for (int i = 0; i < units.length; i++)
        if (units[i].owner.getId() == this.heroId) {
          units[i].getEffectList().removeAllElements();
          units[i].owner.setLuckBonus(units[i].getMaxHp());
          units[i].owner.setResistBonus(units[i].getMaxMp());
          units[i].updateSprite();
        }
    }
  }

  public final void restoreMonsters()
  {
    BattleEffect[] units = this.battle.enemies;

    if (this.applyToAll) {
      for (int i = 0; i < units.length; i++) {
        units[i].getEffectList().removeAllElements();
        units[i].owner.setLuckBonus(units[i].getMaxHp());
        units[i].owner.setResistBonus(units[i].getMaxMp());

        units[i].sprite.setVisible(true);

        units[i].updateSprite();
        this.battle.effectImages[i] = null;
      }
    }
    else
      for (int i = 0; i < units.length; i++)
        if (i == this.targetIndex) {
          units[i].getEffectList().removeAllElements();
          units[i].owner.setLuckBonus(units[i].getMaxHp());
          units[i].owner.setResistBonus(units[i].getMaxMp());

          units[i].sprite.setVisible(true);

          units[i].updateSprite();
          this.battle.effectImages[i] = null;
        }
  }

  public final void changeHeroSkill()
  {
    Hero hero = null;

    if ((hero = RPGMIDlet.instance.roster.findHero(this.heroId)) == null) return;

    Vector statusList = hero.getStatusList();

    if (this.increase) {
      for (int i = 0; i < statusList.size(); i++) {
        String text = (String)statusList.elementAt(i);

        if (text.equals(this.heroSkillId)) return;
      }
      hero.getStatusList().addElement(this.heroSkillId);
    } else {
      for (int i = 0; i < statusList.size(); i++) {
        String text = (String)statusList.elementAt(i);

        if (text.equals(this.heroSkillId)) {
          statusList.removeElementAt(i);
          return;
        }
      }
    }
  }

  public final void transformMonster()
  {
    boolean done = false;
    int counter = 0;
    this.battle.effectImages[this.targetIndex] = this.battle.loadMonsterPixels(this.battle.enemies[this.targetIndex], this.battle.enemies[this.targetIndex].owner.skillC, 0);

    this.battle.enemies[this.targetIndex].sprite.setVisible(false);
    int spriteW = this.battle.enemies[this.targetIndex].sprite.getWidth();
    int spriteH = this.battle.enemies[this.targetIndex].sprite.getHeight();
    int spriteX = this.battle.enemies[this.targetIndex].sprite.getX();
    int spriteY = this.battle.enemies[this.targetIndex].sprite.getY();

    while (!done) {
      refreshBattleView();

      this.battle.graphics.drawRGB(this.battle.effectImages[this.targetIndex], 0, spriteW, spriteX, spriteY, spriteW, spriteH, true);

      this.battle.canvas.flush();

      counter++;

      this.battle.effectImages[this.targetIndex] = BattleScene.fadePixels(this.battle.effectImages[this.targetIndex], 25);

      // after ten fade steps the new monster replaces the old one, keeping its bottom edge
      if (counter == 10) {
        this.battle.enemies[this.targetIndex].owner = BattleScene.loadMonster(this.newMonsterId, this.battle.enemies[this.targetIndex]);

        int swapBottom = this.battle.enemies[this.targetIndex].getPositionY() + this.battle.enemies[this.targetIndex].sprite.getHeight();

        this.battle.enemies[this.targetIndex].sprite = null;

        this.battle.enemies[this.targetIndex].updateSprite();

        for (int i = 0; i < this.battle.effectImages.length; i++) {
          this.battle.effectImages[i] = null;
        }
        int x = this.battle.enemies[this.targetIndex].getPositionX();
        int y = swapBottom - this.battle.enemies[this.targetIndex].sprite.getHeight();

        this.battle.enemies[this.targetIndex].setPositionY(y);

        this.battle.enemies[this.targetIndex].sprite.setPosition(x, y);

        int[] values = this.battle.enemies[this.targetIndex].getValues();

        values[0] += ScreenLayout.offsetX;
        values[1] += ScreenLayout.offsetY;
        values[2] += ScreenLayout.offsetX;
        values[3] += ScreenLayout.offsetY;

        this.battle.enemies[this.targetIndex].setValues(values);

        this.battle.enemies[this.targetIndex].sprite.paint(this.battle.graphics);

        this.battle.canvas.flush();
        done = true;
      }

      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }

  public final void showMonster()
  {
    Graphics g = this.battle.graphics;

    if (this.targetIndex >= this.battle.enemyCount) return;

    if (!this.battle.enemies[this.targetIndex].sprite.isVisible()) {
      this.battle.enemies[this.targetIndex].owner.setLuckBonus(this.battle.enemies[this.targetIndex].owner.getDodgeBonus());
      this.battle.enemies[this.targetIndex].updateSprite();
      this.battle.enemies[this.targetIndex].sprite.setVisible(true);
      int spriteW = this.battle.enemies[this.targetIndex].sprite.getWidth();

      int spriteH = this.battle.enemies[this.targetIndex].sprite.getHeight();

      int spriteX = this.battle.enemies[this.targetIndex].sprite.getX();

      int spriteY = this.battle.enemies[this.targetIndex].sprite.getY();

      int steps = spriteH / 2;
      this.battle.canvas.flush();

      // reveal the sprite two rows at a time
      for (int i = 0; i < steps; i++) {
        long start = System.currentTimeMillis();
        this.battle.enemies[this.targetIndex].sprite.paint(g);
        this.battle.canvas.flushRegion(spriteX, spriteY, spriteW, i << 1);
        long timeCost = System.currentTimeMillis() - start;
        try
        {
          Thread.sleep(timeCost > 33L ? timeCost : 33L);
        } catch (InterruptedException e) {
          System.err.println("anime sperit err!!");

          e.printStackTrace();
        }
      }
    }
  }

  public final void endBattle() {
    this.battle.survived = true;
    this.battle.endBattle();
  }

  public final void playBattleMusic()
  {
    if (!OptionsScreen.soundEnabled) return;

    int originalVolume = OptionsScreen.getVolume();

    VolumeControl volumeControl = null;
    if (this.battle.bgmPlayer != null && this.battle.bgmPlayer.getState() == Player.STARTED) {
      if (this.fadeOutMusic) {
        volumeControl = (VolumeControl)this.battle.bgmPlayer.getControl("VolumeControl");
        int volume = OptionsScreen.getVolume();
        for (int i = 0; (i < 10) && (volume > 0); i++) {
          volume -= 10;
          volumeControl.setLevel(volume);
          volume = volumeControl.getLevel();
          try
          {
            Thread.sleep(300L);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
      try
      {
        this.battle.bgmPlayer.stop();
        this.battle.bgmPlayer.close();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }

    if (this.keepMusicStopped) return;
    try
    {
      InputStream is = "".getClass().getResourceAsStream(new StringBuffer().append("/voice/battle/music/").append(this.musicFile).toString());
      this.battle.bgmPlayer = Manager.createPlayer(is, "audio/midi");
      this.battle.bgmPlayer.prefetch();
      this.battle.bgmPlayer.setLoopCount(-1);

      volumeControl = (VolumeControl)this.battle.bgmPlayer.getControl("VolumeControl");

      volumeControl.setLevel(0);
      this.battle.bgmPlayer.start();
    } catch (Exception e) {
      System.err.println(new StringBuffer().append("load music No.").append(this.musicFile).append("fail").toString());

      e.printStackTrace();
      return;
    }

    if (this.fadeInMusic) {
      int volume = 0;
      for (int i = 0; (i < 10) && (volume < originalVolume); i++) {
        volume += 10;
        volumeControl.setLevel(volume);
        volume = volumeControl.getLevel();
        try
        {
          Thread.sleep(300L);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    else
    {
      volumeControl.setLevel(originalVolume);
    }
  }

  public final void changeBackground()
  {
    int x = this.battle.background.getX();
    int y = this.battle.background.getY();
    this.battle.background = null;
    this.battle.background = BattleScene.loadSprite(this.battle.background, "battle/", this.backgroundImage, 0, 0);
    this.battle.background.setPosition(x, y);

    refreshBattleView();

    this.battle.canvas.flush();
  }

  public final void changeHeroStats()
  {
    Vector heroes = RPGMIDlet.instance.roster.heroes;
    Hero hero = null;
    for (int i = 0; i < heroes.size(); i++) {
      if (((Hero)heroes.elementAt(i)).getId() == this.heroId) {
        hero = (Hero)heroes.elementAt(i);
        break;
      }
    }
    if (hero == null) return;

    int delta = this.increase ? this.amount : -1 * this.amount;

    // kinds 1 to 4 fall through on purpose and also raise the stats below them
    switch (this.statusKind) {
    case 0:
      hero.setDodgeBonus(Math.min(Math.max(delta + hero.getDodgeBonus(), 1), 9999));

      break;
    case 1:
      hero.setHitBonus(Math.min(Math.max(delta + hero.getHitBonus(), 1), 9999));
    case 2:
      hero.setPoison(Math.min(Math.max(delta + hero.getPoison(), 1), 255));
    case 3:
      hero.setCounter(Math.min(Math.max(delta + hero.getCounter(), 1), 255));
    case 4:
      hero.setShield(Math.min(Math.max(delta + hero.getShield(), 1), 255));
    case 5:
      hero.setMp(Math.min(Math.max(delta + hero.getMp(), 1), 255));

      break;
    case 6:
      hero.setMagicBonus(Math.min(Math.max(delta + hero.getMagicBonus(), 1), 255));

      break;
    case 7:
      hero.setDefenseBonus(Math.min(Math.max(delta + hero.getDefenseBonus(), 1), 255));
    case 8:
    }
  }

  public final void unequipWeapon()
  {
    BattleEffect[] units = this.battle.allies;
    Hero hero = null;
    for (int i = 0; i < units.length; i++) {
      if (units[i].owner.getId() == this.heroId) {
        hero = units[i].owner;
      }
    }
    if (hero == null) return;
    int[] stats = hero.getItemSlots();
    if (stats[0] != 0) {
      this.battle.inventory.addItem(stats[0], 1);
    }
    hero.setItemSlot(0, 0);
  }

  public final void showMessage()
  {
    int lines = this.messageText.length() / LINE_LENGTH;
    if (this.messageText.length() % LINE_LENGTH != 0) lines++;
    Vector strings = new Vector();

    for (int i = 0; i < lines; i++) {
      int offset = i * LINE_LENGTH;

      if (i == lines - 1) {
        strings.addElement(this.messageText.substring(offset, this.messageText.length()));
      }
      else {
        strings.addElement(this.messageText.substring(offset, offset + LINE_LENGTH));
      }
    }

    showTextLines(strings);
  }

  private void showTextLines(Vector textData) {
    boolean done = false;
    int idx = 0;
    int textX = ScreenLayout.messageBox[4];

    int textY = ScreenLayout.messageBox[5];

    int indicatorX = ScreenLayout.messageBox[6];

    int indicatorY = ScreenLayout.messageBox[7];

    boolean blinkToggle = false;
    long lastKeyTime = 0L;
    long keyDelay = 500L;
    Image indicatorImage = null;
    try {
      indicatorImage = Image.createImage("/images/current/speakwait.png");
    } catch (Exception e) {
      System.err.println("err!!");

      e.printStackTrace();
    }
    lastKeyTime = System.currentTimeMillis();
    while (!done) {
      this.battle.paintMessageBox();
      this.battle.graphics.setColor(16777215);
      this.battle.graphics.drawString((String)textData.elementAt(idx), textX, textY, Graphics.TOP | Graphics.LEFT);

      this.battle.graphics.drawImage(indicatorImage, indicatorX, blinkToggle ? indicatorY : indicatorY - 2, Graphics.TOP | Graphics.HCENTER);
      this.battle.canvas.flush();
      // advance to the next line on key 256, at most once per delay
      if (GameCanvas.pollKey() == 256) {
        long now = System.currentTimeMillis();
        if (now - lastKeyTime > keyDelay) {
          idx++;

          if (idx == textData.size()) done = true;
          lastKeyTime = now;
        }
      }
      blinkToggle = blinkToggle ? false : true;
      try
      {
        Thread.sleep(250L);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void playAnimation() {
    Sprite anime = null;
    anime = BattleScene.loadSprite(anime, "battle/anima/", this.animationName, this.animationLayer, this.animationScale);

    if (this.frameSequence != null) {
      anime.setFrameSequence(this.frameSequence);
    }

    anime.setPosition(this.spriteX, this.spriteY);

    boolean done = false;
    Graphics g = this.battle.graphics;

    int counter = 0;
    if (this.loopAnimation) {
      this.animationRepeat += 1;
    }

    refreshBattleView();

    while (!done) {
      refreshBattleView();
      anime.paint(g);

      counter++;

      anime.nextFrame();
      if (counter == this.animationRepeat) {
        if (this.loopAnimation) refreshBattleView();
        done = true;
      }
      this.battle.canvas.flush();

      try
      {
        Thread.sleep(this.frameDelay);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void shakeLayer()
  {
    boolean done = false;
    int shakeStep = 0;
    int startX = this.battle.background.getX();
    int startY = this.battle.background.getY();
    int layerW = this.battle.background.getWidth();
    int layerH = this.battle.background.getHeight();

    while (!done)
    {
      this.battle.graphics.setColor(0);
      this.battle.graphics.fillRect(startX, startY, layerW, layerH);

      if (shakeStep % 2 == 0) {
        this.battle.background.move(this.shakeOffset, 0);
      }
      else
      {
        this.battle.background.move(-this.shakeOffset, 0);
      }

      shakeStep++;

      if (shakeStep == this.shakeCount) {
        this.battle.background.setPosition(startX, startY);
        done = true;
      }

      refreshBattleView();
      this.battle.paintCommandBar();
      this.battle.canvas.flush();
      try
      {
        Thread.sleep(this.shakeDelay);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void replaceActor() {
    int matchIdx = 0;
    boolean found = false;
    for (int i = 0; i < this.battle.allies.length; i++) {
      if (this.battle.allies[i].owner.getId() == this.heroId) {
        matchIdx = i;
        found = true;
        break;
      }
    }
    if (!found) return;
    this.battle.allies[matchIdx].owner = null;

    this.battle.allies[matchIdx].sprite = null;

    this.battle.allies[matchIdx].owner = RPGMIDlet.instance.roster.findHero(this.replacementId);

    this.battle.allies[matchIdx].action = 5;

    this.battle.allies[matchIdx].updateSprite();
  }

  public final void forceAction() {
    BattleEffect target = null;

    if (this.targetKind == 0) {
      if (0 < this.battle.allyCount) target = this.battle.allies[0];
    }
    else if ((this.targetKind == 1) && 
      (0 < this.battle.enemyCount)) target = this.battle.enemies[0];

    if (target == null) return;

    byte savedAction = target.action;
    int savedActionId = target.actionId;
    int savedTarget = target.targetIndex;

    target.action = this.forcedAction;

    int maxTarget = 0;
    switch (this.forcedAction) {
    case 0:
      target.actionId = target.owner.getRank();
      if (this.targetKind == 0) {
        if (this.targetFixedIndex == -1) {
          maxTarget = this.battle.enemyCount;

          target.targetIndex = ((ScreenLayout.random.nextInt() >>> 16) % maxTarget);
        }
        else {
          target.targetIndex = this.targetFixedIndex;
        }
      }
      else if (this.targetKind == 1) {
        if (this.targetFixedIndex == -1) {
          maxTarget = this.battle.allyCount;

          target.targetIndex = ((ScreenLayout.random.nextInt() >>> 16) % maxTarget);
        }
        else {
          target.targetIndex = this.targetFixedIndex;
        }
      }
      break;
    case 1:
      target.actionId = this.skillId;
      SkillData skill = new SkillData(this.skillId);
      if ((skill.attackPower == 1) || (skill.attackPower == 3)) {
        if (this.targetFixedIndex == -1) {
          maxTarget = this.battle.allyCount;

          target.targetIndex = ((ScreenLayout.random.nextInt() >>> 16) % maxTarget);
        }
        else {
          target.targetIndex = this.targetFixedIndex;
        }
      }
      else if (skill.attackPower == 5) {
        if (this.targetFixedIndex == -1) {
          maxTarget = this.battle.enemyCount;

          target.targetIndex = ((ScreenLayout.random.nextInt() >>> 16) % maxTarget);
        }
        else {
          target.targetIndex = this.targetFixedIndex;
        }
      }
      else target.targetIndex = this.targetFixedIndex;

      break;
    }

    // move the target's turn entry to the current slot, run that turn, then swap it back
    if (this.directRun) {
      int[][] turnOrder = BattleScene.instance.turnOrder;
      int currentTurnIdx = BattleScene.instance.turnIndex;
      int savedTurn = 0;
      boolean foundSlot = false;
      for (int i = 0; i < turnOrder.length; i++) {
        if ((turnOrder[i][0] != target.getSide()) || (turnOrder[i][1] != 0)) {
          continue;
        }
        savedTurn = i;
        int[] swap = turnOrder[i];
        turnOrder[i] = turnOrder[currentTurnIdx];
        turnOrder[currentTurnIdx] = swap;
        foundSlot = true;
        break;
      }

      if (foundSlot) {
        boolean skillDone = false;
        this.battle.fightStep = 0;
        while (!skillDone) {
          this.battle.updateFrame();
          this.battle.paintFrame();
          this.battle.canvas.flush();

          if (this.battle.fightStep == 3) {
            this.battle.fightStep = 4;
            skillDone = true;
          }
          if ((this.battle.phase == 3) || (this.battle.phase == 4)) {
            skillDone = true;
          }
          try
          {
            Thread.sleep(33L);
          } catch (InterruptedException e) {
            System.err.println("direct run err!");
            e.printStackTrace();
          }
        }
        this.battle.fightStep = 4;
        int[] swap = turnOrder[currentTurnIdx];
        turnOrder[currentTurnIdx] = turnOrder[savedTurn];
        turnOrder[savedTurn] = swap;
        target.action = savedAction;
        target.actionId = savedActionId;
        target.targetIndex = savedTarget;
      }
    }
  }

  public final void changeMonsterStats()
  {
    Hero hero = this.battle.enemies[this.targetIndex].owner;

    if (hero == null) return;

    int delta = this.increase ? this.amount : -1 * this.amount;

    // kinds 1 to 4 fall through on purpose and also raise the stats below them
    switch (this.statusKind) {
    case 0:
      hero.setDodgeBonus(Math.min(Math.max(delta + hero.getDodgeBonus(), 1), 99999));

      break;
    case 1:
      hero.setHitBonus(Math.min(Math.max(delta + hero.getHitBonus(), 1), 9999));
    case 2:
      hero.setPoison(Math.min(Math.max(delta + hero.getPoison(), 1), 255));
    case 3:
      hero.setCounter(Math.min(Math.max(delta + hero.getCounter(), 1), 255));
    case 4:
      hero.setShield(Math.min(Math.max(delta + hero.getShield(), 1), 255));
    case 5:
      hero.setMp(Math.min(Math.max(delta + hero.getMp(), 1), 255));

      break;
    case 6:
      hero.setMagicBonus(Math.min(Math.max(delta + hero.getMagicBonus(), 1), 255));

      break;
    case 7:
      hero.setDefenseBonus(Math.min(Math.max(delta + hero.getDefenseBonus(), 1), 255));

      break;
    case 8:
      hero.setHpBonus(Math.min(Math.max(delta + hero.getHpBonus(), 1), 9999));

      break;
    case 9:
      hero.setAttackBonus(Math.min(Math.max(delta + hero.getAttackBonus(), 1), 9999));
    }
  }

  public final void setScripted()
  {
    this.battle.scripted = true;
  }

  public final void clearScripted()
  {
    this.battle.scripted = false;
  }

  private void refreshBattleView() {
    this.battle.paintBackground();
    this.battle.paintAllies();
    this.battle.paintEnemies();
  }

  public final void setPending(boolean pending) {
    this.pending = pending;
  }

  public final boolean isPending() {
    return this.pending;
  }
}
