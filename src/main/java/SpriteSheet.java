/*
 * Parses a sprite resource into an image, a table of packed clip rectangles and a list of
 * animations built from frames and sprite parts. The decoded image is cached by path in a static
 * table, so sheets built from the same file share one Image, while clip rectangles and animations
 * are rebuilt for each instance and keep separate playback state. The accessor methods pick an
 * animation by index and treat an index outside the list as absent.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public String path;
    // 精灵表，精灵帧，动画列表
    public Image image;
    public long[] clipRects;
    public Animation[] animations;

    // 用于缓存存储加载过的图片
    public static Hashtable imageCache = new Hashtable();

    /**
     * 【加载精灵】
     * 从指定路径加载精灵图集
     * 
     * @param path 资源文件路径（如 "/player.bin"）
     */
    public SpriteSheet(String path) {
        this.path = path;
        // Normalizes the path so "/x" and "/x.bin" open the same resource and share one cache key.
        if (this.path.indexOf(".bin") == -1) { // 不包含 .bin
            this.path = this.path + ".bin";
        }
        DataInputStream dataInputStream;
        dataInputStream = new DataInputStream(getClass().getResourceAsStream(this.path));
        // The stream holds, in order: image length and bytes, clip count and clips, animation
        // count, then for each frame a delay, box, part count and parts.
        try {
            // 加载图片
            int imageLength = dataInputStream.readInt();// 获取图片文件大小
            // 根据图片文件大小读取图片内容到字节数组中
            byte[] imageData = new byte[imageLength];// 创建一个新的字节数组
            // The image bytes are read even on a cache hit, because everything after them in the
            // stream would otherwise be misread.
            dataInputStream.readFully(imageData);       // 将读取到的图片内容存储到 imageData 中
            if (!imageCache.containsKey(this.path)) {
                image = Image.createImage(imageData, 0, imageData.length);
                imageCache.put(this.path, image); 
            } else {
                image = (Image)imageCache.get(this.path);
            }

            // 加载精灵帧
            int len = dataInputStream.readByte();
            clipRects = new long[len];
            for (int i = 0; i < len; i++) {
                clipRects[i] = dataInputStream.readLong();// 读取帧数据
            }
            // 加载动画列表
            len = dataInputStream.readByte(); 
            animations = new Animation[len];
            for (int i = 0; i < len; i++) {
                animations[i] = new Animation();
                int frameLen = dataInputStream.readByte();// 帧数量
                // 加载帧列表
                animations[i].frames = new Frame[frameLen];
                for (int k = 0; k < frameLen; k++) {
                    animations[i].frames[k] = new Frame();

                    animations[i].frames[k].delay = dataInputStream.readShort(); // 帧延迟
                    animations[i].frames[k].box = dataInputStream.readLong(); // 帧碰撞框

                    int partCount = dataInputStream.readByte(); // 部件数量
                    animations[i].frames[k].parts = new SpritePart[partCount];

                    for (int z = 0; z < partCount; z++) {
                        // SpritePart
                        animations[i].frames[k].parts[z] = new SpritePart();
                        animations[i].frames[k].parts[z].clipIndex = dataInputStream.readByte();
                        animations[i].frames[k].parts[z].offsetX = dataInputStream.readShort();
                        animations[i].frames[k].parts[z].offsetY = dataInputStream.readShort();
                        animations[i].frames[k].parts[z].transform = dataInputStream.readByte();
                        // Each part keeps a reference to this sheet so it can reach the image and
                        // clipRects when drawn.
                        animations[i].frames[k].parts[z].sheet = this;
                    }
                }
            }
        } catch (IOException e) {
            // After a read error the arrays keep what was filled before it, possibly with null
            // entries.
            e.printStackTrace();
        } finally {
            // 确保流总是被关闭
            try {
                dataInputStream.close();// 关闭输入流
            } catch (Exception e) {
            }
        }
    }

    // 推进动画
    public final void advance(int state,int count) {
        // An out-of-range state is ignored here and in drawAnimation.
        if (state >= 0 && state <= animations.length - 1){
            animations[state].play(count);
        }
    }

    // 绘制指定动画
    public final void drawAnimation(int state, Graphics g, int x, int y) {
        if (state >= 0 && state <= animations.length - 1){
            animations[state].draw(g, x, y);
        }
    }

     // 获取指定动画
    public final Animation getAnimation(int state) { 
        if (state >= 0 && state <= animations.length - 1){
            return animations[state];
        }
        // An unknown state yields null.
        return null;
    }    

    public final boolean isFinished(int state) { 
        if (state >= 0 && state <= animations.length - 1)
            return animations[state].isFinished();
        // An unknown state counts as finished.
        return true;
    }
}
