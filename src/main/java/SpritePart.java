/*
 * Draws one piece of a sprite frame by cutting a rectangle out of its sheet's image and placing it
 * at an offset from the frame position.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePart {
    // 精灵信息
    public int offsetX;
    public int offsetY;
    public int clipIndex;
    public int transform;
    public SpriteSheet sheet;

    /**
     * Each clipRects entry packs x, y, width and height as 16-bit fields from high to low, e.g.
     * 0x0010002000300040 gives 16, 32, 48, 64.
     */
    public final void draw(Graphics g, int x, int y) {
        // 裁剪：贴图x，y，w，h
        short cx = (short) ((sheet.clipRects[clipIndex] >>> 48)); // 取高16位
        short cy = (short) ((sheet.clipRects[clipIndex] & 0xFFFF00000000L) >> 32);
        short cw = (short) ((sheet.clipRects[clipIndex] & 0xFFFF0000L) >> 16);
        short ch = (short) ((sheet.clipRects[clipIndex] & 0xFFFFL) >> 0);
        RecordStore2.drawRegion(g, sheet.image, x + offsetX, y + offsetY, cx, cy, cw, ch, transform);
    }
}
