/*
 * Thin helpers the game calls from its screens and data loading, none of which keeps state except
 * a single shared Random. Image drawing and loading wrap the MIDP Graphics and Image calls. Save
 * data lives in one record per RecordStore, read or written through readWrite. wrapText measures
 * text with a Font to split it into lines no wider than a given width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 工具方法：绘图、图片、字符串、存档记录、随机数、碰撞与文字换行
public final class RecordStore2 {

    private static final Random random = new Random();

    // 按MIDP的Sprite.TRANS_*变换绘制图片的一部分
    public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 载入图片，路径没有扩展名时补上.png；读不到时返回null
    public static Image loadImage(String path) {
        // The suffix test is case-sensitive: "hero" becomes "hero.png" and "hero.png" is left as
        // is.
        if (!path.endsWith(".png")) {
            path += ".png";
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /**
     * Record 1 of the record store name. load returns its bytes, or null when the store or the
     * record is missing; save creates the store or overwrites the record.
     */
    public static byte[] readWrite(boolean load, byte[] data, String name) {
        RecordStore store = null;
        try {
            // The create flag is set only when saving, so loading from a store that does not exist
            // throws, is caught below, and ends in null.
            store = RecordStore.openRecordStore(name, !load);
            if (load) {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            }
            // A store created by the first save gets the data through addRecord as its first
            // record; every later save overwrites record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        // Saving, and any load that threw, falls through to here, so a save reports nothing to its
        // caller even when it failed.
        return null;
    }

    // 包含两端：randomInt(1,100)取1到100
    public static int randomInt(int lo, int hi) {
        // nextInt gets the span size, so randomInt(5, 5) calls nextInt(1) and always gives 5.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so boxes that only touch do not count: x 0 width 10 against
        // x 10 gives 10 < 10, which is false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // 逐字换行（中文没有空格），\n强制换行
    public static String[] wrapText(Font f, String s, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A newline flushes the line even when it is empty, so "a\n\nb" gives "a", "" and "b";
            // a trailing newline adds no empty last line, because the check after the loop skips
            // an empty buffer.
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // The non-empty check puts a character wider than the width on a line of its own
            // instead of emitting an empty line before it.
            if (line.length() > 0 && f.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
