/*
 * A short-lived effect that moves on each update, animates from a sprite sheet chosen by its kind,
 * and removes itself from GameCanvas.effects when moveForward fails, it hits its target, or its
 * animation finishes. targetType 0 lets it hit monsters in GameCanvas.entities, and 1 lets it hit
 * the player. When a kind 1 spell ends, it leaves a kind 5 effect at its last position, which
 * deals no hits.
 */
import javax.microedition.lcdui.Graphics;

// 效果：短暂存在
public final class Spell extends Walker {
    public int kind;
    private SpriteSheet animation;
    private int animIndex;
    private int power;
    public int damage;
    private int targetType;

    public Spell(
        final int kind,
        final int x,
        final int y,
        final int direction,
        final int damage,
        final int targetType,
        final int power
    ) {
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.direction = direction;
        this.damage = damage;
        this.targetType = targetType;
        this.power = power;
        // Only kinds 1 to 5 get a sprite sheet, and draw and update both need one.
        switch (this.kind) {
            //魔法弹
            case 1: {
                this.animation = new SpriteSheet("/magic/1.bin");
                this.speed = 4;
                break;
            }
            case 2: {
                this.animation = new SpriteSheet("/magic/4.bin");
                this.speed = 0;
                break;
            }
            //箭
            case 3: {
                this.animation = new SpriteSheet("/magic/arrow.bin");
                this.speed = 4;
                break;
            }
            //烟
            case 4: {
                this.animation = new SpriteSheet("/magic/smoke.bin");
                this.speed = 4;
                break;
            }
            //爆炸
            case 5: {
                this.animation = new SpriteSheet("/magic/boom.bin");
                this.speed = 0;
                break;
            }
        }
    }

    public final void draw(final Graphics graphics) {
        this.animation.drawAnimation(
            this.animIndex,
            graphics,
            this.posX - GameCanvas.map.cameraX,
            this.posY - GameCanvas.map.cameraY
        );
    }

    public final void update() {
        if (!this.moveForward(true, this.speed)) {
            this.expire();
            return;
        }
        switch (this.kind) {
            case 1: {
                // Kind 1 frames come in groups of four directions per power level: direction 2
                // with power 1 gives index 6.
                this.animIndex = this.direction + this.power * 4;
                break;
            }
            case 2: {
                this.animIndex = 0;
                break;
            }
            case 3: {
                this.animIndex = this.direction;
                break;
            }
            case 4: {
                this.animIndex = this.direction;
                break;
            }
            case 5: {
                this.animIndex = 0;
                break;
            }
        }
        this.frame = this.animation.getAnimation(this.animIndex);
        //碰撞判定
        if (this.kind != 5) {
            // Kind 5 never hits anything; the other kinds test monsters, then the player. A
            // monster is hit only when targetType is 0.
            for (int i = 0; i < GameCanvas.entities.size(); ++i) {
                if (GameCanvas.entities.elementAt(i) instanceof Monster) {
                    final Monster monster = (Monster) GameCanvas.entities.elementAt(i);
                    if (this.collidesWith(monster) && this.targetType == 0) {
                        monster.takeDamage(this.damage);
                        // Kind 2 stays after a hit, but the break limits it to one monster per
                        // update.
                        if (this.kind != 2) {
                            this.expire();
                            return;
                        }
                        break;
                    }
                }
            }
            // A player hit always ends the spell, whatever its kind.
            if (this.collidesWith(GameCanvas.player) && this.targetType == 1) {
                GameCanvas.player.takeDamage(this.damage);
                this.expire();
                return;
            }
        }
        // The animation advances only after the movement and hit checks pass, so an expired spell
        // never steps its sheet.
        this.animation.advance(this.animIndex, 1);
        if (this.animation.isFinished(this.animIndex)) {
            this.expire();
            return;
        }
    }

    private void expire() {
        if (this.kind == 1) {
            // The spawned kind 5 copies the position and direction and has zero damage. It goes
            // into the same list this spell is removed from.
            GameCanvas.effects.addElement(new Spell(5, this.posX, this.posY, this.direction, 0, 0, 0));
        }
        GameCanvas.effects.removeElement(this);
    }
}
