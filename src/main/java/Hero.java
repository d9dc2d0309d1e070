/*
 * Controls the player character. It holds the stat, magic, goods and equipment arrays, and it
 * turns key presses into walking, a four-stage melee combo and five schools of magic, then draws
 * the matching sprite frames. Each update runs the key mapping, then a state machine keyed on the
 * inherited state value (0 standing, 1 path walking, 2 to 5 attack stages, 6 casting), then moves
 * the camera through the map. Stats come from a per-level base table read in the constructor and
 * are then adjusted by equipped goods through recalcAll, equipItem and applyEquipBonus, whose call
 * order decides how bonuses stack. initStart allocates the stat arrays that initNewGame and load
 * later fill, and save and load keep stats, goods, equipment and magic flags in separate records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The position, facing, state, speed, step list and target tile used throughout are inherited from
 * Walker. update and draw both branch on the inherited state value, so every method that starts an
 * action does so by assigning state.
 */
public class Hero extends Walker {
    /**
     * Body sprite sheet, loaded lazily by setState(0). Animations 0 to 3 are indexed by facing,
     * and attack animations sit at direction * 4 + 4 up to direction * 4 + 7.
     */
    public SpriteSheet roleAnim;
    /**
     * Overlay sheet for the current spell. Each cast allocates a new one, state 6 advances and
     * draws it, and it is set to null when its animation finishes.
     */
    public SpriteSheet magicAnim;
    /**
     * Seven equipment slots, each holding a goods id or -1 for an empty slot. The array is written
     * to storage as raw bytes, so a goods id must fit in a signed byte.
     */
    public byte[] equipped = { -1, -1, -1, -1, -1, -1, -1 };
    /**
     * One flag per MagicTable entry. A value of 1 marks a usable level, and each cast method takes
     * the first flagged entry inside its school's name range.
     */
    public byte[] magicLevels;
    /**
     * Count of each goods id, sized to Goods.goodsList. Counts are bytes and are stored byte for
     * byte by saveThings.
     */
    public byte[] itemCounts;
    /**
     * Current values indexed in statNames order, for example 0 level, 1 experience, 2 and 3 HP and
     * its cap, 4 and 5 MP and its cap, 7 and 8 stamina and its cap, 10 defence, 15 attack and 17
     * money.
     */
    public int[] stats;
    /**
     * Stat indexes that receive the nine value/mode pairs of a goods item in equipItem. Pair i
     * updates stats[statIndexes[i]], so pair 8 updates stat 13.
     */
    private final byte[] statIndexes;
    /**
     * Growth table read from /hero/basevalue.bin and used in pairs (base, step) by computeStats
     * and clampStats. Those methods read entries 0 to 17, so the resource has to supply at least
     * eighteen values.
     */
    private short[] baseValues;
    /**
     * The order of these names fixes every stat index in this class. stats and maxStats are sized
     * to this array's length (19), and indexOfStat maps a name back to its index.
     */
    public static final String[] statNames = { "等级", "经验", "生命",
            "生命上限", "魔法", "魔法上限", "力量", "体力", "体力上限", "敏捷", "防御",
            "内力防御", "智力", "幸运", "负重", "攻击", "内力攻击", "金钱", "事件" };
    /**
     * Parallel array computed from the level the same way as stats. It is the base for percentage
     * equipment bonuses on stats other than HP and MP, and syncStats refreshes it after a level
     * change.
     */
    public int[] maxStats;
    /**
     * Gate for starting a new attack or cast. Every start clears it, and standing state 0 sets it
     * back to true on each frame.
     */
    public boolean actionReady = true;
    /**
     * Buffers one attack press that arrives while an action is running. Each combo stage reads it
     * when its animation ends to decide whether to go on to the next stage.
     */
    public boolean attackQueued = false;
    /**
     * Animation index of the current attack stage. update sets it and draw reuses it in states 2
     * to 5.
     */
    private int animIndex;
    /**
     * Shield countdown in update calls. update decrements it while effectActive is set and clears
     * the flag once it reaches zero or below.
     */
    public int effectTimer;
    /**
     * Strength value assigned by castShield for each shield level. This class only writes it.
     */
    public int effectValue;
    public boolean effectActive = false;
    /**
     * MagicTable index of the last cast, or -1 for none. State 6 reads it to decide whether the
     * finished spell was an earthquake that must deal deferred damage.
     */
    public int activeMagic = -1;

    /**
     * Moves a school's usable level up one step by clearing the flag at magicId and setting the
     * flag at magicId + 1, then opens the upgrade grid in mode 4. For example, upgradeMagic(0)
     * moves the flag from entry 0 to entry 1. The ids checked first, and any id above 21, return
     * with no change, so no flag moves past them. A negative magicId would throw on the array
     * write.
     */
    public final void upgradeMagic(int magicId) {
        if (magicId == 4 || magicId == 7 || magicId == 9 || magicId == 14
                || magicId == 20 || magicId > 21) {
            return;
        }
        magicLevels[magicId] = 0;
        magicLevels[magicId + 1] = 1;
        GameCanvas.instance.setupUpgradeGrid(4);
    }

    public void checkExits() {
    }

    /**
     * Casts the fire school at its first unlocked level. It fills GameCanvas.effects with type 1
     * Spell objects laid out in an arc in front of the hero: 3, 5, 7, 9 or 11 of them. Damage is
     * attack (stats[15]) scaled by 1, 1.2, 1.3, 1.5 or 2 in integer arithmetic. The effect starts
     * only when the school is unlocked, the hero is free and MP covers the entry's cost.
     */
    private void castFire() {
        // 寻找当前可用的魔法等级
        int index = -1;
        // The range runs from the level-1 entry to the level-5 entry in MagicTable order. The loop
        // stops at the first flag set to 1, so if two flags were set, the lower level would win.
        for (int id = MagicTable.indexOf("火球术1级"); id <= MagicTable
                .indexOf("火球术5级"); id++) {
            if (magicLevels[id] == 1) {
                index = id;
                break;
            }
        }

        // 前置条件校验：有无解锁 + 当前是否有空闲（非攻击僵直）
        if (index >= 0 && actionReady) {
            // 法力校验
            if (stats[4] < MagicTable.attrValues[index]) {
                GameCanvas.instance.showMessage("法力耗尽", 3);
                return;
            }

            // 分配并执行特效与判定逻辑
            magicAnim = new SpriteSheet("/magic/nomal.bin");
            actionReady = false;

            // The outer switch picks the facing (0 up, 1 down, 2 left, 3 right). The inner switch
            // compares the raw magic index with 0 to 4, so an index outside 0 to 4 spawns no Spell
            // but still runs the state change below.
            switch (direction) {
            case 0: // 上
                switch (index) {
                // Damage per level for an attack of 57: 57, 57 * 12 / 10 = 68, 57 * 13 / 10 = 74,
                // 57 * 15 / 10 = 85 and 57 * 2 = 114. Integer division truncates each scaled
                // value.
                case 0: // 3格
                    // The facing-up level-1 arc places spells one tile (16 px) left, one tile up
                    // and one tile right of the hero's position.
                    GameCanvas.effects
                            .addElement(new Spell(1, posX - 16, posY, direction,
                                    stats[15], 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX, posY - 16, direction,
                                    stats[15], 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX + 16, posY, direction,
                                    stats[15], 0, index));
                    break;
                // Each wider arc keeps its outer ends on the hero's row and lifts the middle cells
                // by 16 or 32 px. The five cells here span x from -32 to +32.
                case 1: // 5格
                    GameCanvas.effects.addElement(new Spell(1, posX - 32, posY,
                            direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY - 16, direction,
                                    stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY - 16,
                            direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY - 16, direction,
                                    stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 32, posY,
                            direction, stats[15] * 12 / 10, 0, index));
                    break;
                case 2: // 7格
                    GameCanvas.effects.addElement(new Spell(1, posX - 48, posY,
                            direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 32, posY - 16, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY - 32, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY - 32,
                            direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY - 32, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 32, posY - 16, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 48, posY,
                            direction, stats[15] * 13 / 10, 0, index));
                    break;
                case 3: // 9格
                    GameCanvas.effects.addElement(new Spell(1, posX - 64, posY,
                            direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 48, posY - 16, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 32, posY - 16, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY - 32, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY - 32,
                            direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY - 32, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 32, posY - 16, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 48, posY - 16, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 64, posY,
                            direction, stats[15] * 15 / 10, 0, index));
                    break;
                // The widest arc spans x from -80 to +80 in 16 px steps, eleven cells with rows 0,
                // 0, -16, -16, -32, -32, -32, -16, -16, 0, 0.
                case 4: // 11格
                    GameCanvas.effects.addElement(new Spell(1, posX - 80, posY,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 64, posY,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 48, posY - 16, direction,
                                    stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 32, posY - 16, direction,
                                    stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY - 32, direction,
                                    stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY - 32,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY - 32, direction,
                                    stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 32, posY - 16, direction,
                                    stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 48, posY - 16, direction,
                                    stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 64, posY,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 80, posY,
                            direction, stats[15] * 2, 0, index));
                    break;
                }
                break;
            // The facing-down arcs mirror the upward ones, using y offsets of -8, +8 and +24 where
            // the upward arcs use 0, -16 and -32.
            case 1: // 下
                switch (index) {
                case 0: // 3格
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 8, direction, stats[15], 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX, posY + 8, direction,
                                    stats[15], 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX + 16, posY - 8,
                                    direction, stats[15], 0, index));
                    break;
                case 1: // 5格
                    GameCanvas.effects.addElement(new Spell(1, posX - 32,
                            posY - 8, direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY + 8, direction,
                                    stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY + 8,
                            direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY + 8, direction,
                                    stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 32,
                            posY - 8, direction, stats[15] * 12 / 10, 0, index));
                    break;
                case 2: // 7格
                    GameCanvas.effects.addElement(new Spell(1, posX - 48,
                            posY - 8, direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 32, posY + 8, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY + 24, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY + 24,
                            direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY + 24, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 32, posY + 8, direction,
                                    stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 48,
                            posY - 8, direction, stats[15] * 13 / 10, 0, index));
                    break;
                case 3: // 9格
                    GameCanvas.effects.addElement(new Spell(1, posX - 64,
                            posY - 8, direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 48, posY + 8, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 32, posY + 8, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX - 16, posY + 24, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY + 24,
                            direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 16, posY + 24, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 32, posY + 8, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(
                            new Spell(1, posX + 48, posY + 8, direction,
                                    stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 64,
                            posY - 8, direction, stats[15] * 15 / 10, 0, index));
                    break;
                case 4: // 11格
                    GameCanvas.effects.addElement(new Spell(1, posX - 80,
                            posY - 8, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 64,
                            posY - 8, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX - 48, posY + 8,
                                    direction, stats[15] * 2, 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX - 32, posY + 8,
                                    direction, stats[15] * 2, 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX - 16, posY + 24,
                                    direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX, posY + 24,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX + 16, posY + 24,
                                    direction, stats[15] * 2, 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX + 32, posY + 8,
                                    direction, stats[15] * 2, 0, index));
                    GameCanvas.effects
                            .addElement(new Spell(1, posX + 48, posY + 8,
                                    direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 64,
                            posY - 8, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 80,
                            posY - 8, direction, stats[15] * 2, 0, index));
                    break;
                }
                break;
            // Facing left, the spells form a single column at x - 16 with y in 16 px steps. The
            // 3-cell column covers y from -32 to 0, and the 11-cell column covers y from -96 to
            // +64.
            case 2: // 左
                switch (index) {
                case 0: // 3格
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 32, direction, stats[15], 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 16, direction, stats[15], 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16, posY,
                            direction, stats[15], 0, index));
                    break;
                case 1: // 5格
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 48, direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 32, direction, stats[15] * 12 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 16, direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16, posY,
                            direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 16, direction, stats[15] * 12 / 10, 0,
                            index));
                    break;
                case 2: // 7格
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 64, direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 48, direction, stats[15] * 13 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 32, direction, stats[15] * 13 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 16, direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16, posY,
                            direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 16, direction, stats[15] * 13 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 32, direction, stats[15] * 13 / 10, 0,
                            index));
                    break;
                case 3: // 9格
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 80, direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 64, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 48, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 32, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 16, direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16, posY,
                            direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 16, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 32, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 48, direction, stats[15] * 15 / 10, 0,
                            index));
                    break;
                case 4: // 11格
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 96, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 80, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 64, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 48, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 32, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY - 16, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16, posY,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 16, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 32, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 48, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX - 16,
                            posY + 64, direction, stats[15] * 2, 0, index));
                    break;
                }
                break;
            // Facing right uses the same columns as facing left, placed at x + 16 instead.
            case 3: // 右
                switch (index) {
                case 0: // 3格
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 32, direction, stats[15], 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 16, direction, stats[15], 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16, posY,
                            direction, stats[15], 0, index));
                    break;
                case 1: // 5格
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 48, direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 32, direction, stats[15] * 12 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 16, direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16, posY,
                            direction, stats[15] * 12 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 16, direction, stats[15] * 12 / 10, 0,
                            index));
                    break;
                case 2: // 7格
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 64, direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 48, direction, stats[15] * 13 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 32, direction, stats[15] * 13 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 16, direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16, posY,
                            direction, stats[15] * 13 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 16, direction, stats[15] * 13 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 32, direction, stats[15] * 13 / 10, 0,
                            index));
                    break;
                case 3: // 9格
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 80, direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 64, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 48, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 32, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 16, direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16, posY,
                            direction, stats[15] * 15 / 10, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 16, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 32, direction, stats[15] * 15 / 10, 0,
                            index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 48, direction, stats[15] * 15 / 10, 0,
                            index));
                    break;
                case 4: // 11格
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 96, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 80, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 64, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 48, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 32, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY - 16, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16, posY,
                            direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 16, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 32, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 48, direction, stats[15] * 2, 0, index));
                    GameCanvas.effects.addElement(new Spell(1, posX + 16,
                            posY + 64, direction, stats[15] * 2, 0, index));
                    break;
                }
                break;
            }

            // 将角色状态切入“施法动作”
            activeMagic = index;
            MagicTable.applyEffect(activeMagic);
            state = 6;
        }
    }

    /**
     * Raises a timed shield at the first unlocked shield level after the same unlock, busy and MP
     * checks as the other schools. The case number is index - 5, and each case sets a duration in
     * update calls and a strength: 400/10, 600/80 or 800/70. An index outside 5 to 7 leaves both
     * values as they were but still sets effectActive.
     */
    private void castShield() {
        int index = -1;
        for (int id = MagicTable.indexOf("防护屏障1级"); id <= MagicTable
                .indexOf("防护屏障3级"); id++) {
            if (magicLevels[id] == 1) {
                index = id;
                break;
            }
        }
        if (index >= 0 && actionReady) {
            if (stats[4] < MagicTable.attrValues[index]) {
                GameCanvas.instance.showMessage("法力耗尽", 3);
                return;
            }
            magicAnim = new SpriteSheet("/magic/2.bin");
            actionReady = false;
            switch (index - 5) {
            case 0:
                effectTimer = 400;
                effectValue = 10;
                break;
            case 1:
                effectTimer = 600;
                effectValue = 80;
                break;
            case 2:
                effectTimer = 800;
                effectValue = 70;
                break;
            }
            // From here on update counts effectTimer down once per call. For example, level 2 ends
            // after 600 updates, while the hero can act again as soon as the casting animation
            // finishes.
            effectActive = true;
            activeMagic = index;
            MagicTable.applyEffect(activeMagic);
            state = 6;
        }
    }

    /**
     * Casts lightning as a filled rectangle of type 2 spells in front of the hero. With n = index
     * - 9, the rectangle is n tiles deep and 2n + 1 tiles wide, so the spell count is n * (2n +
     * 1): 3, 10, 21, 36 or 55. Damage scales by 1, 1.2, 1.3, 1.5 or 2, as with fire. Only indexes
     * 10 to 14 match a case.
     */
    private void castLightning() {
        int index = -1;
        for (int id = MagicTable.indexOf("闪电术1级"); id <= MagicTable
                .indexOf("闪电术5级"); id++) {
            if (magicLevels[id] == 1) {
                index = id;
                break;
            }
        }
        if (index >= 0 && actionReady) {
            if (stats[4] < MagicTable.attrValues[index]) {
                GameCanvas.instance.showMessage("法力耗尽", 3);
                return;
            }
            magicAnim = new SpriteSheet("/magic/nomal.bin");
            actionReady = false;
            switch (direction) {
            case 0: // 上 (向屏幕上方扩散)
                switch (index - 10) {
                case 0:
                    // Each row adds a centre cell and then one cell on each side per column. For n
                    // = 2, rows 1 and 2 each hold 1 + 2 * 2 = 5 cells, 10 in all.
                    for (int row = 1; row < 2; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                - 16 * row, direction, stats[15], 0, index));
                        for (int col = 1; col < 2; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY - 16 * row, direction,
                                    stats[15], 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY - 16 * row, direction,
                                    stats[15], 0, index));
                        }
                    }
                    break;
                case 1:
                    for (int row = 1; row < 3; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                - 16 * row, direction, stats[15] * 12 / 10, 0,
                                index));
                        for (int col = 1; col < 3; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY - 16 * row, direction,
                                    stats[15] * 12 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY - 16 * row, direction,
                                    stats[15] * 12 / 10, 0, index));
                        }
                    }
                    break;
                case 2:
                    for (int row = 1; row < 4; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                - 16 * row, direction, stats[15] * 13 / 10, 0,
                                index));
                        for (int col = 1; col < 4; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY - 16 * row, direction,
                                    stats[15] * 13 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY - 16 * row, direction,
                                    stats[15] * 13 / 10, 0, index));
                        }
                    }
                    break;
                case 3:
                    for (int row = 1; row < 5; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                - 16 * row, direction, stats[15] * 15 / 10, 0,
                                index));
                        for (int col = 1; col < 5; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY - 16 * row, direction,
                                    stats[15] * 15 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY - 16 * row, direction,
                                    stats[15] * 15 / 10, 0, index));
                        }
                    }
                    break;
                case 4:
                    for (int row = 1; row < 6; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                - 16 * row, direction, stats[15] * 2, 0, index));
                        for (int col = 1; col < 6; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY - 16 * row, direction,
                                    stats[15] * 2, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY - 16 * row, direction,
                                    stats[15] * 2, 0, index));
                        }
                    }
                    break;
                }
                break;
            // Facing down, the rows grow downwards with +16 * row instead of -16 * row, and the
            // columns spread left and right as before.
            case 1: // 下 (向屏幕下方扩散)
                switch (index - 10) {
                case 0:
                    for (int row = 1; row < 2; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                + 16 * row, direction, stats[15], 0, index));
                        for (int col = 1; col < 2; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY + 16 * row, direction,
                                    stats[15], 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY + 16 * row, direction,
                                    stats[15], 0, index));
                        }
                    }
                    break;
                case 1:
                    for (int row = 1; row < 3; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                + 16 * row, direction, stats[15] * 12 / 10, 0,
                                index));
                        for (int col = 1; col < 3; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY + 16 * row, direction,
                                    stats[15] * 12 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY + 16 * row, direction,
                                    stats[15] * 12 / 10, 0, index));
                        }
                    }
                    break;
                case 2:
                    for (int row = 1; row < 4; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                + 16 * row, direction, stats[15] * 13 / 10, 0,
                                index));
                        for (int col = 1; col < 4; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY + 16 * row, direction,
                                    stats[15] * 13 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY + 16 * row, direction,
                                    stats[15] * 13 / 10, 0, index));
                        }
                    }
                    break;
                case 3:
                    for (int row = 1; row < 5; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                + 16 * row, direction, stats[15] * 15 / 10, 0,
                                index));
                        for (int col = 1; col < 5; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY + 16 * row, direction,
                                    stats[15] * 15 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY + 16 * row, direction,
                                    stats[15] * 15 / 10, 0, index));
                        }
                    }
                    break;
                case 4:
                    for (int row = 1; row < 6; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX, posY
                                + 16 * row, direction, stats[15] * 2, 0, index));
                        for (int col = 1; col < 6; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * col, posY + 16 * row, direction,
                                    stats[15] * 2, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * col, posY + 16 * row, direction,
                                    stats[15] * 2, 0, index));
                        }
                    }
                    break;
                }
                break;
            // For the horizontal facings, row becomes the distance along x and col spreads the
            // cells up and down. The rectangle therefore turns sideways while keeping the same
            // cell count.
            case 2: // 左 (向屏幕左方扩散)
                switch (index - 10) {
                case 0:
                    for (int row = 1; row < 2; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX - 16
                                * row, posY, direction, stats[15], 0, index));
                        for (int col = 1; col < 2; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY - 16 * col, direction,
                                    stats[15], 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY + 16 * col, direction,
                                    stats[15], 0, index));
                        }
                    }
                    break;
                case 1:
                    for (int row = 1; row < 3; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX - 16
                                * row, posY, direction, stats[15] * 12 / 10, 0,
                                index));
                        for (int col = 1; col < 3; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY - 16 * col, direction,
                                    stats[15] * 12 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY + 16 * col, direction,
                                    stats[15] * 12 / 10, 0, index));
                        }
                    }
                    break;
                case 2:
                    for (int row = 1; row < 4; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX - 16
                                * row, posY, direction, stats[15] * 13 / 10, 0,
                                index));
                        for (int col = 1; col < 4; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY - 16 * col, direction,
                                    stats[15] * 13 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY + 16 * col, direction,
                                    stats[15] * 13 / 10, 0, index));
                        }
                    }
                    break;
                case 3:
                    for (int row = 1; row < 5; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX - 16
                                * row, posY, direction, stats[15] * 15 / 10, 0,
                                index));
                        for (int col = 1; col < 5; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY - 16 * col, direction,
                                    stats[15] * 15 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY + 16 * col, direction,
                                    stats[15] * 15 / 10, 0, index));
                        }
                    }
                    break;
                case 4:
                    for (int row = 1; row < 6; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX - 16
                                * row, posY, direction, stats[15] * 2, 0, index));
                        for (int col = 1; col < 6; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY - 16 * col, direction,
                                    stats[15] * 2, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    - 16 * row, posY + 16 * col, direction,
                                    stats[15] * 2, 0, index));
                        }
                    }
                    break;
                }
                break;
            // Facing right mirrors facing left, with the rows at x + 16 * row.
            case 3: // 右 (向屏幕右方扩散)
                switch (index - 10) {
                case 0:
                    for (int row = 1; row < 2; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX + 16
                                * row, posY, direction, stats[15], 0, index));
                        for (int col = 1; col < 2; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY - 16 * col, direction,
                                    stats[15], 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY + 16 * col, direction,
                                    stats[15], 0, index));
                        }
                    }
                    break;
                case 1:
                    for (int row = 1; row < 3; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX + 16
                                * row, posY, direction, stats[15] * 12 / 10, 0,
                                index));
                        for (int col = 1; col < 3; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY - 16 * col, direction,
                                    stats[15] * 12 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY + 16 * col, direction,
                                    stats[15] * 12 / 10, 0, index));
                        }
                    }
                    break;
                case 2:
                    for (int row = 1; row < 4; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX + 16
                                * row, posY, direction, stats[15] * 13 / 10, 0,
                                index));
                        for (int col = 1; col < 4; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY - 16 * col, direction,
                                    stats[15] * 13 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY + 16 * col, direction,
                                    stats[15] * 13 / 10, 0, index));
                        }
                    }
                    break;
                case 3:
                    for (int row = 1; row < 5; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX + 16
                                * row, posY, direction, stats[15] * 15 / 10, 0,
                                index));
                        for (int col = 1; col < 5; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY - 16 * col, direction,
                                    stats[15] * 15 / 10, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY + 16 * col, direction,
                                    stats[15] * 15 / 10, 0, index));
                        }
                    }
                    break;
                case 4:
                    for (int row = 1; row < 6; row++) {
                        GameCanvas.effects.addElement(new Spell(2, posX + 16
                                * row, posY, direction, stats[15] * 2, 0, index));
                        for (int col = 1; col < 6; col++) {
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY - 16 * col, direction,
                                    stats[15] * 2, 0, index));
                            GameCanvas.effects.addElement(new Spell(2, posX
                                    + 16 * row, posY + 16 * col, direction,
                                    stats[15] * 2, 0, index));
                        }
                    }
                    break;
                }
                break;
            }

            activeMagic = index;
            MagicTable.applyEffect(activeMagic);
            state = 6;
        }
    }

    /**
     * Starts an earthquake cast after the usual checks but creates no Spell objects. The damage is
     * dealt only when the casting animation finishes in update's state 6, which also sets the
     * canvas shaking.
     */
    private void castEarthquake() {
        int index = -1;
        for (int id = MagicTable.indexOf("地震波1级"); id <= MagicTable
                .indexOf("地震波5级"); id++) {
            if (magicLevels[id] == 1) {
                index = id;
                break;
            }
        }
        if (index >= 0 && actionReady) {
            if (stats[4] < MagicTable.attrValues[index]) {
                GameCanvas.instance.showMessage("法力耗尽", 3);
                return;
            }
            magicAnim = new SpriteSheet("/magic/5.bin");
            actionReady = false;

            // 直接将魔法状态送入施法流程
            activeMagic = index;
            MagicTable.applyEffect(activeMagic);
            state = 6;
        }
    }

    /**
     * Heals at the first unlocked recovery level after the usual checks. Level 1 (index 21) adds a
     * fifth of max HP, level 2 adds the full max, and both cap at stats[3].
     */
    private void castRecover() {
        int index = -1;
        for (int id = MagicTable.indexOf("恢复术1级"); id <= MagicTable
                .indexOf("恢复术2级"); id++) {
            if (magicLevels[id] == 1) {
                index = id;
                break;
            }
        }
        if (index >= 0 && actionReady) {
            if (stats[4] < MagicTable.attrValues[index]) {
                GameCanvas.instance.showMessage("法力耗尽", 3);
                return;
            }
            magicAnim = new SpriteSheet("/magic/6.bin");
            actionReady = false;
            switch (index - 21) {
            case 0:
                // Example: with max HP 1900 and current HP 1700, the heal adds 1900 / 5 = 380 for
                // 2080, which is then capped back to 1900.
                stats[2] += stats[3] / 5;
                if (stats[2] > stats[3])
                    stats[2] = stats[3];
                break;
            case 1:
                stats[2] += stats[3];
                if (stats[2] > stats[3])
                    stats[2] = stats[3];
                break;
            }
            activeMagic = index;
            MagicTable.applyEffect(activeMagic);
            state = 6;
        }
    }

    /**
     * Deals the given damage to every Monster whose bounds collide with the hero's. The loop uses
     * the shared GameCanvas.entityIndex as its cursor and leaves it equal to the list size, so it
     * must not run while another loop that uses that cursor is in progress.
     */
    public final void hitMonsters(int value) {
        GameCanvas.entityIndex = 0;
        while (GameCanvas.entityIndex < GameCanvas.entities.size()) {
            Entity entity;
            if ((entity = (Entity) GameCanvas.entities.elementAt(GameCanvas.entityIndex)) instanceof Monster) {
                Monster monster = (Monster) entity;
                if (collidesWith(monster)) {
                    monster.takeDamage(value);
                }
            }
            GameCanvas.entityIndex++;
        }
    }

    /**
     * Deals damage to every Monster within a square of 240 px on each axis around the hero, edges
     * included, with no collision test. This is the earthquake's area, so a monster 240 px away
     * diagonally is still hit.
     */
    public final void hitNearbyMonsters(int value) {
        GameCanvas.entityIndex = 0;
        while (GameCanvas.entityIndex < GameCanvas.entities.size()) {
            Entity entity;
            if ((entity = (Entity) GameCanvas.entities.elementAt(GameCanvas.entityIndex)) instanceof Monster) {
                Monster monster = (Monster) entity;
                int reach = 240;
                if (Math.abs(entity.posX - posX) <= reach
                        && Math.abs(entity.posY - posY) <= reach) {
                    monster.takeDamage(value);
                }
            }
            GameCanvas.entityIndex++;
        }
    }

    /**
     * Linear search of statNames. It returns the index of an exact match or -1 when the name is
     * absent. name must not be null, because equals is called on it.
     */
    public static final int indexOfStat(String name) {
        int i = 0;
        while (i < statNames.length && !name.equals(statNames[i])) {
            i++;
        }
        return i < statNames.length ? i : -1;
    }

    /**
     * Converts world position to screen position by subtracting the map camera, then draws by
     * state. States 0 and 1 draw the facing animation, 2 to 5 draw the current attack animation,
     * and 6 draws the body plus magic frame 0 on top. Any other state draws nothing.
     */
    public final void draw(Graphics g) {
        int sx = this.posX - GameCanvas.map.cameraX, sy = this.posY
                - GameCanvas.map.cameraY;

        switch (state) {
        case 0:
        case 1:
            roleAnim.drawAnimation(direction, g, sx, sy);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            roleAnim.drawAnimation(animIndex, g, sx, sy);
            break;
        case 6:
            roleAnim.drawAnimation(direction, g, sx, sy);
            magicAnim.drawAnimation(0, g, sx, sy);
            break;
        }
    }

    /**
     * Called on the attack key. While an action is running it only records one buffered press;
     * otherwise it claims actionReady and starts combo stage 2 on the next update.
     */
    public final void queueAttack() {
        if (!actionReady) {
            attackQueued = true;
        } else {
            actionReady = false;
            state = 2;
        }
    }

    /**
     * Loads the /script/how script when the canvas is in state 23, the named NPC's flag equals 2,
     * total kills reach 50 and the hero is standing. The conditions are checked on every standing
     * frame.
     */
    private void triggerScriptEvent() {
        if (GameCanvas.instance.state == 23
                && Npc.flags[Npc
                        .findIndex("天上的声音")] == 2 && hasEnoughScore()
                && state == 0) {
            GameCanvas.instance.script.load("/script/how");
        }
    }

    /**
     * Adds up Monster.killCounts across all monster types. Kills of 30 and 20 pass the test, and
     * 49 kills in total fail it.
     */
    private static boolean hasEnoughScore() {
        int sum = 0;
        for (int i = 0; i < Monster.killCounts.length; i++) {
            sum += Monster.killCounts[i];
        }
        return sum >= 50;
    }

    /**
     * Per-frame hero logic. It runs the shield countdown, then the menu keys, then the combat
     * keys, then the state machine, then the camera follow. The countdown runs even when the rest
     * is skipped.
     */
    public final void update() {
        if (effectActive) {
            effectTimer--;
            if (effectTimer <= 0) {
                effectActive = false;
            }
        }
        // When script register 10 is 0 the hero ignores input and skips the camera follow, unless
        // it is walking a path (state 1), which has to keep going.
        if (GameCanvas.instance.script.registers[10] == 0 && state != 1) {
            return;
        } else {
            // Directions are read with a fixed priority of up, down, left, right, so holding up
            // and left together walks up.
            int keyDirection = -1;

            // --- 统一方向键映射 ---
            if (GameCanvas.isKeyDown(GameCanvas.KEY_UP))
                keyDirection = 0;
            else if (GameCanvas.isKeyDown(GameCanvas.KEY_DOWN))
                keyDirection = 1;
            else if (GameCanvas.isKeyDown(GameCanvas.KEY_LEFT))
                keyDirection = 2;
            else if (GameCanvas.isKeyDown(GameCanvas.KEY_RIGHT))
                keyDirection = 3;

            // --- 功能菜单触发 ---
            if (state != 1) {
                if (GameCanvas.isKeyPressed(GameCanvas.KEY_SOFT_LEFT)) {
                    if (GameCanvas.instance.state == 3) {
                        GameCanvas.instance.startTransition(1);
                    }
                } else if (GameCanvas.isKeyPressed(GameCanvas.KEY_SOFT_RIGHT)) {
                    // 此键在这里不做处理，但会阻止后面的按键判定
                } else if (GameCanvas.isKeyPressed(131072)) {
                    if (GameCanvas.instance.state == 3) {
                        GameCanvas.instance.setupUseGrid(3);
                    }
                }
            }

            // --- 攻击与施法指令分发（只在 mapId 4-20 及 88 可用） ---
            if (GameCanvas.map.mapId > 3 && GameCanvas.map.mapId < 21
                    || GameCanvas.map.mapId == 88) {
                // checkTutorialDue runs only while the hero is free, so a tutorial can never be
                // queued in the middle of an attack or a cast.
                if (actionReady)
                    GameCanvas.instance.checkTutorialDue();

                if (GameCanvas.isKeyPressed(GameCanvas.KEY_FIRE)) {
                    queueAttack();
                } else if (GameCanvas.isKeyPressed(4)) {
                    castLightning();
                } else if (GameCanvas.isKeyPressed(16)) {
                    castFire();
                } else if (GameCanvas.isKeyPressed(256)) {
                    castEarthquake();
                } else if (GameCanvas.isKeyPressed(1024)) {
                    castShield();
                } else if (GameCanvas.isKeyPressed(65536)) {
                    castRecover();
                }
            }

            // --- 角色状态机逻辑 ---
            switch (state) {
            // Standing re-arms actionReady on each frame. This is what ends the lock set by
            // attacks and casts after they return to state 0.
            case 0: // 站立
                actionReady = true;
                frame = roleAnim.getAnimation(direction);

                // Walking needs register 10 to equal exactly 1. Any other non-zero value lets
                // update run but keeps the hero in place.
                if (keyDirection > -1 && keyDirection < 4
                        && GameCanvas.instance.script.registers[10] == 1) {
                    direction = keyDirection;
                    roleAnim.advance(direction, -1);
                    moveForward(true, speed);
                }

                checkExits();
                // A due tutorial takes the freshly set actionReady back, so no attack or cast can
                // start until something restores it.
                if (actionReady && GameCanvas.instance.tutorialDue) {
                    actionReady = false;
                    GameCanvas.instance.showTutorial();
                }
                triggerScriptEvent();
                break;

            // Path walking takes one planned step per frame and keeps actionReady false
            // throughout.
            case 1: // 寻路移动
                actionReady = false;
                frame = roleAnim.getAnimation(direction);
                // Arriving on the target tile switches to standing and clears the script's waiting
                // flag, so a script that waits on the walk can resume.
                if (getTileX() == targetX && getTileY() == targetY) {
                    setState(0);
                    GameCanvas.instance.script.waiting = false;
                }
                // Once the step list is used up, planSteps builds the next stretch instead of
                // moving on this frame.
                if (stepIndex >= steps.length) {
                    planSteps();
                } else {
                    direction = steps[stepIndex++];
                    roleAnim.advance(direction, -1);
                    moveForward(false, speed);
                }
                break;

            // The four combo stages each play one attack animation, strike on frame index 2 and,
            // if a press was buffered, go on to the next stage; otherwise they return to standing.
            case 2: // 基础攻击
                // The attack animations are grouped by facing in blocks of four. Facing left (2)
                // gives 2 * 4 + 4 = 12 here and 13 to 15 for the later stages.
                animIndex = direction * 4 + 4;
                frame = roleAnim.getAnimation(animIndex);
                roleAnim.advance(animIndex, 1);
                // The hit test is tied to frame index 2 of the animation, so damage lands partway
                // through the swing and not at the press.
                if (frame.frameIndex == 2)
                    hitMonsters(stats[15]);
                if (roleAnim.isFinished(animIndex)) {
                    if (attackQueued) {
                        attackQueued = false;
                        state = 3;
                    } else {
                        state = 0;
                    }
                }
                break;

            case 3: // 连击攻击1
                animIndex = direction * 4 + 5;
                frame = roleAnim.getAnimation(animIndex);
                roleAnim.advance(animIndex, 1);
                if (frame.frameIndex == 2)
                    hitMonsters(stats[15]);
                if (roleAnim.isFinished(animIndex)) {
                    if (attackQueued) {
                        attackQueued = false;
                        state = 4;
                    } else {
                        state = 0;
                    }
                } else if (direction == 2 || direction == 3) {
                    if (frame.frameIndex < 2) {
                        moveBy(0, 2);
                    } else {
                        moveBy(1, 2);
                    }
                }
                break;

            case 4: // 连击攻击2
                animIndex = direction * 4 + 6;
                frame = roleAnim.getAnimation(animIndex);
                roleAnim.advance(animIndex, 1);
                if (frame.frameIndex == 2)
                    hitMonsters(stats[15]);
                if (roleAnim.isFinished(animIndex)) {
                    if (attackQueued) {
                        attackQueued = false;
                        state = 5;
                    } else {
                        state = 0;
                    }
                }
                break;

            // The last stage ends the combo whatever was buffered and clears any pending press, so
            // a fifth press does not start a new combo.
            case 5: // 连击攻击3
                animIndex = direction * 4 + 7;
                frame = roleAnim.getAnimation(animIndex);
                roleAnim.advance(animIndex, 1);
                if (frame.frameIndex == 2)
                    hitMonsters(stats[15]);
                if (roleAnim.isFinished(animIndex)) {
                    attackQueued = false;
                    state = 0;
                }
                break;

            // While casting, the body holds its facing animation and only the magic sheet
            // advances.
            case 6: // 正在施放魔法
                frame = roleAnim.getAnimation(direction); // 站立施法
                magicAnim.advance(0, 1);

                // On the last magic frame the hero returns to standing and magicAnim is dropped.
                // Any deferred earthquake damage is applied at this point.
                if (magicAnim.isFinished(0)) {
                    state = 0;
                    magicAnim = null; // 释放魔法动效资源

                    // 检测当前施法是否为 地震波
                    if (activeMagic >= MagicTable.indexOf("地震波1级")
                            && activeMagic <= MagicTable.indexOf("地震波5级")) {
                        GameCanvas.instance.shaking = true;

                        // 伤害随地震波等级提高
                        switch (activeMagic - 16) {
                        case 0:
                            hitNearbyMonsters(stats[15] * 2);
                            break;
                        case 1:
                            hitNearbyMonsters(stats[15] * 3);
                            break;
                        case 2:
                            hitNearbyMonsters(stats[15] * 4);
                            break;
                        case 3:
                            hitNearbyMonsters(stats[15] * 5);
                            break;
                        case 4:
                            hitNearbyMonsters(stats[15] * 6);
                            break;
                        }
                    }
                }
                break;
            }
            // The camera follows the hero after the state machine has moved it, so each frame is
            // drawn from the updated position.
            GameCanvas.map.follow();
        }
    }

    /**
     * Reads the growth table from the /hero/basevalue.bin resource. The resource starts with a
     * short count followed by that many shorts.
     */
    public Hero() {
        statIndexes = new byte[] { 2, 3, 4, 5, 6, 7, 8, 9, 13 };

        DataInputStream in = new DataInputStream(
                getClass().getResourceAsStream("/hero/basevalue.bin"));
        try {
            baseValues = new short[in.readShort()];
            for (int i = 0; i < baseValues.length; i++) {
                baseValues[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a path walk. It resets the route cursor to 1, builds the first steps and switches to
     * state 1. targetX and targetY must already be set, as moveTo does.
     */
    public final void startMoving() {
        routeIndex = 1;
        planSteps();
        setState(1);
    }

    /**
     * Entering standing resets the walk speed to 4 and loads the body sheet the first time. Other
     * states only store the value.
     */
    public final void setState(int state) {
        switch (state) {
        case 0:
            speed = 4;
            if (roleAnim == null) {
                roleAnim = new SpriteSheet("/hero/role.bin");
            }
            break;
        }
        this.state = state;
    }

    /**
     * Resets the hero for a new game at level 1 with empty goods, no equipment, start money and
     * experience from the canvas, and fresh magic flags. It writes into stats and maxStats without
     * allocating them, so initStart must have run first.
     */
    public final void initNewGame() {
        itemCounts = new byte[Goods.goodsList.length];
        equipped = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
        stats[0] = 1;
        maxStats[0] = 1;
        stats[18] = 0;
        stats[17] = GameCanvas.instance.startSilver;
        stats[1] = GameCanvas.instance.startExp;
        magicLevels = new byte[MagicTable.names.length];
        activeMagic = -1;
        recalcAll();
        // Unlocks every magic entry whose kind equals the current level, here 1.
        unlockMagic(stats[0]);

        setState(0);
    }

    /**
     * Allocates stats and maxStats and builds a level-45 hero with start money, empty goods, no
     * equipment and the top level of each school unlocked.
     */
    public final void initStart() {
        this.stats = new int[statNames.length];
        this.maxStats = new int[statNames.length];
        this.stats[3] = 1900;
        this.stats[5] = 940;
        this.stats[2] = this.stats[3];
        this.stats[4] = this.stats[5];
        this.maxStats[3] = this.stats[3];
        this.maxStats[5] = this.stats[5];
        this.maxStats[2] = this.stats[2];
        this.maxStats[4] = this.stats[4];

        itemCounts = new byte[Goods.goodsList.length];
        equipped = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
        this.stats[0] = 45;
        this.maxStats[0] = 45;
        this.stats[18] = 0;
        this.stats[17] = GameCanvas.instance.startSilver;
        this.stats[1] = GameCanvas.instance.startExp;
        magicLevels = new byte[MagicTable.names.length];
        activeMagic = -1;
        // recalcAll recomputes stats 2 to 5 from the level and baseValues and then refills HP and
        // MP, so the 1900 and 940 set above hold only until this call.
        recalcAll();
        // The five schools' top entries are flagged directly, instead of through unlockMagic's
        // level-based unlocking.
        magicLevels[MagicTable.indexOf("火球术5级")] = 1;
        magicLevels[MagicTable.indexOf("防护屏障3级")] = 1;
        magicLevels[MagicTable.indexOf("闪电术5级")] = 1;
        magicLevels[MagicTable.indexOf("地震波5级")] = 1;
        magicLevels[MagicTable.indexOf("恢复术2级")] = 1;

        setState(0);
    }

    /**
     * Sets the flag of every MagicTable entry whose kinds value equals type. Flags that are
     * already set stay set, and no flag is ever cleared here.
     */
    public final void unlockMagic(int type) {
        for (int i = 0; i < MagicTable.kinds.length; i++) {
            if (MagicTable.kinds[i] == type) {
                magicLevels[i] = 1;
            }
        }
    }

    /**
     * Fills the level-driven stats as base + step * level. Attack and weight limit grow from stat
     * 6 and defence from stat 9. Example: with baseValues[0] = 100, baseValues[1] = 20 and level
     * 5, max HP = 100 + 20 * 5 = 200.
     */
    private final void computeStats(int[] values) {
        values[3] = baseValues[0] + baseValues[1] * values[0];
        values[5] = baseValues[2] + baseValues[3] * values[0];
        values[6] = baseValues[4] + baseValues[5] * values[0];
        values[8] = baseValues[6] + baseValues[7] * values[0];
        values[9] = baseValues[8] + baseValues[9] * values[0];
        values[13] = baseValues[10] + baseValues[11] * values[0];
        values[15] = baseValues[12] + baseValues[13] * values[6];
        values[14] = baseValues[14] + baseValues[15] * values[6];
        values[10] = baseValues[16] + baseValues[17] * values[9];
    }

    /**
     * Rebuilds all stats from scratch. Base values come first, then every equipped item's pairs,
     * then a clamp that also refills HP, MP and stamina, then the flat item bonus. The clamp
     * recomputes attack and defence, which wipes the bonus applied inside each equipItem call, so
     * the final applyEquipBonus leaves exactly one copy of it.
     */
    public final void recalcAll() {
        computeStats(stats);
        computeStats(maxStats);
        int i = 0;
        while (i < equipped.length) {
            equipItem(equipped[i], true);
            i++;
        }
        clampStats(true, stats);
        clampStats(true, maxStats);
        applyEquipBonus();
    }

    /**
     * Copies the current level into maxStats and recomputes that array alone, for example after a
     * level change. current stats are left untouched.
     */
    public final void syncStats() {
        maxStats[0] = stats[0];
        computeStats(maxStats);
        clampStats(true, maxStats);
    }

    /**
     * Recomputes attack, weight limit and defence from strength and agility. With resetCurrent set
     * it first refills HP, MP and stamina to their maxima. It then caps each of those three at its
     * maximum. A value below its maximum is left alone when resetCurrent is false.
     */
    private final void clampStats(boolean resetCurrent, int[] values) {
        values[15] = baseValues[12] + baseValues[13] * values[6];
        values[14] = baseValues[14] + baseValues[15] * values[6];
        values[10] = baseValues[16] + baseValues[17] * values[9];
        if (resetCurrent) {
            values[2] = values[3];
            values[4] = values[5];
            values[7] = values[8];
        }
        if (values[2] > values[3]) {
            values[2] = values[3];
        }
        if (values[4] > values[5]) {
            values[4] = values[5];
        }
        if (values[7] > values[8]) {
            values[7] = values[8];
        }
    }

    /**
     * The carrying limit is a fixed 60 and does not depend on stat 14.
     */
    public static int maxWeight() {
        return 60;
    }

    /**
     * Adds up carried weight. Goods of type 0 or 1 count one unit per ten pieces, rounded up, and
     * all other goods count one unit per piece. Example: 25 potions of type 0 weigh (25 + 9) / 10
     * = 3.
     */
    public final int totalWeight() {
        int total = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] <= 0) {
                continue;
            }
            int itemType = Goods.goodsList[i].type;
            if (itemType == 0 || itemType == 1) {
                total += (itemCounts[i] + 9) / 10;
            } else {
                total += itemCounts[i];
            }
        }
        return total;
    }

    /**
     * Applies (add true) or removes an item's stat pairs. It returns false without changes for an
     * id outside the goods list, which includes -1 for an empty slot, or when the hero's level is
     * below the item's required level in stats[20].
     */
    public final boolean equipItem(int goodsId, boolean add) {
        if (goodsId >= 0 && goodsId < Goods.goodsList.length) {
            Goods item = Goods.goodsList[goodsId];
            if (stats[0] < item.stats[20]) {
                return false;
            }
            int i = 0;
            while (i < statIndexes.length) {
                if (i > 8) {
                    short value = item.stats[12 + i];
                    if (add) {
                        stats[statIndexes[i]] += value;
                    } else {
                        stats[statIndexes[i]] -= value;
                    }
                } else {
                    // Pair i is stored at item.stats[2i] (value) and item.stats[2i + 1] (mode).
                    // Mode 0 adds or subtracts the value directly, and mode 1 treats it as a
                    // percentage. Any other mode is skipped.
                    short value = item.stats[i << 1];
                    short mode;
                    if ((mode = item.stats[(i << 1) + 1]) == 0) {
                        if (add) {
                            stats[statIndexes[i]] += value;
                        } else {
                            stats[statIndexes[i]] -= value;
                        }
                    } else if (mode == 1) {
                        if (add) {
                            int amount = 0;
                            if (statIndexes[i] == 2) {
                                amount = stats[3] * value / 100;
                            } else if (statIndexes[i] == 4) {
                                amount = stats[5] * value / 100;
                            } else {
                                amount = maxStats[statIndexes[i]] * value / 100;
                            }
                            stats[statIndexes[i]] += amount;
                        } else {
                            int amount = 0;
                            if (statIndexes[i] == 2) {
                                amount = stats[3] * value / 100;
                            } else if (statIndexes[i] == 4) {
                                amount = stats[5] * value / 100;
                            } else {
                                amount = maxStats[statIndexes[i]] * value / 100;
                            }
                            stats[statIndexes[i]] -= amount;
                        }
                    }
                }
                i++;
            }
            // Clamping without a refill recomputes the derived stats from the changed strength and
            // agility, and applyEquipBonus then adds the items' flat attack and defence on top.
            clampStats(false, stats);
            applyEquipBonus();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes each stat as a 4-byte int to the hero record, then goods and equipment to the things
     * record, the raw magic flags to the magic record, and finally the kill counts. maxStats is
     * not written.
     */
    public final void save() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int i = 0; i < stats.length; i++) {
            out.writeInt(stats[i]);
        }
        RecordStore2.readWrite(false, buffer.toByteArray(), "hero");
        saveThings();
        RecordStore2.readWrite(false, magicLevels, "magic");
        Monster.saveKillCounts();
    }

    /**
     * Restores a saved game. initNewGame runs first so that every array exists with the right
     * size, and then the saved values overwrite it. A missing hero or things record throws. A
     * missing magic record keeps the fresh flags from initNewGame.
     */
    public final void load() throws Exception {
        initNewGame();
        byte[] data;
        if ((data = RecordStore2.readWrite(true, null, "hero")) == null) {
            throw new Exception();
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        loadThings();
        byte[] magicData;
        if ((magicData = RecordStore2.readWrite(true, null, "magic")) != null) {
            magicLevels = magicData;
        }
        Monster.loadKillCounts();
    }

    /**
     * Writes itemCounts followed by the seven equipment bytes into the things record. Any
     * exception is printed and swallowed, so the caller is not told about a failed write.
     */
    public final void saveThings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            OutputStream out;
            (out = new DataOutputStream(buffer)).write(itemCounts);
            out.write(equipped);
            RecordStore2.readWrite(false, buffer.toByteArray(), "things");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back in the same order that saveThings used. The split between goods counts and
     * equipment depends on itemCounts already being sized to the current goods list.
     */
    public final void loadThings() throws Exception {
        byte[] data;
        if ((data = RecordStore2.readWrite(true, null, "things")) == null) {
            throw new Exception();
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in;
        (in = new DataInputStream(buffer)).read(itemCounts);
        in.read(equipped);
    }

    /**
     * Remembers the current tile, stores the destination and asks the shared path finder to plan a
     * route for this hero.
     */
    public final void moveTo(int x, int y) {
        savedX = getTileX();
        savedY = getTileY();
        targetX = x;
        targetY = y;
        GameCanvas.pathFinder.requestPath(this);
    }

    /**
     * Tests whether count more of an item would stay within the 60-unit limit. It adds the count,
     * measures the total and takes the count back on both paths, so the inventory is left
     * unchanged.
     */
    public final boolean canAddItem(int itemId, int count) {
        itemCounts[itemId] += count;
        if (totalWeight() > maxWeight()) {
            itemCounts[itemId] -= count;
            return false;
        } else {
            itemCounts[itemId] -= count;
            return true;
        }
    }

    /**
     * Adds experience and levels up as long as it covers the next threshold from computeLimit,
     * subtracting each threshold it uses. At level 45 or above it returns false and adds nothing.
     * Example: at level 3 with thresholds of 100 and 120, gaining 250 gives level 4 with 150 left,
     * then level 5 with 30. recalcAll then runs once.
     */
    public final boolean addExperience(int amount) {
        if (stats[0] >= 45) {
            return false;
        } else {
            stats[1] += amount;
            int needed = GameCanvas.instance.computeLimit(stats[0] + 1);
            boolean leveled = false;
            while (true) {
                if (stats[1] < needed) {
                    if (leveled) {
                        recalcAll();
                    }
                    return leveled;
                }
                stats[0]++;
                stats[1] -= needed;
                needed = GameCanvas.instance.computeLimit(stats[0] + 1);
                leveled = true;
            }
        }
    }

    /**
     * Adds the flat attack (stats[21]) and defence (stats[22]) of every occupied slot to stats[15]
     * and stats[10]. It only ever adds, so it has to follow a step that recomputes those two
     * stats, or the bonus would stack.
     */
    public final void applyEquipBonus() {
        int power = 0;
        int defense = 0;
        for (int i = 0; i < equipped.length; i++) {
            byte equipId;
            if ((equipId = equipped[i]) != -1) {
                power += Goods.goodsList[equipId].stats[21];
                defense += Goods.goodsList[equipId].stats[22];
            }
        }
        stats[15] += power;
        stats[10] += defense;
    }

    /**
     * Refills HP and MP to their caps and returns the hero to standing with actionReady set.
     * Stamina, the buffered attack and any active shield are left as they were.
     */
    public final void resetHp() {
        stats[2] = stats[3];
        stats[4] = stats[5];
        state = 0;
        actionReady = true;
    }
}
