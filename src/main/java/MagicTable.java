/*
 * Loads the spell table from a resource into static parallel arrays indexed by spell id, then
 * answers queries on it: lookup by name, a description string, a lazily loaded icon and deduction
 * of casting costs from the player. load must run before any other method, since each of them
 * reads arrays that load creates. Each spell's cost is stored as up to two named attributes with
 * amounts, and applyEffect matches those names against player stats through Hero.indexOfStat.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MagicTable {
    // 法术
    public static Image[] images;
    public static String[] names;
    public static byte[] imageIds;
    public static byte[] ranks;
    public static byte[] kinds;
    public static byte[] groups;
    /**
     * First and second cost slot, each a name plus an amount; describe treats the name "无" as an
     * empty slot.
     */
    public static String[] attrNames;
    public static short[] attrValues;
    public static String[] attr2Names;
    public static short[] attr2Values;
    public static short[] cooldowns;
    public static byte[] tiers;

    /**
     * 【载入】load
     */
    public static void load() {
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    "".getClass().getResourceAsStream("/magic/magic.bin"));
            // The leading byte gives the record count and sizes every array; the records follow in
            // exactly the field order read below, so the file and this loop must change together.
            byte len = dataInputStream.readByte();
            images = new Image[len];
            names = new String[len];
            imageIds = new byte[len];
            ranks = new byte[len];
            kinds = new byte[len];
            groups = new byte[len];
            attrNames = new String[len];
            attrValues = new short[len];
            attr2Names = new String[len];
            attr2Values = new short[len];
            cooldowns = new short[len];
            tiers = new byte[len];
            for (byte magicId = 0; magicId < len; magicId++) {
                names[magicId] = RecordStore2.readString(dataInputStream);
                imageIds[magicId] = dataInputStream.readByte();
                ranks[magicId] = dataInputStream.readByte();
                kinds[magicId] = dataInputStream.readByte();
                groups[magicId] = dataInputStream.readByte();
                attrNames[magicId] = RecordStore2.readString(dataInputStream);
                attrValues[magicId] = dataInputStream.readShort();
                attr2Names[magicId] = RecordStore2.readString(dataInputStream);
                attr2Values[magicId] = dataInputStream.readShort();
                cooldowns[magicId] = dataInputStream.readShort();
                tiers[magicId] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (Exception e) {
            // A read error is only printed, so arrays may be left partly filled, or still null if
            // the first read failed.
            e.printStackTrace();
        }
    }

    /**
     * 【按名称查找法术】indexOf
     * @param magicName 法术名称
     * @return 法术id，-1: 未找到
     */
    public static final int indexOf(String magicName) {
        // Linear scan returning the first id whose name equals magicName, or -1; a null magicName
        // throws.
        for (int i = 0, len = names.length; i < len; i++)
            if (magicName.equals(MagicTable.names[i]))
                return i;
        return -1;
    }

    /**
     * 【法术描述】description
     * @param magicId 法术id
     * @return 描述文字
     */
    public static String describe(int magicId) {
        // The text is built in three steps: a quick-key hint chosen by spell group, the cost
        // slots, then a preview of the next level.
        StringBuffer stringBuffer = new StringBuffer();
        // Ids 8, 9 and 15 get an effect sentence instead of a key hint, and ids outside 0 to 22
        // get no opening text at all.
        switch (magicId) { 
            case 13: 
            case 14: 
            case 12: 
            case 11: 
            case 10: // 闪电法术
                stringBuffer.append("按1键快速使用，需");
                break;
            case 20: 
            case 19: 
            case 18: 
            case 17: 
            case 16: // 地震波法术
                stringBuffer.append("按7键快速使用，需");
                break;
            case 7: 
            case 6: 
            case 5: // 防护法术
                stringBuffer.append("按9键快速使用，需");
                break;
            case 8: // 免疫毒素
                stringBuffer.append("20秒内免疫毒素。");
                break;
            case 9: // 免疫毒素
                stringBuffer.append("50秒内免疫毒素。");
                break;
            case 15: // 召唤闪电
                stringBuffer.append("召唤15束闪电。");
                break;
            case 4: 
            case 3: 
            case 2: 
            case 1: 
            case 0: // 火球法术
                stringBuffer.append("按3键快速使用，需");
                break;
            case 21: 
            case 22: // 特殊法术
                stringBuffer.append("按*键快速使用，需");
                break;
        }
        // Each used cost slot is appended as name, space, amount, "点"; e.g. id 2 yields the 3-key
        // hint, then its cost, then the nine-fireball preview.
        if (!attrNames[magicId].equals("无")) {
            stringBuffer.append(attrNames[magicId]);
            stringBuffer.append(' ');
            stringBuffer.append(attrValues[magicId]);
            stringBuffer.append("点");
        }
        if (!attr2Names[magicId].equals("无")) {
            stringBuffer.append(attr2Names[magicId]);
            stringBuffer.append(' ');
            stringBuffer.append(attr2Values[magicId]);
            stringBuffer.append("点");

        }
        
        // Ids without a case here (4, 7, 9, 14, 15, 20 and 22) end with no next-level text.
        switch (magicId) { 
            case 0: // 火球法术
                stringBuffer.append(" 下一级:施放5个火球。");
                break;
            case 1: // 火球法术
                stringBuffer.append(" 下一级:施放7个火球。");
                break;
            case 2: // 火球法术
                stringBuffer.append(" 下一级:施放9个火球。");
                break;
            case 3: // 火球法术
                stringBuffer.append(" 下一级:施放11个火球。");
                break;
            case 5: // 防护法术
                stringBuffer.append(" 下一级:防护屏障。");
                break;
            case 6: // 防护法术
                stringBuffer.append(" 下一级:强大的防护屏障。");
                break;
            case 8: // 免疫毒素
                stringBuffer.append(" 下一级:50秒内免疫毒素。");
                break;
            case 10: // 闪电法术
                stringBuffer.append(" 下一级:召唤10束闪电。");
                break;
            case 11: // 闪电法术
                stringBuffer.append(" 下一级:召唤21束闪电。");
                break;
            case 12: // 闪电法术
                stringBuffer.append(" 下一级:召唤36束闪电。");
                break;
            case 13: // 闪电法术
                stringBuffer.append(" 下一级:召唤55束闪电。");
                break;
            case 16: // 地震波法术
                stringBuffer.append(" 下一级:中型地震波。");
                break;
            case 17: // 地震波法术
                stringBuffer.append(" 下一级:大型地震波。");
                break;
            case 18: // 地震波法术
                stringBuffer.append(" 下一级:超大地震波。");
                break;
            case 19: // 地震波法术
                stringBuffer.append(" 下一级:巨型地震波。");
                break;
            case 21: // 特殊法术
                stringBuffer.append(" 下一级:生命全满。");
                break;
        }
        return stringBuffer.toString();
    }

    /**
     * 【获取法术图标】getImage
     * 
     * @param magicId 法术id
     * @return 图标，未载入时动态加载
     */
    public static Image getImage(int magicId) {
        // The first call for an id loads "/magic/" plus that spell's image id and keeps it in
        // images, so later calls return the same Image.
        if (images[magicId] == null)
            images[magicId] = RecordStore2.loadImage("/magic/" 
                    + imageIds[magicId]
            );
        return images[magicId];
    }

    /**
     * 【扣除法术消耗】applyEffect
     * 
     * @param magicId 法术id
     */
    public static void applyEffect(int magicId) {
        // Game state 23 skips cost deduction entirely.
        if (GameCanvas.instance.state == 23) {
            return;
        }
        int j;
        // A cost slot is applied only when its name matches a player stat; names that match none
        // give -1 and are skipped.
        if ((j = Hero.indexOfStat(attrNames[magicId])) != -1) {
            GameCanvas.player.stats[j] -= attrValues[magicId];// 扣除对应属性
            // Clamps at zero: a stat of 30 paying a cost of 50 becomes -20, then 0.
            if (GameCanvas.player.stats[j] < 0) {// 不低于0
                GameCanvas.player.stats[j] = 0;
            } 
        }
        if ((j = Hero.indexOfStat(attr2Names[magicId])) != -1) {
            GameCanvas.player.stats[j] -= attr2Values[magicId];// 扣除对应属性
            if (GameCanvas.player.stats[j] < 0) {// 不低于0
                GameCanvas.player.stats[j] = 0;
            }
        }
    }
}
