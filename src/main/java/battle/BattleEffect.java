/*
 * Keeps one combatant's battle sprite and rebuilds it from the owner's stats and effect list.
 * updateSprite clamps the owner's luck and resist bonuses to caps from getMaxHp and getMaxMp. It
 * then picks a state from the luck bonus, builds an image path from side and state, and reloads
 * the sprite through BattleScene.loadSprite. Buff.maxStats scales the caps, and a shield effect
 * can force the low state. Size, position and side should be set before updateSprite, since
 * loading and placement read them.
 */
package battle;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import current.Buff;
import current.Hero;

/**
 * Holds the battle sprite of a combatant and picks its image from the
 * owner's current stats and active effects.
 */
public final class BattleEffect
{
    /**
     * Each index repeats four times, so the sprite steps through four images, one every four
     * ticks; side 0 uses this in state 0.
     */
    private static int[] stepFrames = {
        0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3
    };
    /**
     * Two images held for eight ticks each, used by side 0 in state 1.
     */
    private static int[] altFrames = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1
    };
                    
    private int positionX = 0;
    
    private int positionY = 0;
    
    private byte state;
    
    public Hero owner;
    
    private int values[] = { 0, 0, 0, 0 };
    
    private int bounds[] = new int[2];
    
    private int anchor;
    
    private boolean active = true;
    
    public int[] pixels;
    
    boolean statusApplied = true;
    
    byte action = 5;
    
    int actionId;
    
    int targetIndex;
    
    Vector effectList = new Vector();
    
    boolean undying = false;
    
    private int spriteWidth;
    
    private int spriteHeight;
    
    private int side;
    
    public Sprite sprite;
    
    Sprite portrait = null;
    
    public final Vector getEffectList()
    {    
        return effectList;
    }
    
    public final void clampStats()
    {
        // Keeps the luck bonus within 0..getMaxHp() and the resist bonus within 0..getMaxMp();
        // with a cap of 90, a bonus of 120 becomes 90 and -5 becomes 0.
        owner.setLuckBonus(Math.max(Math.min(owner.getLuckBonus(), getMaxHp()), 0));
        owner.setResistBonus(Math.max(Math.min(owner.getResistBonus(), getMaxMp()), 0));
    }
    
    public final void updateSprite()
    {
        clampStats();
        
        byte prevState = state;
        
        StringBuffer filename = new StringBuffer();
        
        // Any active buff zeroes the luck bonus before the state is chosen, which leads to state 2
        // unless undying lifts it back to 1.
        if(Buff.anyActive(effectList))
        {
            owner.setLuckBonus(0);
        }
        
        if(undying && owner.getLuckBonus() <= 0)
        {
            owner.setLuckBonus(1);
        }
        
        // state 0: above a third of the maximum, 1: low, 2: down
        if (owner.getLuckBonus() > getMaxHp() / 3)
        {
            // The third uses integer division: with a cap of 90, a bonus of 31 gives state 0 and
            // 30 gives state 1.
            state = 0;
        }
        else if (owner.getLuckBonus() <= 0)
        {
            if(side == 1)
            {
                // Only side 1 hides its sprite when down; side 0 stays visible and shows its down
                // image.
                sprite.setVisible(false);
            }

            state = 2;
            
            // The effect list is emptied here, before the shield check below reads it.
            effectList.removeAllElements();
        }
        else
        {
            state = 1;
        }
        
        if(Buff.hasShield(effectList))
        {
            // A shield forces state 1 whatever the luck bonus is.
            state = 1;
        }
        
        if(side == 0)
        {
            // Side 0 takes its image name from a different owner field per state; side 1 always
            // uses skillC under monster/, whatever the state.
            filename.append("effect/");

            switch (state)
            {
                case 0:
                    filename.append(owner.title);
                    break;

                case 1:
                    filename.append(owner.intro);
                    break;

                case 2:
                    filename.append(owner.weapon);
                    break;
            }
        }
        else
        {
            filename.append("monster/");
            filename.append(owner.skillC);
        }
        
        if(side == 0 && prevState != state)
        {
            // Side 0 has a different file per state, so on a state change the old sprite is not
            // passed to loadSprite.
            sprite = null;
        }

        sprite = BattleScene.loadSprite(sprite, "battle/", filename.toString(), spriteWidth, spriteHeight);
        
        // The position is reapplied after every load, because loadSprite may return a different
        // sprite.
        sprite.setPosition(positionX, positionY);
        
        // Side 1 and state 2 keep whatever frame sequence loadSprite leaves.
        if(side == 0 && state == 0)
        {
            sprite.setFrameSequence(stepFrames);
        }
        else
        if(side == 0 && state == 1)
        {
            sprite.setFrameSequence(altFrames);
        }
    }
    
    public final int getMaxHp()
    {
        int[] resists = Buff.maxStats(effectList);
        // Each cap is the base stat times a percentage from Buff.maxStats, truncated: attack 80 at
        // 150 gives 120. getMaxMp reads index 1 and getSpeed reads index 4.
        return owner.getAttack(side) * resists[0] / 100;
    }
    
    public final int getMaxMp()
    {
        int[] resists = Buff.maxStats(effectList);
        return owner.getDefense() * resists[1] / 100;
    }
    
    public final int getSpeed()
    {
        int[] resists = Buff.maxStats(effectList);
        return owner.getMagic() * resists[4] / 100;
    }
    
    public final void setSpriteHeight(int spriteHeight)
    {
        this.spriteHeight = spriteHeight;
    }
    
    public final void setSpriteWidth(int spriteWidth)
    {
        this.spriteWidth = spriteWidth;
    }
    
    public final int getSpriteHeight()
    {
        return spriteHeight;
    }
    
    public final int getSpriteWidth()
    {
        return spriteWidth;
    }
    
    public final void setSide(int side)
    {
        this.side = side;
    }
    
    public final int getSide()
    {
        return side;
    }
    
    public final void setActive(boolean active)
    {
        this.active = active;
    }
    
    public final boolean isActive()
    {
        return active;
    }
    
    public final void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }
    
    public final int getAnchor()
    {
        return anchor;
    }
    
    public final void setValues(int[] values)
    {
        // Stores the caller's array itself, so later changes to it show through getValue.
        this.values = values;
    }
    
    public final void setBounds(int min, int max)
    {
        bounds[0] = min;
        bounds[1] = max;
    }
    
    public final int getBound(int index)
    {
        // Only indexes 0 and 1 exist; setBounds does not check that min is below max.
        return bounds[index];
    }
    
    public final int getValue(int index)
    {
        return values[index];
    }
    
    public final int[] getValues()
    {
        return values;
    }
    
    public final void setState(byte state)
    {
        // updateSprite compares its result with this value, so setting it here decides whether
        // side 0 drops its sprite on the next update.
        this.state = state;
    }
    
    public final int getState()
    {
        return state;
    }
    
    public final void setPositionX(int positionX)
    {
        this.positionX = positionX;
    }
    
    public final void setPositionY(int positionY)
    {
        this.positionY = positionY;
    }
    
    public final int getPositionX()
    {
        return positionX;
    }
    
    public final int getPositionY()
    {
        return positionY;
    }
}
