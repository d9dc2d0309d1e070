/*
 * One animation frame: a delay, a packed collision box and sprite parts drawn in array order, so
 * later parts land on top.
 */
import javax.microedition.lcdui.Graphics;

public final class Frame {

    // 帧延迟；碰撞框：x、y、宽、高各16位
    public int delay;
    public long box;
    public SpritePart[] parts;

    public final void drawParts(Graphics g, int x, int y) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].draw(g, x, y);
        }
    }
}
