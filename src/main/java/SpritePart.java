import javax.microedition.lcdui.Graphics;

public final class SpritePart {
    // 精灵信息
    public int offsetX;
    public int offsetY;
    public int frameIndex;
    public int flags;
    public SpriteSheet sheet;

    public final void draw(Graphics g, int x, int y) {
        // 裁剪：贴图x，y，w，h
        short cx = (short) ((sheet.frameKeys[frameIndex] >>> 48)); // 取高16位
        short cy = (short) ((sheet.frameKeys[frameIndex] & 0xFFFF00000000L) >> 32);
        short cw = (short) ((sheet.frameKeys[frameIndex] & 0xFFFF0000L) >> 16);
        short ch = (short) ((sheet.frameKeys[frameIndex] & 0xFFFFL) >> 0);
        RecordStore2.drawRegion(g, sheet.image, x + offsetX, y + offsetY, cx, cy, cw, ch, flags);
    }
}
