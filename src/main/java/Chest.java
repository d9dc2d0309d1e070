/*
 * A chest placed on the map that draws its sprite relative to the camera and, while it collides
 * with a player whose state is below 2, raises a key-purchase prompt through the game canvas.
 */
import javax.microedition.lcdui.Graphics;

public final class Chest extends Walker {

    // 精灵表
    public SpriteSheet sprite;
    // 开启
    public boolean opened;

    public Chest(int posX,int posY){
        this.posX = posX;
        this.posY = posY;
        sprite = new SpriteSheet("/other/box.bin");
        opened = false;
        state = 0;
    }

    public final void draw(Graphics g) {
        int sX = posX - GameCanvas.map.cameraX;
        int sY = posY - GameCanvas.map.cameraY;
        sprite.drawAnimation(state, g, sX, sY);
    }

    public final void update() {
        sprite.advance(state,-1);
        if (state > 0) { 
            // 非初始状态时不再继续
            return;
        }
        frame = sprite.getAnimation(state);

        // opened latches during contact, so confirmOpen and the dialog are set once per contact
        // instead of every frame; any frame without contact clears it and rearms the prompt.
        if (GameCanvas.player.state < 2 && collidesWith(GameCanvas.player)) {
            if (!opened) {
                opened = true;
                GameCanvas.instance.confirmOpen = true;
                GameCanvas.instance.showTextDialog("需要100银币购买一把钥匙并打开宝箱", true);
            }
        } else {
            opened = false;
        }
    }
}
