/*
 * Generates every data file the game loads from src/main/resources: binary tables, one-colour PNG
 * images, sprite sheets, maps, note-free MIDI files and command scripts. main runs one generator
 * per kind, and each hands a Body lambda to file(), which fills a big-endian DataOutputStream in
 * memory and writes the file only once the body has finished. The static tables GOODS, MONSTERS,
 * NPCS and MAPS are read by more than one generator: scripts() spawns monsters by MONSTERS name
 * and builds its map branches from MAPS. Scripts are built with Scr, whose jumps name labels that
 * become command indices only when the script is written.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data under src/main/resources in the formats its readers fix. Run by hand
 * after a change: java src/data/DataGen.java
 * Art is blank placeholder: plain one-colour images of the right size.
 */
public class DataGen {
    /**
     * A relative path, resolved against the working directory, so the run has to start from the
     * project root for the files to land where the game loads them.
     */
    static File root = new File("src/main/resources");

    /**
     * Each generator writes its own files; an IOException from any of them ends the run, leaving
     * the files of earlier steps written and those of later steps as they were.
     */
    public static void main(String[] args) throws IOException {
        hero();
        goods();
        magic();
        monsters();
        npcs();
        tasks();
        sprites();
        maps();
        sounds();
        scripts();
    }

    // ---------------------------------------------------------------- output helpers

    interface Body {
        /**
         * Declares IOException, unlike the standard functional interfaces, so the lambdas can call
         * DataOutputStream methods directly.
         */
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The body writes to a memory buffer first, and the target file is opened only after
     * body.write returns, so a body that throws leaves any existing file untouched instead of
     * truncated.
     */
    static void file(String path, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        File f = new File(root, path);
        // Creates nested folders such as map/cell on first use; its result is ignored, so a folder
        // that cannot be made shows up as the FileOutputStream's exception.
        f.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(f)) {
            fo.write(bytes.toByteArray());
        }
    }

    // A strip of one-colour blocks, one block per colour.
    static byte[] png(int w, int h, int... colours) throws IOException {
        // Blocks sit side by side along x, so three colours at 16 by 16 give a 48 by 16 image, and
        // block i covers x from i * w to i * w + w - 1.
        BufferedImage img = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < colours.length; i++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    img.setRGB(i * w + x, y, colours[i]);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are returned whole, for callers that write them raw (image) or behind an int
        // length (spriteKeys, sprites).
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Writes the PNG bytes with no framing, unlike sprite files, where the same bytes follow their
     * length.
     */
    static void image(String path, int w, int h, int... colours) throws IOException {
        byte[] data = png(w, h, colours);
        file(path, out -> out.write(data));
    }

    static int hue(int i, int n) {
        // Spaces n hues evenly around the colour wheel by using i / n as the hue fraction, so
        // hue(5, 20) is a quarter turn from hue(0, 20); the mask drops the alpha byte HSBtoRGB
        // sets.
        return Color.HSBtoRGB(i / (float) n, 0.7f, 0.9f) & 0xFFFFFF;
    }

    // ---------------------------------------------------------------- tables

    // Base and step of: max HP, max MP, strength, max stamina, agility, luck (per level), attack
    // and weight (per strength), defense (per agility).
    static void hero() throws IOException {
        // Nine (base, step) pairs in the order of the comment above: max HP (60, 40), max MP (20,
        // 20), strength (5, 1), max stamina (50, 5), agility (3, 1), luck (5, 0), attack (10, 2),
        // weight (20, 1), defense (2, 1); luck's step of 0 keeps it flat.
        short[] v = { 60, 40, 20, 20, 5, 1, 50, 5, 3, 1, 5, 0, 10, 2, 20, 1, 2, 1 };
        file("hero/basevalue.bin", out -> {
            // The count, 18, comes first as a short, then each value as a short.
            out.writeShort(v.length);
            for (short s : v) {
                out.writeShort(s);
            }
        });
    }

    /**
     * Each entry is { name, type, buy price, stats }; goods() only appends, and the records are
     * written in the order of its good() calls.
     */
    static final List<Object[]> GOODS = new ArrayList<>();

    // stats: 9 (bonus, mode) pairs for HP, max HP, MP, max MP, strength, stamina, max stamina,
    // agility, luck; [12] doubles as the slot value; [18] price, [19] sell price, [20] level,
    // [21] attack, [22] defense.
    static void good(String name, int type, int buy, int sell, int level, int attack, int defense, int pair, int bonus) {
        // Every stat starts at 0 and only one bonus entry is set per good, so all the odd mode
        // entries stay 0.
        short[] s = new short[23];
        // pair is an index into s and has to lie in 0..22; bonus is cast to short, so 6000 fits
        // while anything above 32767 would wrap negative.
        s[pair] = (short) bonus;
        s[18] = (short) buy;
        s[19] = (short) sell;
        s[20] = (short) level;
        s[21] = (short) attack;
        s[22] = (short) defense;
        // The buy price is kept both as its own field and in s[18], and the record writer emits
        // both.
        GOODS.add(new Object[] { name, type, buy, s });
    }

    static void goods() throws IOException {
        // GameCanvas looks this good up by this exact name and spends 40 of it per skill upgrade,
        // so renaming it breaks upgrades.
        good("魔力碎片", 1, 0, 10, 0, 0, 0, 0, 0);
        good("清馨丸", 1, 50, 20, 0, 0, 0, 0, 200);
        // pair 12 puts 6000 into s[12], the slot value, so GameCanvas removes a slot entry when
        // one is sold and does not consume it from the use grid, as it does type 1 goods whose
        // s[12] is 0, such as 清馨丸.
        good("圣水", 1, 500, 200, 0, 0, 0, 12, 6000);
        good("魔法石", 1, 500, 200, 0, 0, 0, 12, 3000);
        // Type 2 is equipment; this is the sword the chief's script hands over with gift, at level
        // 1 with attack 10.
        good("木剑", 2, 100, 40, 1, 10, 0, 0, 0);
        // 铁剑 … 双星: levels 4 apart, so Monster.unlockItem finds one at every hero level.
        String[] gear = { "铁剑", "皮甲", "钢剑", "锁子甲", "银剑", "铁盾", "战斧", "银甲", "魔剑", "圣盾", "双星" };
        for (int i = 0; i < gear.length; i++) {
            // Worked through the formulas: i = 0, 铁剑, gives level 2, buy 200, sell 80 and attack
            // 15; i = 1, 皮甲, level 6 and defense 9; i = 10, 双星, level 42, buy 1700, sell 680 and
            // attack 95.
            int level = 2 + 4 * i;
            // Even positions are weapons with attack only, odd ones armour or shields with defense
            // only.
            boolean weapon = i % 2 == 0;
            good(gear[i], 2, 200 + 150 * i, 80 + 60 * i, level, weapon ? 15 + 8 * i : 0, weapon ? 0 : 5 + 4 * i, 6, 0);
        }
        // Type 0 goods cannot be sold, since GameCanvas leaves them out of the sell grid; the
        // chief's script reads their count as B毒蜂之刺 and multiplies it by 50.
        good("毒蜂之刺", 0, 0, 0, 0, 0, 0, 0, 0);
        file("goods/goods.bin", out -> {
            // A short count, then per good its name as modified UTF-8 followed by 26 shorts: image
            // id, type, buy price and the 23 stats.
            out.writeShort(GOODS.size());
            for (Object[] g : GOODS) {
                out.writeUTF((String) g[0]);
                out.writeShort((Integer) g[1]); // image id: one icon per type
                out.writeShort((Integer) g[1]);
                out.writeShort((Integer) g[2]);
                for (short s : (short[]) g[3]) {
                    out.writeShort(s);
                }
            }
        });
        // Files 0, 1 and 2 match the image ids, which equal the types.
        image("goods/0.png", 24, 24, 0xC0A060);
        image("goods/1.png", 24, 24, 0x40C040);
        image("goods/2.png", 24, 24, 0xA0A0C0);
    }

    static void magic() throws IOException {
        // Each entry is { name, number }; the number is written as the short after "魔法".
        List<Object[]> list = new ArrayList<>();
        // Five levels of 火球术 whose number runs 10, 15, 20, 25, 30; the other families follow the
        // same level-suffixed naming.
        for (int i = 1; i <= 5; i++) {
            list.add(new Object[] { "火球术" + i + "级", 5 + 5 * i });
        }
        for (int i = 1; i <= 3; i++) {
            list.add(new Object[] { "防护屏障" + i + "级", 10 + 10 * i });
        }
        list.add(new Object[] { "免疫毒素1级", 10 });
        list.add(new Object[] { "免疫毒素2级", 20 });
        for (int i = 1; i <= 5; i++) {
            list.add(new Object[] { "闪电术" + i + "级", 10 + 5 * i });
        }
        list.add(new Object[] { "召唤闪电", 50 });
        for (int i = 1; i <= 5; i++) {
            list.add(new Object[] { "地震波" + i + "级", 25 + 5 * i });
        }
        list.add(new Object[] { "恢复术1级", 20 });
        list.add(new Object[] { "恢复术2级", 40 });
        file("magic/magic.bin", out -> {
            // The count is a single byte; the list holds 23 spells.
            out.writeByte(list.size());
            // Id is the list position, written as both rank and group; kind is 1 only for a
            // family's first level, so 火球术1级 and 恢复术1级 get 1, while 火球术2级, 召唤闪电 and 免疫毒素1级 get 0,
            // the last being set by the nun's script through F免疫毒素1级.
            for (int id = 0; id < list.size(); id++) {
                String name = (String) list.get(id)[0];
                out.writeUTF(name);
                out.writeByte(0); // image id
                out.writeByte(id); // rank
                // kind: the level at which Hero.unlockMagic learns it; each family's first level at 1
                out.writeByte(name.endsWith("1级") && !name.startsWith("免疫") ? 1 : 0);
                out.writeByte(id); // group
                out.writeUTF("魔法");
                out.writeShort((Integer) list.get(id)[1]);
                out.writeUTF("无");
                out.writeShort(0);
                out.writeShort(0); // cooldown
                out.writeByte(0); // tier
            }
        });
        // A single icon, since every spell's image id is 0.
        image("magic/0.png", 24, 24, 0x8040C0);
    }

    /**
     * Position drives every stat in monsters(), and scripts() picks battle-map monsters by
     * position, so reordering changes both.
     */
    static final String[] MONSTERS = { "野狼", "毒蜂", "野猪", "骷髅", "弓箭手", "巫师", "石人", "火巫", "猎手", "法师",
            "弩手", "熊怪", "蜥蜴人", "牛头怪", "魔王", "幽灵", "冰巫", "大法师", "暗巫", "龙" };

    static void monsters() throws IOException {
        file("monster/monster.bin", out -> {
            // A one-byte count, then one record per monster.
            out.writeByte(MONSTERS.length);
            for (int i = 0; i < MONSTERS.length; i++) {
                out.writeUTF(MONSTERS[i]);
                // The sprite key, matching the monster/m<i>.bin file written below.
                out.writeUTF("m" + i);
                // 弓箭手, 法师, 魔王 and 龙, at positions 4, 9, 14 and 19, get behaviour 1.
                out.writeByte(i % 5 == 4 ? 1 : 0); // behaviour 1 never starts a chase itself
                // Each stat grows linearly with position: 野狼 at 0 has level 1, hp 30, damage 12,
                // defense 2 and experience 10, while 龙 at 19 has level 39, hp 790, damage 164,
                // defense 59 and experience 200.
                out.writeByte(1 + 2 * i); // min level
                out.writeShort(30 + 40 * i); // hp
                out.writeShort(12 + 8 * i); // damage
                out.writeShort(2 + 3 * i); // defense
                out.writeByte(1); // scale: speed 2, 8 steps a tile
                out.writeByte(80); // chase range in pixels
                out.writeShort(10 + 10 * i); // experience
            }
        });
        for (int i = 0; i < MONSTERS.length; i++) {
            // walk 0-3, attack 4-7, death 8
            int[][] anims = new int[9][];
            for (int a = 0; a < 8; a++) {
                // Walk animations get two frames of 150 each, attack animations two frames of 100.
                anims[a] = new int[] { a < 4 ? 150 : 100, a < 4 ? 150 : 100 };
            }
            // Death gets three frames.
            anims[8] = new int[] { 100, 100, 100 };
            // The box spans x from -8 to 8 and the full 20-pixel height, so a monster collides
            // with its whole body, unlike the hero's 6-pixel walking strip.
            sprite("monster/m" + i + ".bin", 16, 20, hue(i, 20), box(-8, 0, 16, 20), anims);
        }
    }

    /**
     * Each pair is { name, key }; the key names the sprite, portrait and script alike, so
     * npc/voice.scr and the other NPC scripts below are written under these keys.
     */
    static final String[][] NPCS = { { "天上的声音", "voice" }, { "商人", "merchant" }, { "村长", "chief" }, { "修女", "nun" } };

    static void npcs() throws IOException {
        file("npc/npc.bin", out -> {
            out.writeByte(NPCS.length);
            for (String[] n : NPCS) {
                out.writeUTF(n[0]);
                out.writeUTF(n[1]); // sprite
                out.writeUTF(n[1]); // portrait
                out.writeUTF(n[1]); // script
            }
        });
        for (int i = 0; i < NPCS.length; i++) {
            // pale, unlike the monsters
            int colour = Color.HSBtoRGB(i / 4f, 0.25f, 1f) & 0xFFFFFF;
            // Four one-frame animations, with a 16 by 8 box at the feet.
            sprite("npc/" + NPCS[i][1] + ".bin", 16, 24, colour, box(-8, 0, 16, 8), one(200), one(200), one(200), one(200));
            // A 32 by 32 portrait per NPC in the same colour.
            image("npc/" + NPCS[i][1] + ".png", 32, 32, colour);
        }
        // nun2 is the portrait the nun's script switches to with portrait("修女", "nun2").
        image("npc/nun2.png", 32, 32, 0xFFFFFF);
        image("npc/hero.png", 32, 32, 0x3060FF);
    }

    static void tasks() throws IOException {
        // Task names are matched by the task and untask commands in the scripts below; text
        // between $ signs, such as $G毒蜂$, names a variable the chief's script sets with set("G毒蜂",
        // "L0").
        String[][] t = { { "修道院", "去城西北角寻找修道院" }, { "见修女", "去修道院见修女" },
                { "猎杀毒蜂", "消灭5只毒蜂，已消灭$G毒蜂$只" }, { "毒蜂已除", "回去找村长，毒蜂之刺$W毒蜂之刺$个" } };
        file("task.bin", out -> {
            out.writeByte(t.length);
            for (String[] task : t) {
                out.writeUTF(task[0]);
                out.writeUTF(task[1]);
            }
        });
    }

    // ---------------------------------------------------------------- sprites

    // A frame's box long packs its collision box: x, y, w, h, 16 bits each.
    static long box(int x, int y, int w, int h) {
        // Each field is masked to 16 bits so negatives keep their two's-complement bits without
        // spilling into the next field: box(-8, 0, 16, 20) is 0xFFF8000000100014.
        return ((long) (x & 0xFFFF) << 48) | ((long) (y & 0xFFFF) << 32) | ((long) (w & 0xFFFF) << 16) | (h & 0xFFFF);
    }

    /**
     * A single-frame animation with the given delay.
     */
    static int[] one(int delay) {
        return new int[] { delay };
    }

    // Every frame of animation a draws frame key a % keys, centred on the position.
    static void sprite(String path, int w, int h, int colour, long box, int[]... anims) throws IOException {
        // Shorthand for a one-key sheet.
        spriteKeys(path, w, h, new int[] { colour }, box, anims);
    }

    /**
     * Layout: PNG length as an int, the PNG bytes, the key count as a byte, one packed rectangle
     * per key, then the animation count and, per animation, its frame count and frames.
     */
    static void spriteKeys(String path, int w, int h, int[] colours, long box, int[]... anims) throws IOException {
        byte[] image = png(w, h, colours);
        file(path, out -> {
            out.writeInt(image.length);
            out.write(image);
            out.writeByte(colours.length);
            for (int k = 0; k < colours.length; k++) {
                // Key k's rectangle, packed like box, starts at x = k * w, y = 0, matching the
                // side-by-side blocks of png; in other/box.bin key 1 starts at x 16.
                out.writeLong(((long) (k * w) << 48) | ((long) w << 16) | h);
            }
            out.writeByte(anims.length);
            for (int a = 0; a < anims.length; a++) {
                out.writeByte(anims[a].length);
                for (int delay : anims[a]) {
                    // Each frame: delay, collision box, a 1, the key index, the draw offset and a
                    // closing 0.
                    out.writeShort(delay);
                    out.writeLong(box);
                    out.writeByte(1);
                    // Animation a cycles through the keys, so in other/box.bin animation 0 draws
                    // the brown block and animation 1 the gold one.
                    out.writeByte(a % colours.length);
                    // The offset centres the image horizontally and puts its bottom 6 pixels below
                    // the position: for 16 by 20 it is (-8, -14), so the image spans y from -14 to
                    // 6.
                    out.writeShort(-w / 2);
                    out.writeShort(-h + 6);
                    out.writeByte(0);
                }
            }
        });
    }

    static void sprites() throws IOException {
        // hero: walk 0-3; attack direction*4+4 … +7, three frames each, with a wider reach
        int[][] hero = new int[20][];
        // 20 animations: 0 to 3 walk with two 150 frames, the rest attack with three 60 frames.
        for (int a = 0; a < 20; a++) {
            hero[a] = a < 4 ? new int[] { 150, 150 } : new int[] { 60, 60, 60 };
        }
        byte[] image = png(16, 24, 0x3060FF);
        file("hero/role.bin", out -> {
            out.writeInt(image.length);
            out.write(image);
            out.writeByte(1);
            // One key covering the whole 16 by 24 image, packed as in spriteKeys with x and y 0.
            out.writeLong((16L << 16) | 24);
            out.writeByte(hero.length);
            for (int a = 0; a < hero.length; a++) {
                out.writeByte(hero[a].length);
                for (int delay : hero[a]) {
                    out.writeShort(delay);
                    // Walking collides only with a 12 by 6 strip at the feet; attacks use a 40 by
                    // 24 box spanning x from -20 to 20.
                    out.writeLong(a < 4 ? box(-6, 0, 12, 6) : box(-20, 0, 40, 24));
                    out.writeByte(1);
                    out.writeByte(0);
                    // The same offset spriteKeys would give for 16 by 24: -w / 2 = -8 and -h + 6 =
                    // -18.
                    out.writeShort(-8);
                    out.writeShort(-18);
                    out.writeByte(0);
                }
            }
        });
        // Two keys and two animations, brown then gold.
        spriteKeys("other/box.bin", 16, 16, new int[] { 0x8B4513, 0xFFD700 }, box(-8, 0, 16, 8), one(200), one(200));
        int[][] bolt = new int[20][];
        // 20 identical one-frame animations of 1000.
        for (int a = 0; a < 20; a++) {
            bolt[a] = one(1000);
        }
        sprite("magic/1.bin", 10, 10, 0xFF8000, box(-6, 0, 12, 12), bolt);
        sprite("magic/4.bin", 16, 16, 0x80FFFF, box(-6, 0, 12, 12), one(400));
        sprite("magic/arrow.bin", 6, 6, 0xC08040, box(-6, 0, 12, 12), one(1200), one(1200), one(1200), one(1200));
        sprite("magic/smoke.bin", 10, 10, 0xA0A0A0, box(-6, 0, 12, 12), one(1200), one(1200), one(1200), one(1200));
        sprite("magic/boom.bin", 16, 16, 0xFFFF40, box(-6, 0, 12, 12), one(300));
        sprite("magic/nomal.bin", 24, 24, 0xFFFFFF, box(-6, 0, 12, 12), one(500));
        sprite("magic/2.bin", 24, 24, 0x4080FF, box(-6, 0, 12, 12), one(500));
        sprite("magic/5.bin", 24, 24, 0x806040, box(-6, 0, 12, 12), one(500));
        sprite("magic/6.bin", 24, 24, 0x40FF80, box(-6, 0, 12, 12), one(500));
    }

    // ---------------------------------------------------------------- maps

    // id, columns, rows (each at least a screen, 15 x 20, and big enough for the exits and
    // arrival tiles of GoodsStore.onTick)
    static final int[][] MAPS = { { 1, 31, 39 }, { 2, 20, 26 }, { 3, 22, 20 }, { 4, 17, 39 }, { 5, 33, 39 },
            { 6, 16, 39 }, { 7, 33, 39 }, { 8, 15, 25 }, { 9, 26, 20 }, { 10, 33, 32 }, { 11, 33, 32 },
            { 12, 32, 39 }, { 13, 25, 39 }, { 14, 18, 39 }, { 15, 39, 33 }, { 16, 39, 29 }, { 17, 22, 30 },
            { 18, 20, 29 }, { 19, 33, 21 }, { 20, 15, 20 }, { 81, 15, 20 }, { 82, 15, 20 }, { 83, 15, 20 },
            { 84, 15, 20 }, { 85, 15, 20 }, { 86, 15, 20 }, { 87, 15, 20 }, { 88, 15, 20 } };

    static void maps() throws IOException {
        // tiles: 0 grass, 1 wall, 2 floor
        image("map/tiles.png", 16, 16, 0x3A8A3A, 0x707070, 0xC8A878);
        // A 16 by 32 image under map/cell.
        image("map/cell/1.png", 16, 32, 0x1E5A1E);
        for (int[] m : MAPS) {
            int id = m[0], cols = m[1], rows = m[2];
            // House maps fill every non-wall cell with value 3, the others with 1.
            boolean house = id > 80;
            file("map/" + id + ".map", out -> {
                // Header: a short -1, the name, the tile sheet name, columns and rows as shorts,
                // then tile width and height as bytes.
                out.writeShort(-1);
                out.writeUTF("地图" + id);
                out.writeUTF("tiles");
                out.writeShort(cols);
                out.writeShort(rows);
                out.writeByte(16);
                out.writeByte(16);
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < cols; x++) {
                        // A wall bar at (3..5, 4); a negative cell blocks.
                        boolean wall = y == 4 && x >= 3 && x <= 5;
                        // One int per cell, row by row, so map 1 has 31 * 39 = 1209 of them; only
                        // the three wall cells have the sign bit set, over a low value of 2.
                        out.writeInt(wall ? 0x80000000 | 2 : house ? 3 : 1);
                    }
                }
                // objects: code, variant, x, y in pixels; a tree over the wall, a chest on battle maps
                boolean chest = id > 3 && id < 21;
                // The object count: 1 on maps without a chest, 2 on maps 4 to 20.
                out.writeShort(chest ? 2 : 1);
                // Code 1, variant 0, at pixel (64, 48), the top-left of tile (4, 3), the row above
                // the wall bar.
                out.writeByte(1);
                out.writeByte(0);
                out.writeShort(4 * 16);
                out.writeShort(3 * 16);
                if (chest) {
                    // Code 25, variant 0, at pixel (152, 120), the centre of tile (9, 7).
                    out.writeByte(25);
                    out.writeByte(0);
                    out.writeShort(9 * 16 + 8);
                    out.writeShort(7 * 16 + 8);
                }
            });
        }
    }

    // Valid MIDI files with no notes: a header and one empty track.
    static void sounds() throws IOException {
        // One MIDI file per name, all identical.
        for (String name : new String[] { "city", "heaven", "hole", "forest", "house", "magic" }) {
            file("sound/" + name + ".mid", out -> {
                // Standard MIDI header: chunk length 6, format 0, one track and 96 ticks per
                // quarter note.
                out.writeBytes("MThd");
                out.writeInt(6);
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(96);
                // The track holds only the end-of-track meta event at delta 0, four bytes in all.
                out.writeBytes("MTrk");
                out.writeInt(4);
                out.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
            });
        }
    }

    // ---------------------------------------------------------------- scripts

    static String c(int n) {
        // The single char with code n; commands and their small numeric arguments are both encoded
        // this way, and writeUTF stores code 0 as two bytes that readUTF turns back into char 0.
        return String.valueOf((char) n);
    }

    /** A script: commands as ScriptRunner reads them, with jumps to labels resolved on write. */
    static class Scr {
        /**
         * cmds and targets grow together, one entry each per command, so targets at index i is
         * null for a plain command and a label name for a jump.
         */
        final List<String> cmds = new ArrayList<>();
        final List<String> targets = new ArrayList<>();
        /**
         * Label name to the index of the command that follows it.
         */
        final Map<String, Integer> labels = new HashMap<>();

        Scr op(String cmd) {
            cmds.add(cmd);
            targets.add(null);
            return this;
        }

        Scr label(String name) {
            // Points at the next command to be added; a later label of the same name replaces the
            // earlier one, and a label at the very end points one past the last command.
            labels.put(name, cmds.size());
            return this;
        }

        Scr jump(int code, String label) {
            // Only the opcode is stored now; write appends the target index.
            cmds.add(c(code));
            targets.add(label);
            return this;
        }

        /**
         * Opcodes 1 to 7 are jumps: 1 unconditional, 2 to 7 tested after a cmp.
         */
        Scr je(String l) { return jump(2, l); }
        Scr jne(String l) { return jump(3, l); }
        Scr jgt(String l) { return jump(4, l); }
        Scr jlt(String l) { return jump(5, l); }
        Scr jle(String l) { return jump(6, l); }
        Scr jge(String l) { return jump(7, l); }
        Scr jmp(String l) { return jump(1, l); }
        /**
         * The escapes are codes 8 to 13, so with the c() calls the arithmetic opcodes run 8 cmp, 9
         * set, 10 add, 11 sub, 12 inc, 13 dec, 14 mul, 15 div, 16 random.
         */
        Scr cmp(String a, String b) { return op("\b" + a + "," + b); }
        Scr add(String a, String b) { return op("\n" + a + "," + b); }
        Scr sub(String a, String b) { return op(c(0x0B) + a + "," + b); }
        Scr mul(String a, String b) { return op(c(0x0E) + a + "," + b); }
        Scr div(String a, String b) { return op(c(0x0F) + a + "," + b); }
        Scr set(String var, String value) { return op("\t" + var + "," + value); }
        Scr inc(String var) { return op("\f" + var); }
        Scr dec(String var) { return op("\r" + var); }
        Scr random(int lo, int hi) { return op(c(0x10) + c(lo) + c(hi)); }
        Scr nop() { return op(c(0)); }
        Scr dialog(String text) { return op(c(0x11) + text); }
        /**
         * The same opcode as dialog, with an M before the text.
         */
        Scr waitMessage(String text) { return op(c(0x11) + "M" + text); }
        Scr message(String text) { return op("*" + text); }
        Scr choice(String text) { return op(c(0x1F) + text); }
        Scr page(String text) { return op(c(0x14) + text); }
        Scr scroll(String text) { return op(c(0x15) + text); }
        Scr scrollAgain() { return op(c(0x15) + "M"); }
        Scr center(String text) { return op(c(0x16) + text); }
        /**
         * Numbers first and the path last, so the path needs no length.
         */
        Scr sprite(int x, int y, int anim, String path) { return op("&" + c(x) + c(y) + c(anim) + path); }
        Scr walk(int x, int y) { return op(c(0x1E) + c(x) + c(y)); }
        Scr spawnNpc(String name, int x, int y, int dir) { return op("\"" + c(x) + c(y) + c(dir) + name); }
        /**
         * The name comes first here, so its length is written ahead of it to show where the
         * numbers start; spawnNpc puts the name last and needs none.
         */
        Scr moveNpc(String name, int x, int y, int dir) { return op(c(0x12) + c(name.length()) + name + c(x) + c(y) + c(dir)); }
        Scr npcState(String name, int s) { return op(c(0x1B) + c(s) + name); }
        Scr removeNpc(String name) { return op(c(0x1A) + name); }
        Scr portrait(String name, String image) { return op("(" + name + "," + image); }
        Scr spawnMonster(String name, int x, int y) { return op(c(0x1C) + c(x) + c(y) + name); }
        Scr activate(String name) { return op(c(0x1D) + name); }
        Scr shop(int first, int last) { return op("#" + c(first) + c(last)); }
        Scr sell() { return op("$"); }
        Scr gift(String item) { return op(c(0x18) + "B" + item); }
        Scr task(String name) { return op(c(0x18) + name); }
        Scr untask(String name) { return op(c(0x19) + name); }
        Scr setPosition(int x, int y, int dir) { return op(c(0x13) + c(x) + c(y) + c(dir)); }
        /**
         * Six one-char arguments: map, camera tile x and y, hero tile x and y, direction.
         */
        Scr enterMap(int map, int camX, int camY, int x, int y, int dir) { return op(c(0x17) + c(map) + c(camX) + c(camY) + c(x) + c(y) + c(dir)); }
        Scr state(int s) { return op(" " + c(s)); }
        Scr special(int k) { return op(")" + c(k)); }
        Scr mainMenu() { return op("'"); }
        Scr link(String address) { return op("+" + address); }
        Scr loaded() { return op("!"); }
        Scr end() { return op("%"); }

        void write(String path) throws IOException {
            file(path, out -> {
                // A short command count, then each command as modified UTF-8.
                out.writeShort(cmds.size());
                for (int i = 0; i < cmds.size(); i++) {
                    String t = targets.get(i);
                    // A jump gets its label's index appended as one char: in the merchant script
                    // je("buy") becomes c(2) + c(7), since shop is the eighth command. A jump to a
                    // name never labelled throws NullPointerException here, before the file is
                    // opened.
                    out.writeUTF(t == null ? cmds.get(i) : cmds.get(i) + c(labels.get(t)));
                }
            });
        }
    }

    static void scripts() throws IOException {
        // After every load: people and monsters of the map, the hero may walk, loading ends.
        Scr load = new Scr().set("R10", "L1");
        // Each map branch compares M with a value and, on a mismatch, jumps to the next branch's
        // label; every branch ends with loaded() and end(). Map 88 also spawns the voice and four
        // wolves and sets state 23, training play.
        load.cmp("M", "L88").jne("m1")
                .spawnNpc("天上的声音", 7, 4, 1)
                .spawnMonster("野狼", 3, 12).spawnMonster("野狼", 11, 12).spawnMonster("野狼", 4, 16).spawnMonster("野狼", 10, 16)
                .state(23).loaded().end();
        load.label("m1").cmp("M", "L1").jne("m82").spawnNpc("商人", 10, 10, 1).loaded().end();
        // Map 82 calls special(6) after loaded() rather than before.
        load.label("m82").cmp("M", "L82").jne("m83").spawnNpc("村长", 7, 5, 1).loaded().special(6).end();
        load.label("m83").cmp("M", "L83").jne("battle").spawnNpc("修女", 6, 5, 1).loaded().end();
        // Maps 4 to 20 get generated branches; the rest fall through to the final loaded().
        load.label("battle");
        for (int[] m : MAPS) {
            int id = m[0];
            if (id < 4 || id > 20) {
                continue;
            }
            // The + 20 keeps the operand positive for map 4, where (4 - 5) * 2 is -2 and Java's %
            // would stay negative: map 4 gives 暗巫 and 龙, map 5 野狼 and 毒蜂, map 20 弩手 and 熊怪.
            String a = MONSTERS[((id - 5) * 2 + 20) % 20], b = MONSTERS[((id - 5) * 2 + 21) % 20];
            // Spawns around the centre tile: on map 5, 33 by 39, the centre is (16, 19), so a, b
            // and a land at (16, 19), (19, 19) and (13, 21).
            int x = m[1] / 2, y = m[2] / 2;
            load.cmp("M", "L" + id).jne("n" + id)
                    .spawnMonster(a, x, y).spawnMonster(b, x + 3, y).spawnMonster(a, x - 3, y + 2);
            if (id == 5) {
                // Map 5 adds two more 毒蜂 at (18, 23) and (14, 15) and activates every 毒蜂, the
                // monster the chief's hunt counts.
                load.spawnMonster(b, x + 2, y + 4).spawnMonster(b, x - 2, y - 4).activate(b);
            }
            load.loaded().end().label("n" + id);
        }
        // Fallback for maps 2, 3, 81 and 84 to 87.
        load.loaded().end();
        load.write("script/load.scr");

        // The prologue ends: on to the real game, where the hero starts again at level 1.
        new Scr().dec("R10").inc("N天上的声音")
                .dialog("天上的声音：你已经证明了自己。去人间吧，从头开始修炼。")
                .scroll("于是勇者降临人间\n一切从头开始")
                .special(3)
                .enterMap(1, 0, 0, 5, 2, 1).end()
                .write("script/how.scr");

        // After each kill: training monsters come back; the bee hunt is counted.
        new Scr().cmp("M", "L88").jne("hunt")
                .activate("ALL").random(1, 3)
                .cmp("R4", "L1").jne("r2").spawnMonster("野狼", 3, 12).end()
                .label("r2").cmp("R4", "L2").jne("r3").spawnMonster("野狼", 11, 12).end()
                .label("r3").spawnMonster("野狼", 7, 16).end()
                .label("hunt").cmp("N村长", "L1").jne("done")
                .cmp("G毒蜂", "L5").jlt("done")
                .untask("猎杀毒蜂").task("毒蜂已除").set("N村长", "L2")
                .message("任务完成，回去找村长")
                .label("done").end()
                .write("script/quest.scr");

        // Once, at story value 4: the nun comes to the chief's house.
        new Scr().dec("R10")
                .spawnNpc("修女", 7, 13, 0)
                .center("有人来了")
                .moveNpc("修女", 7, 9, 0)
                .npcState("修女", 1)
                .dialog("修女：我是修道院的修女，请到城西北的修道院来找我。")
                .walk(7, 11)
                .set("D", "L0")
                .sprite(7, 9, 0, "/magic/boom")
                .removeNpc("修女")
                .setPosition(7, 13, 1)
                .nop()
                .inc("R10").end()
                .write("script/start.scr");

        // The first talk, with N天上的声音 at 0, sets it to 2; later talks run the mul and div and then
        // compare R3 with 50 to choose the closing message.
        new Scr().cmp("N天上的声音", "L0").jne("again")
                .dialog("天上的声音：勇者，先在这里练习战斗吧。消灭50个怪物，我就送你去人间。")
                .set("N天上的声音", "L2")
                .center("消灭50个怪物").end()
                .label("again").mul("G野狼", "L2").div("R2", "L2")
                .cmp("R3", "L50").jge("ready")
                .waitMessage("继续战斗吧").end()
                .label("ready").waitMessage("你已经准备好了").end()
                .write("npc/voice.scr");

        // A choice of 0 opens the shop for goods 1 to 5, 1 the sell grid, anything else ends; all
        // three paths meet at bye.
        new Scr().dialog("商人：欢迎光临！")
                .choice("买东西\n卖东西\n离开")
                .cmp("R5", "L0").je("buy")
                .cmp("R5", "L1").je("sell")
                .jmp("bye")
                .label("buy").shop(1, 5).jmp("bye")
                .label("sell").sell()
                .label("bye").end()
                .write("npc/merchant.scr");

        // N村长 steps through 0 offer, 1 hunt accepted, 2 bees done (set by quest.scr) and 3
        // rewarded; the tests run from the highest value down.
        new Scr().cmp("N村长", "L2").jge("reward")
                .cmp("N村长", "L1").je("waiting")
                .dialog("村长：城外的毒蜂越来越多了，你能帮忙消灭5只吗？")
                .choice("接受\n拒绝")
                .cmp("R5", "L0").jne("refuse")
                .set("N村长", "L1").set("G毒蜂", "L0")
                .task("猎杀毒蜂").task("修道院").set("H事件", "L4")
                .gift("木剑")
                .dialog("村长：这把木剑送给你，穿上它吧。")
                .special(5).end()
                .label("refuse").dialog("村长：那算了。").end()
                .label("waiting").dialog("村长：还没消灭5只毒蜂吗？").end()
                .label("reward").cmp("N村长", "L3").je("finished")
                .dialog("村长：谢谢你！这些圣水是给你的。")
                .gift("圣水").untask("毒蜂已除")
                .set("N村长", "L3").set("H事件", "L10")
                .cmp("B毒蜂之刺", "L0").jle("finished")
                .mul("B毒蜂之刺", "L50").add("H金钱", "R2").set("H金钱", "R0").set("B毒蜂之刺", "L0")
                .message("毒蜂之刺换成了银币")
                .label("finished").end()
                .write("npc/chief.scr");

        // The first visit, with N修女 at 0, tells the story and sets F免疫毒素1级; later visits show a
        // five-way menu. A donation subtracts 100 from H金钱 and jumps to poor when the result is
        // below 0; V0 counts donations, and every third one gifts 清馨丸 and resets it.
        new Scr().cmp("N修女", "L0").jgt("again")
                .portrait("修女", "nun2")
                .dialog("修女：欢迎来到修道院。")
                .untask("见修女")
                .page("修道院建于很久以前。天使雕像守护着城市，修女们在这里为旅人治疗伤痛。")
                .scroll("很久以前\n天使守护着这片土地\n魔物被封印在地下")
                .scrollAgain()
                .inc("N修女")
                .cmp("F免疫毒素1级", "L0").jgt("again")
                .set("F免疫毒素1级", "L1")
                .message("学会了免疫毒素").end()
                .label("again").choice("治疗\n捐献\n打开菜单\n访问网站\n离开")
                .cmp("R5", "L0").jne("o1")
                .set("H生命", "H生命上限").set("H魔法", "H魔法上限").message("已经治好了").end()
                .label("o1").cmp("R5", "L1").jne("o2")
                .sub("H金钱", "L100").cmp("R1", "L0").jlt("poor")
                .set("H金钱", "R1").inc("V0").message("谢谢你的捐献")
                .cmp("V0", "L3").jlt("bye")
                .gift("清馨丸").set("V0", "L0").end()
                .label("poor").message("银币不足").end()
                .label("o2").cmp("R5", "L2").jne("o3").mainMenu().end()
                .label("o3").cmp("R5", "L3").jne("bye").link("localhost/")
                .label("bye").end()
                .write("npc/nun.scr");
    }
}
