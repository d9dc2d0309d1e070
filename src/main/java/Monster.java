/*
 * Defines monsters whose per-type stats live in parallel static tables that loadTable fills from
 * /monster/monster.bin, so loadTable must run before spawn, spawnByName or indexOfName. spawn
 * builds an instance at a tile centre and loads its sprite through setState(0). Each tick, update
 * advances a state machine and may fire attacks, while draw renders the sprite, a rising damage
 * number and an HP bar. takeDamage applies defense and, on a kill, grants experience and random
 * rewards. The dying animation ends in die, which removes the monster from GameCanvas.entities.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Monster types are read from tables indexed by typeId. The state codes are 0 wander, 1 chase, 2
 * waiting for a path, 3 attacking and 5 dying.
 */
public final class Monster extends Walker {
	public int hp;
	public int maxHp;
	public int animFrame;//用来表示动画帧
	public SpriteSheet sprite;
	/**
	 * Set on entering state 2 and cleared on the next update, so a path is requested only once per
	 * entry.
	 */
	private boolean pathPending;
	public static String[] names;
	public static String[] spriteNames;
	/**
	 * A behavior value of 1 keeps a type from switching from wandering to chasing.
	 */
	public static byte[] behaviors;
	/**
	 * Compared with player stat 0 to scale experience in awardExp and to gate coin drops in
	 * takeDamage.
	 */
	public static byte[] minLevel;
	public static short[] damage;
	public static short[] defense;
	/**
	 * Movement exponent: spawn derives stepsPerTile as 16>>scale and speed as 2^scale, so one tile
	 * always takes 16 pixels of steps.
	 */
	public static byte[] scale;
	/**
	 * Half-size in pixels of the square around the monster inside which nearPlayer reports the
	 * player.
	 */
	public static byte[] range;
	public static short[] maxHpTable;
	public static short[] expReward;
	//表示每种怪物击败计数
	public static byte[] killCounts;
	/**
	 * Coins granted by takeDamage per typeId; 20 entries, the same ids that playerInRange and
	 * attackPlayer handle.
	 */
	public static final int[] coinRewards;
	static {
		coinRewards=new int[20];
		coinRewards[0] = 5;
		coinRewards[1] = 10;
		coinRewards[2] = 15;
		coinRewards[3] = 20;
		coinRewards[4] = 20;
		coinRewards[5] = 20;
		coinRewards[6] = 25;
		coinRewards[7] = 50;
		coinRewards[8] = 35;
		coinRewards[9] = 45;
		coinRewards[10] = 80;
		coinRewards[11] = 50;
		coinRewards[12] = 55;
		coinRewards[13] = 100;
		coinRewards[14] = 500;
		coinRewards[15] = 60;
		coinRewards[16] = 60;
		coinRewards[17] = 65;
		coinRewards[18] = 70;
		coinRewards[19] = 75;
	}
	/**
	 * Pixel distance above the sprite origin at which draw places each type's HP bar, indexed by
	 * typeId.
	 */
	public static final byte[] barHeights = { 20, 21, 28, 43, 23, 37, 21, 34,
			20, 33, 40, 33, 33, 43, 31, 43, 28, 48, 38, 34 };
	/**
	 * Counts in-range ticks between attacks; see the end of update.
	 */
	private int aggroCounter;
	/**
	 * Ticks of invulnerability after a non-lethal hit; draw flashes the sprite while it is
	 * positive.
	 */
	private int hurtTimer;
	private int lastDamage;
	/**
	 * Ticks left to show lastDamage; draw counts it down from 20.
	 */
	private int damageTimer;
	
	private Monster(){
	}
	/**
	 * Returns null for an id outside the table. Position is the tile centre, e.g. tile (3,5) gives
	 * (56,88). With scale 2, stepsPerTile is 4 and speed 4, so four steps of 4 pixels cross one
	 * tile.
	 */
	public static Monster spawn(int monsterId,int map_x,int map_y){
		Monster m;
		if(monsterId<=-1||monsterId>=Monster.names.length){
			return null;
		}
		m =new Monster();
		m.typeId=monsterId;
		m.maxHp=Monster.maxHpTable[monsterId];
		m.hp=Monster.maxHpTable[monsterId];
		m.posX=(map_x<<4)+8;
		m.posY=(map_y<<4)+8;
		// Must follow the typeId assignment, because state 0 creates the sprite from
		// spriteNames[typeId].
		m.setState(0);
		m.stepsPerTile=16>>Monster.scale[monsterId];
		m.speed=pow2(Monster.scale[monsterId]);
		return m;
	}
	//保存怪物击败计数
	public static void saveKillCounts(){
		RecordStore2.readWrite(false, Monster.killCounts, "monster");
	}
	//加载怪物击败计数
	public static void loadKillCounts(){
		byte[] b;
		// A missing record leaves the counts set by loadTable in place.
		if ((b = RecordStore2.readWrite(true, null, "monster")) != null) {
			Monster.killCounts = b;
		}
	}
	/**
	 * Recursive power of two for x >= 0, e.g. pow2(3) = 8.
	 */
	private static int pow2(int x){
		if(x==0){
			return 1;
		}else{
			return pow2(x-1)<<1;
		}
	}
	public static Monster spawnByName(String monsterName,int map_x,int map_y){
		// An unknown name yields -1, which spawn rejects by returning null.
		int type=indexOfName(monsterName);
		return spawn(type,map_x,map_y);
		
	}
	public static void clearKillCounts(){
		for(int i=0;i<killCounts.length;++i){
			killCounts[i]=0;
		}
	}
	/**
	 * Reads a signed byte count, then that many records whose field order must match the reads
	 * below. An exception ends loading silently, leaving later entries at their zero or null
	 * defaults.
	 */
	public static void loadTable(){
        DataInputStream dis;
        int nRec;
        try {
            nRec = (dis=new DataInputStream("".getClass().getResourceAsStream("/monster/monster.bin"))).readByte();
            Monster.killCounts = new byte[nRec];
            Monster.clearKillCounts();
            Monster.names = new String[nRec];
            Monster.spriteNames = new String[nRec];
            Monster.behaviors = new byte[nRec];
            Monster.minLevel = new byte[nRec];
            Monster.maxHpTable = new short[nRec];
            Monster.damage = new short[nRec];
            Monster.defense = new short[nRec];
            Monster.scale = new byte[nRec];
            Monster.range = new byte[nRec];
            Monster.expReward = new short[nRec];
            for (int i = 0; i < nRec; ++i) {
                Monster.names[i] = RecordStore2.readString(dis);
                Monster.spriteNames[i] = RecordStore2.readString(dis);
                Monster.behaviors[i] = dis.readByte();
                Monster.minLevel[i] = dis.readByte();
                Monster.maxHpTable[i] = dis.readShort();
                Monster.damage[i] = dis.readShort();
                Monster.defense[i] = dis.readShort();
                Monster.scale[i] = dis.readByte();
                Monster.range[i] = dis.readByte();
                Monster.expReward[i] = dis.readShort();
            }
            dis.close();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }
	public final void draw(final Graphics graphics) {
        int sx;
        int sy;
        // Nothing is drawn until setState(0) has loaded the sprite.
        if (this.sprite == null) {
            return;
        }
        sx = this.posX - GameCanvas.map.cameraX;
        sy = this.posY - GameCanvas.map.cameraY;
        // Culls monsters more than 40 pixels beyond any edge of the 240x320 view.
        if (sx < -40) {
            return;
        }
        if (sx > 280) {
            return;
        }
        if (sy > 360) {
            return;
        }
        if (sy < -40) {
            return;
        }
        // During the hurt window the sprite shows for two ticks and hides for two, e.g. hurtTimer
        // 17 and 16 draw, 19 and 18 do not.
        if (this.hurtTimer <= 0 || this.hurtTimer % 4 < 2) {
            this.sprite.drawAnimation(this.animFrame, graphics, sx, sy);
        }
        // The number starts 30 pixels above the monster at timer 20 and rises one pixel per frame
        // to 49 above as the timer falls to 1.
        if (this.damageTimer > 0) {
            GameCanvas.instance.drawNumber(1, graphics, this.lastDamage, this.posX - GameCanvas.map.cameraX, this.posY - GameCanvas.map.cameraY - 50 + this.damageTimer);
            --this.damageTimer;
        }
        if (this.state != 5) {
            // Sets the clip to the whole 240x320 screen before the bar is drawn.
            graphics.setClip(0, 0, 240, 320);
            // Scales HP to at most 20 pixels inside a 21-pixel outline, e.g. 30 of 120 HP gives 5.
            final int barW = 20 * this.hp / this.maxHp;
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(sx - 10, sy - Monster.barHeights[this.typeId], 21, 3);
            graphics.setColor(0xFF0000);
            graphics.fillRect(sx - 10 + 1, sy - Monster.barHeights[this.typeId] + 1, barW, 2);
        }
    }
	/**
	 * Rolls goods indices between two named entries until one's required level (stats[20]) fits
	 * the player. Above level 30 it needs a level over 30; otherwise it needs one strictly between
	 * the player's level and level+10, e.g. level 12 accepts 13 to 21. The loop ends only when
	 * such an item is rolled, and the item is given only if the player holds none of it.
	 */
	private static void unlockItem() {
		boolean ok=false;
	    final int lo =Goods.indexOf("铁剑");
	    final int hi =Goods.indexOf("双星");
	    int id=lo;
	    do {
	        id=RecordStore2.randomInt(lo, hi);
	        final short reqLv =Goods.goodsList[id].stats[20];
	        if (GameCanvas.player.stats[0] > 30) {
	            if (reqLv > 30) {
	                ok=true;
	            }
	        }
	        else {
	            if (reqLv < GameCanvas.player.stats[0] + 10 && reqLv > GameCanvas.player.stats[0]) {
	                ok=true;
	            }
	            // In a do-while, continue goes straight to the loop test, as falling through
	            // would.
	            continue;
	        }
	    } while (!ok);
	    if (GameCanvas.player.itemCounts[id] == 0) {
	         GameCanvas.player.addItem(id);
	         final StringBuffer sb =new StringBuffer();
	         sb.append("获得");
	         sb.append(Goods.goodsList[id].name);
		     GameCanvas.instance.queueMessage(sb.toString());
	    }
	}
	/**
	 * Returns true only when this hit kills. Hits are ignored while dying or during the hurt
	 * window. Damage is reduced by defense with a floor of 1, e.g. 25 against defense 10 deals 15,
	 * and 8 against 10 deals 1.
	 */
	public final boolean takeDamage(final int dmg) {
        if (this.state == 5) {
            return false;
        }
        if (this.hurtTimer > 0) {
            return false;
        }
        int actual=0;
        if (dmg > Monster.defense[this.typeId]) {
            actual = dmg - Monster.defense[this.typeId];
        }
        else {
            actual = 1;
        }
        this.hp -= actual;
        this.lastDamage = actual;
        this.damageTimer = 20;
        if (this.hp <= 0) {
            // Set directly so update plays the death animation, after which die removes the
            // monster.
            this.state = 5;
            ++Monster.killCounts[this.typeId];
            if (Monster.killCounts[this.typeId] >= 120) {
                Monster.killCounts[this.typeId] = 0;
            }
            // In canvas state 23 the kill is counted but no experience or drops are given.
            if (GameCanvas.instance.state == 23) {
                return true;
            }
            StringBuffer msg = new StringBuffer();
            boolean levelUp = GameCanvas.player.addExperience(this.awardExp());
            if (levelUp) {
            	GameCanvas.instance.queueMessage("升级了!");
            }
            // One roll picks the drop. Coins need a chance of 20 or less and a monster minLevel at
            // or above the player's level. Failing that, a chance below 41 adds one named goods
            // item, below 61 tries unlockItem, and otherwise nothing is given. E.g. level 10
            // against minLevel 8 with chance 15 gives the named item.
            int chance = RecordStore2.randomInt(1, 100);
            if (Monster.minLevel[this.typeId] > GameCanvas.player.stats[0] - 1 && chance < 21) {
                GameCanvas.player.stats[17] += Monster.coinRewards[this.typeId];
                msg.append("获得");
                msg.append(Monster.coinRewards[this.typeId]);
                msg.append("银币");
            }
            else if (chance < 41) {
                ++GameCanvas.player.itemCounts[Goods.indexOf("魔力碎片")];
                GameCanvas.instance.queueMessage("获得魔力碎片");
                // The upgrade prompt appears only when the count lands exactly on 40.
                if (GameCanvas.player.itemCounts[Goods.indexOf("魔力碎片")] == 40) {
                	GameCanvas.instance.confirmUpgrade =true;
                	GameCanvas.instance.showTextDialog("您现在可以升级一项技能了。",true);
                }
            }
            else if (chance < 61) {
                unlockItem();
            }
            if (msg.length() > 0) {
            	GameCanvas.instance.queueMessage(msg.toString());
            }
            return true;
        }
        else {
            this.hurtTimer = 20;
            return false;
        }
    }
	/**
	 * Gives double experience if the player is below minLevel, and a flat 10 if the player is 5 or
	 * more levels above it. expBonus scales the result; for example, 1 doubles it.
	 */
	private int awardExp() {
        int exp = 0;
        // E.g. with expReward 30 and minLevel 10, level 9 gets 60, level 12 gets 30 and level 15
        // gets 10, before the expBonus factor.
        final int diff = GameCanvas.player.stats[0] - Monster.minLevel[this.typeId];
        if (diff < 0) {
            exp = Monster.expReward[this.typeId] * 2;
        }
        else if (diff >= 5) {
            exp = 10;
        }
        else {
            exp = Monster.expReward[this.typeId];
        }
        exp *= GameCanvas.instance.expBonus + 1;
        StringBuffer sb = new StringBuffer();
        sb.append("获得");
        sb.append(exp);
        sb.append("经验");
        GameCanvas.instance.queueMessage(sb.toString());
        return exp;
    }
	/**
	 * Faces along the larger axis of separation, with ties going vertical. A positive dx means the
	 * player is to the left, so direction 2, which moveForward treats as decreasing x.
	 */
	private void faceTowardPlayer() {
		int dx=posX-GameCanvas.player.posX;
		int dy=posY-GameCanvas.player.posY;
		if(Math.abs(dx)>Math.abs(dy)){
			if(dx>0){
				direction=2;
			}else{
				direction=3;
			}
		}else{
			if(dy>0){
				direction=0;
			}else{
				direction=1;
			}
		}
        
	}
    /**
     * Melee types, those that damage directly in attackPlayer, need a real collision. Ranged types
     * accept the player within 64 pixels of Manhattan distance, e.g. 40 across and 20 down. Dying
     * monsters and type ids outside 0-19 never qualify.
     */
    private boolean playerInRange() {
		if(state==5){
			return false;
		}
        switch (this.typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 11:
            case 12:
            case 13:
            case 15: {
                if (this.collidesWith(GameCanvas.player)) {
                    return true;
                }
                break;
            }
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19: {
                final int dx = Math.abs(this.posX - GameCanvas.player.posX);
                final int dy = Math.abs(this.posY - GameCanvas.player.posY);
                if (dx + dy < 64) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    /**
     * Melee types damage the player at once; the rest spawn Spell effects chosen by type group,
     * aimed along the current direction.
     */
    private void attackPlayer() {
		if(state==5){
			return;
		}
        switch (this.typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 11:
            case 12:
            case 13:
            case 15: {
                GameCanvas.player.takeDamage(Monster.damage[this.typeId]);
                break;
            }
            case 4:
            case 8:
            case 10: {
                this.fireShot();
                break;
            }
            case 5:
            case 7:
            case 16:
            case 18: {
                this.fireBolt();
                break;
            }
            case 9:
            case 17: {
                this.fireHeavy();
                break;
            }
            case 14:
            case 19: {
                this.fireWave();
                break;
            }
        }
    }
    /**
     * Spawns one kind 4 Spell 16 pixels toward the facing direction, with side shots also 16
     * pixels up, carrying the type's damage.
     */
    private void fireBolt() {
        switch (this.direction) {
            case 0: {
                GameCanvas.effects.addElement(new Spell(4, this.posX, this.posY - 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
            case 1: {
                GameCanvas.effects.addElement(new Spell(4, this.posX, this.posY + 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
            case 2: {
                GameCanvas.effects.addElement(new Spell(4, this.posX - 16, this.posY - 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
            case 3: {
                GameCanvas.effects.addElement(new Spell(4, this.posX + 16, this.posY - 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
        }
    }
    /**
     * Same as fireBolt but kind 3, and a downward shot starts only 8 pixels below.
     */
    private void fireShot() {
        switch (this.direction) {
            case 0: {
                GameCanvas.effects.addElement(new Spell(3, this.posX, this.posY - 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
            case 1: {
                GameCanvas.effects.addElement(new Spell(3, this.posX, this.posY + 8, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
            case 2: {
                GameCanvas.effects.addElement(new Spell(3, this.posX - 16, this.posY - 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
            case 3: {
                GameCanvas.effects.addElement(new Spell(3, this.posX + 16, this.posY - 16, this.direction, Monster.damage[this.typeId], 1, 0));
                break;
            }
        }
    }
    /**
     * Uses fireShot's offsets with kind 1 and 120% damage in integer arithmetic, e.g. 25 becomes
     * 30.
     */
    private void fireHeavy() {
        switch (this.direction) {
            case 0: {
                GameCanvas.effects.addElement(new Spell(1, this.posX, this.posY - 16, this.direction, Monster.damage[this.typeId] * 12 / 10, 1, 0));
                break;
            }
            case 1: {
                GameCanvas.effects.addElement(new Spell(1, this.posX, this.posY + 8, this.direction, Monster.damage[this.typeId] * 12 / 10, 1, 0));
                break;
            }
            case 2: {
                GameCanvas.effects.addElement(new Spell(1, this.posX - 16, this.posY - 16, this.direction, Monster.damage[this.typeId] * 12 / 10, 1, 0));
                break;
            }
            case 3: {
                GameCanvas.effects.addElement(new Spell(1, this.posX + 16, this.posY - 16, this.direction, Monster.damage[this.typeId] * 12 / 10, 1, 0));
                break;
            }
        }
    }
    /**
     * Spawns six kind 2 Spells: a three-wide row one tile ahead and another two tiles ahead, each
     * at 120% damage.
     */
    private void fireWave() {
        switch (this.direction) {
            case 0: {
                for (int i = 1; i < 3; ++i) {
                    GameCanvas.effects.addElement(new Spell(2, this.posX, this.posY - 16 * i, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX - 16, this.posY - 16 * i, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX + 16, this.posY - 16 * i, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                }
                return;
            }
            case 1: {
                for (int i = 1; i < 3; ++i) {
                    GameCanvas.effects.addElement(new Spell(2, this.posX, this.posY + 16 * i, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX - 16, this.posY + 16 * i, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX + 16, this.posY + 16 * i, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                }
                return;
            }
            case 2: {
                for (int i = 1; i < 3; ++i) {
                    GameCanvas.effects.addElement(new Spell(2, this.posX - 16 * i, this.posY, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX - 16 * i, this.posY - 16, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX - 16 * i, this.posY + 16, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                }
                return;
            }
            case 3: {
                for (int i = 1; i < 3; ++i) {
                    GameCanvas.effects.addElement(new Spell(2, this.posX + 16 * i, this.posY, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX + 16 * i, this.posY - 16, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                    GameCanvas.effects.addElement(new Spell(2, this.posX + 16 * i, this.posY + 16, this.direction, Monster.damage[this.typeId]*12/10, 1, 0));
                }
                return;
            }
        }
    }
    /**
     * Refreshes frame from the sprite before moving, because canMove and collidesWith read frame's
     * box.
     */
    public final void update() {
		if (this.hurtTimer > 0) {
			--this.hurtTimer;
		}
		this.animFrame = this.direction;
		this.frame = this.sprite.getAnimation(this.animFrame);
		switch (this.state) {
		case 0:
			// With no steps left, chooseRoute may set new ones; a blocked step also triggers a new
			// pick.
			if (this.steps == null || this.stepIndex >= this.steps.length) {
				this.chooseRoute();
			} else {
				this.direction = this.steps[this.stepIndex++];
				this.animFrame  = this.direction;
				this.sprite.advance(this.animFrame , -1);
				if (!this.moveForward(true, this.speed)) {
					this.chooseRoute();
				}
			}
			if (Monster.behaviors[this.typeId] != 1&&this.nearPlayer()) {
				this.setState(1);
				this.steps = null;
			}
			break;
		case 1:
			if (!this.nearPlayer()) {
				this.setState(0);
				return;
			} else {
				// A stale path, either none yet or the player having left the target tile, sends
				// the monster to state 2 to request a fresh one.
				if ((this.steps == null)
						|| (this.targetX != GameCanvas.player.getTileX())
						|| (this.targetY != GameCanvas.player.getTileY())) {
					this.setState(2);
				} else {
					// At the end of the current leg, planSteps builds the next leg from route.
					if (this.stepIndex >= this.steps.length) {
						this.planSteps();
					} else {
						this.direction = this.steps[this.stepIndex++];
						this.animFrame  = this.direction;
						this.sprite.advance(this.animFrame , -1);
						this.moveForward(true, this.speed);
					}
				}
			}
			break;
		case 2:
			// After the single request the monster stays in state 2 until something else changes
			// its state, such as startMoving or the attack check below.
			if (this.pathPending) {
				GameCanvas.pathFinder.requestPath(this);
			}
			this.pathPending = false;
			break;
		case 3:
			// Attack animations sit at indices 4-7, one per direction; the monster returns to
			// wandering once the animation finishes.
			this.animFrame  = 4 + this.direction;
			this.sprite.advance(this.animFrame , 1);
			if (this.sprite.isFinished(this.animFrame )) {
				this.setState(0);
			}
			break;
		case 5:
			// Animation 8 is the death animation; die runs when it finishes.
			this.animFrame  = 8;
			this.sprite.advance(this.animFrame , 1);
			if (this.sprite.isFinished(this.animFrame )) {
				this.die();
			}
			break;
		}
		//检查玩家距离
		if(state!=5&&playerInRange()){
			// Set directly, bypassing setState. The counter runs from 0 to 20 and an attack fires
			// on the tick it resets, so one attack lands every 21 in-range ticks. The counter is
			// not reset when the player leaves range.
			state=3;
			faceTowardPlayer();
			//每攻击一次等待20帧
			if (this.aggroCounter < 20) {
				++this.aggroCounter;
			} else {
				this.aggroCounter = 0;
				this.attackPlayer();
			}
		}
	}
	/**
	 * Only states 0 and 2 have setup; any other code is just stored. State 0 loads the sprite once
	 * and clears the route. State 2 stores the player's tile as the target and the monster's own
	 * tile in savedX and savedY.
	 */
	private final void setState(int newState) {
		switch (newState) {
		case 0:
			if (this.sprite == null) {
				this.sprite = new SpriteSheet("/monster/" + Monster.spriteNames[this.typeId]);
			}
			this.route = null;
			this.steps = null;
			this.stepIndex = 0;
			break;
		case 2:
			this.pathPending = true;
			targetX = GameCanvas.player.getTileX();
			targetY = GameCanvas.player.getTileY();
			savedX = getTileX();
			savedY = getTileY();
			break;
		}
		this.state = newState;
	}
	/**
	 * Starts at route entry 1, builds steps toward it and enters chase, so route must hold at
	 * least two entries.
	 */
	public final void startMoving(){
		routeIndex=1;
		planSteps();
		setState(1);
	}
	/**
	 * Linear search returning the first matching index, or -1.
	 */
	public static final int indexOfName(final String n) {
		for(int i=0;i<Monster.names.length;i++){
			if(n.equals(Monster.names[i])){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Only a probe below 30 sets a new route of 2 to 4 tiles, all in one random direction.
	 * Otherwise steps stay unchanged and update retries on a later tick.
	 */
	private final void chooseRoute() {
		int probe=RecordStore2.randomInt(1, 100);
		if(probe<30){
			int stepCount=RecordStore2.randomInt(2, 4);
			int moveDir=RecordStore2.randomInt(0, 3);
			route = new int[stepCount];
			for (int i = 0; i < stepCount; i++) {
				this.route[i] =moveDir;
			}
			expandRoute();
		}
	}
	private final void expandRoute(){
		// Each route entry becomes stepsPerTile steps, e.g. route {3,3} with stepsPerTile 4 gives
		// eight steps of 3.
		this.steps = new int[this.route.length * this.stepsPerTile];
		int idx = 0;
		for (int i = 0; i < this.route.length; i++) {
			for (int j = 0; j < this.stepsPerTile; j++) {
				this.steps[idx++] = this.route[i];
			}
		}
		this.stepIndex = 0;
	}
	private final boolean nearPlayer() {
		// Square test: both axis distances must be within range, e.g. range 48 accepts 48 across
		// and 48 down.
		int distX=Math.abs(posX-GameCanvas.player.posX);
		int distY=Math.abs(posY-GameCanvas.player.posY);
		if(distX<=range[this.typeId]&&distY<=range[this.typeId]){
			return true;
		}
		return false;
	}
	public final void die(){
		// One named type also adds one of a named goods item when it dies.
		if(this.typeId==indexOfName("毒蜂")){
			GameCanvas.player.itemCounts[Goods.indexOf("毒蜂之刺")]++;
			GameCanvas.instance.queueMessage("得到毒蜂之刺");
		}
		GameCanvas.entities.removeElement(this);
		// entityIndex is decremented together with the removal from entities, and checkQuests runs
		// after both.
		GameCanvas.entityIndex--;
		GameCanvas.instance.checkQuests();
	}
	public final void destroy(){
		this.die();
		// Also evicts this sprite's image from the shared cache by its path.
		SpriteSheet.imageCache.remove(this.sprite.path);
	}
}
