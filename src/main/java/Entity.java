/*
 * Abstract base for map objects: a pixel position, a data-table index and a frame counter, with
 * drawing and updating left to subclasses.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Entity {
    // 位置 position
    public int posX;
    public int posY;

    // 类型编号：怪物或NPC在其数据表中的索引
    public int typeId;

    // 帧计数器
    private int frameTimer;

    public final void tick() {
        // The counter runs 0 through 20: at 20 the test passes, it becomes 21 and is reset to 0.
        if (frameTimer++ >= 20) {
            frameTimer = 0;
        }
    }

    public final int getTileX() {
        // Shifting by 4 divides by the 16-pixel tile size, e.g. posX 37 gives tile 2.
        return (posX >> 4);
    }

    public final int getTileY() {
        return (posY >> 4);
    }

    // 画该实体的图片
    public abstract void draw(Graphics g);

    // 更新帧画面
    public abstract void update();
}
