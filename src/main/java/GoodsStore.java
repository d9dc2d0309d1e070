/*
 * Extends the hero with 60 item slots, held as two parallel arrays that every method keeps in
 * step. addItem and addItemWithValue raise itemCounts and fill the first free slot. useHolyWater
 * and useMagicStone drain slot values into stats, free emptied slots and then call sortSlots.
 * saveSlots and loadSlots store both arrays as a single record in the record store "goods".
 * takeDamage lowers stats[2], and checkExits moves the player between maps by tile position and
 * direction, both through the shared GameCanvas.instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 玩家角色：除基础属性外，还持有带剩余数值的道具槽位（道具ID与剩余数值）
public final class GoodsStore extends Hero
{
    /**
     * Each slot pairs an ID here with a remaining value at the same index in itemTimes; the value
     * 99 marks an empty slot, and there are 60 slots.
     */
    public byte[] itemIds = new byte[60];

    /**
     * Values start at the goods entry's stats[12] in addItem, or at the caller's value in
     * addItemWithValue, and the refill methods count them down. An empty slot holds 0 here.
     */
    public short[] itemTimes = new short[60];
    /**
     * Held only while saveSlots or loadSlots runs. Both reset it to null afterwards, so no store
     * stays open between calls.
     */
    private RecordStore store;

    // ================================================================
    //  受到伤害：超出stats[10]的部分扣除生命值（至少为1），再按状态效果减免
    // ================================================================

    public final void takeDamage(int damage) {
        //已倒下则不再受伤
        if (this.state == 7) {
            return;
        }
        // n is the damage left after stats[10] is taken off, but it is never below 1 before
        // effects apply. Damage 50 with stats[10] 20 gives 30, while damage 15 with stats[10] 20
        // gives 1.
        int n;
        if (damage > this.stats[10]) {
            n = damage - this.stats[10];
        }
        else {
            n = 1;
        }
        //状态效果减免伤害
        if (this.effectActive) {
            // With effectValue 70, n = 30 becomes 30*7/10 = 21, and with 80 it becomes 24. With 10
            // it drops by a flat 10. Integer division rounds down, and any other effectValue
            // leaves n unchanged.
            switch (this.effectValue) {
                case 10: {
                    n -= 10;
                    break;
                }
                case 70: {
                    n = n * 7 / 10;
                    break;
                }
                case 80: {
                    n = n * 8 / 10;
                    break;
                }
            }
            // Only the flat reduction can push n below zero, for example 1 - 10 = -9, so this
            // clamp keeps an active effect from healing. Without an effect, n stays at least 1.
            if (n < 0) {
                n = 0;
            }
        }
        // Instance state 23 cancels all damage, and it is checked after the effects so it
        // overrides them.
        if (GameCanvas.instance.state == 23) {
            n = 0;
        }
        // The shown value is the final amount, so a cancelled or fully reduced hit displays 0.
        GameCanvas.instance.setFloatingValue(n);
        this.stats[2] -= n;
        // Reaching 0 or less sets state 7, which the check at the top uses to ignore later hits.
        if (this.stats[2] <= 0) {
            this.state = 7;
        }
    }

    // ================================================================
    //  清空背包全部槽位
    // ================================================================

    public final void clearSlots() {
        // Every slot gets the empty marker 99 and a 0 value. itemCounts is not changed here.
        for (int i = 0; i < this.itemIds.length; ++i) {
            this.itemIds[i] = 99;
            this.itemTimes[i] = 0;
        }
    }

    // ================================================================
    //  按道具ID升序对背包槽位排序
    // ================================================================

    public final void sortSlots() {
        // Exchange sort over all 60 slots, about 1770 comparisons. ID and value are swapped
        // together, so each pair stays matched. Because empty slots hold 99, they end up after
        // every slot with a smaller ID: for example, IDs 99, 5, 99, 2 become 2, 5, 99, 99.
        for (int i = 0; i < this.itemIds.length - 1; i++) {
            for (int j = i + 1; j < this.itemIds.length; j++) {
                if (this.itemIds[i] > this.itemIds[j]) {
                    final byte itemIndex = this.itemIds[i];
                    final short itemTime = this.itemTimes[i];
                    this.itemIds[i] = this.itemIds[j];
                    this.itemTimes[i] = this.itemTimes[j];
                    this.itemIds[j] = itemIndex;
                    this.itemTimes[j] = itemTime;
                }
            }
        }
    }

    // ================================================================
    //  寻找背包空位
    // ================================================================

    private int findFreeSlot() {
        // Returns itemIds.length (60) when no slot is free; the adding methods then take no item.
        int emptySlot = this.itemIds.length;
        for (int i = 0; i < this.itemIds.length; i++) {
            // The first empty slot in index order is taken, so new items fill the lowest free
            // index.
            if (this.itemIds[i] == 99) {
                emptySlot = i;
                break;
            }
        }
        return emptySlot;
    }

    // ================================================================
    //  新增道具：将同类道具的持有数量加1，若道具带有数值则在空槽位记录该数值
    // ================================================================

    public final boolean addItem(int itemCode) {
        // The count goes up for every item. A slot is taken only when stats[12] of the goods entry
        // is positive, meaning the item carries a value; with no free slot such an item is refused.
        if (Goods.goodsList[itemCode].stats[12] > 0 && this.findFreeSlot() == this.itemIds.length) {
            return false;
        }
        ++this.itemCounts[itemCode];
        if (Goods.goodsList[itemCode].stats[12] > 0) {
            // This second search finds an index below 60, since the check above already returned
            // false when no slot was free.
            final int emptySlot = this.findFreeSlot();
            this.itemIds[emptySlot] = (byte) itemCode;
            // The slot starts with the item's full value from stats[12].
            this.itemTimes[emptySlot] = Goods.goodsList[itemCode].stats[12];
        }
        return true;
    }

    // ================================================================
    //  将持有数量加1，并向空槽位添加带指定剩余数值的道具
    // ================================================================

    public final void addItemWithValue(int itemCode, int remainingTime) {
        // Same capacity rule as addItem, but a refused item is dropped silently because nothing is
        // returned.
        if (Goods.goodsList[itemCode].stats[12] > 0 && this.findFreeSlot() == this.itemIds.length) {
            return;
        }
        ++this.itemCounts[itemCode];
        if (Goods.goodsList[itemCode].stats[12] > 0) {
            final int emptySlot = this.findFreeSlot();
            this.itemIds[emptySlot] = (byte) itemCode;
            // The caller's value is stored, narrowed to short, in place of the full stats[12]
            // value.
            this.itemTimes[emptySlot] = (short) remainingTime;
        }
    }

    // ================================================================
    //  清空指定槽位
    // ================================================================

    public final void removeSlot(final int slotIndex) {
        // Out-of-range indices are ignored. Only the slot is cleared; itemCounts is left to the
        // caller, as useHolyWater and useMagicStone do before calling this.
        if (slotIndex < 0 || slotIndex >= this.itemIds.length) {
            return;
        }
        this.itemIds[slotIndex] = 99;
        this.itemTimes[slotIndex] = 0;
    }

    // ================================================================
    //  检查角色是否到达当前地图的出口，满足条件时切换地图
    // ================================================================

    public final void checkExits() {
        // Tile coordinates are read once, and each map case tests its exits in order. The first
        // match either enters a map or blocks, and its break leaves the whole switch, so at most
        // one action runs per call.
        final int x = this.getTileX();
        final int y = this.getTileY();
        // Edge exits pair a side with a heading: row 0 with direction 0, the far row with 1,
        // column 0 with 2 and the far column with 3. So standing on an edge tile only moves the
        // player when facing out of the map.
        switch (GameCanvas.map.mapId) {
            case 1: {
                // While the state of task 修道院 is non-zero, entering the top-left 8x8 tiles shows a
                // dialog once: the state is cleared and 见修女 is set to 1, so it cannot fire again.
                // Because this check comes first, the exit to map 2 at x 4..6 on row 0, which lies
                // inside that corner, is not taken on the call that shows the dialog.
                if (x < 8 && y < 8 && TaskTable.states[
						TaskTable.indexOf("修道院")] != 0) {
                    TaskTable.states[TaskTable.indexOf("修道院")] = 0;
                    TaskTable.states[TaskTable.indexOf("见修女")] = 1;
                    GameCanvas.instance.showTextDialog("玩家：这里有两个天使雕像，前面可能会有个修道院。", true);
                    break;
                }
                if (x > 3 && x < 7 && y == 0 && this.direction == 0) {
                    // Every map entered from map 1 has a case with an exit back whose first
                    // argument is 1. For example, map 2 leads back from x 4..6 on row 25.
                    GameCanvas.instance.enterMap(2, 1, 17, 5, 25, 0);
                    break;
                }
                if (y > 5 && y < 9 && x == 0 && this.direction == 2) {
                    GameCanvas.instance.enterMap(3, 17, 0, 21, 7, 2);
                    break;
                }
                if (x > 9 && x < 13 && y == 38 && this.direction == 1) {
                    GameCanvas.instance.enterMap(5, 7, 0, 11, 2, 1);
                    break;
                }
                // This exit is a 2x2 block of tiles (x 6..7, y 24..25) rather than an edge. Like
                // the exits to maps 82 to 85, it needs direction 0.
                if (x > 5 && x < 8 && y > 23 && y < 26 && this.direction == 0) {
                    GameCanvas.instance.enterMap(81, 2, 6, 6, 14, 0);
                    break;
                }
                if (x > 14 && x < 17 && y == 13 && this.direction == 0) {
                    GameCanvas.instance.enterMap(82, 3, 6, 7, 14, 0);
                    break;
                }
                if (x > 4 && x < 8 && y == 14 && this.direction == 0) {
                    GameCanvas.instance.enterMap(83, 2, 6, 6, 14, 0);
                    break;
                }
                if (x > 25 && x < 29 && y == 31 && this.direction == 0) {
                    GameCanvas.instance.enterMap(84, 2, 6, 6, 14, 0);
                    break;
                }
                if (x > 28 && x < 31 && y == 17 && this.direction == 0) {
                    GameCanvas.instance.enterMap(85, 3, 6, 7, 14, 0);
                    break;
                }
                break;
            }
            case 2: {
                if (x > 3 && x < 7 && y == 25 && this.direction == 1) {
                    GameCanvas.instance.enterMap(1, 1, 0, 5, 2, 1);
                    break;
                }
                if (x > 17 && x < 20 && y == 0 && this.direction == 0) {
                    GameCanvas.instance.enterMap(4, 11, 30, 15, 38, 0);
                    break;
                }
                if (x > 8 && x < 12 && y == 8 && this.direction == 0) {
                    GameCanvas.instance.enterMap(87, 3, 6, 7, 14, 0);
                    break;
                }
                break;
            }
            case 3: {
                if (y > 5 && y < 9 && x == 21 && this.direction == 3) {
                    GameCanvas.instance.enterMap(1, 0, 0, 0, 7, 3);
                    break;
                }
                // Map 86 is reachable from here only while stats[18] is below 41.
                if (x > 4 && x < 7 && y == 11 && this.direction == 0 && this.stats[18] < 41) {
                    GameCanvas.instance.enterMap(86, 4, 6, 8, 14, 0);
                    break;
                }
                break;
            }
            case 4: {
                if (x > 13 && x < 17 && y == 38 && this.direction == 1) {
                    GameCanvas.instance.enterMap(2, 14, 0, 18, 2, 1);
                    break;
                }
                break;
            }
            case 5: {
                if (x > 9 && x < 13 && y == 0 && this.direction == 0) {
                    GameCanvas.instance.enterMap(1, 7, 30, 11, 38, 0);
                    break;
                }
                if (x > 12 && x < 16 && y == 38 && this.direction == 1) {
                    // Each blocked exit shows the warning and flips the direction to its opposite,
                    // here from 1 to 0. That way the outward-heading condition no longer holds on
                    // the next check.
                    if (GameCanvas.player.stats[18] < 10) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 0;
                        break;
                    }
                    GameCanvas.instance.enterMap(6, 10, 0, 14, 2, 1);
                    break;
                }
                if (y > 18 && y < 21 && x == 32 && this.direction == 3) {
                    // The stats[18] thresholds differ per exit: 10 and 53 on map 5; 27, 46 and 28
                    // toward maps 8, 9 and 11; 38 on map 10; 32 on map 11; and 42 on map 12.
                    if (GameCanvas.player.stats[18] < 53) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 2;
                        break;
                    }
                    GameCanvas.instance.enterMap(19, 0, 12, 0, 20, 3);
                    break;
                }
                break;
            }
            case 6: {
                if (x > 12 && x < 16 && y == 0 && this.direction == 0) {
                    GameCanvas.instance.enterMap(5, 10, 30, 14, 38, 0);
                    break;
                }
                if (x > 12 && x < 16 && y == 38 && this.direction == 1) {
                    GameCanvas.instance.enterMap(7, 10, 0, 14, 2, 1);
                    break;
                }
                break;
            }
            case 7: {
                if (x > 12 && x < 16 && y == 0 && this.direction == 0) {
                    GameCanvas.instance.enterMap(6, 10, 30, 14, 38, 0);
                    break;
                }
                if (y > 20 && y < 25 && x == 32 && this.direction == 3) {
                    if (GameCanvas.player.stats[18] < 27) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 2;
                        break;
                    }
                    GameCanvas.instance.enterMap(8, 0, 14, 0, 22, 3);
                    break;
                }
                if (x > 22 && x < 26 && y == 38 && this.direction == 1) {
                    if (GameCanvas.player.stats[18] < 46) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 0;
                        break;
                    }
                    GameCanvas.instance.enterMap(9, 20, 0, 24, 2, 1);
                    break;
                }
                if (y > 14 && y < 18 && x == 0 && this.direction == 2) {
                    if (GameCanvas.player.stats[18] < 28) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 3;
                        break;
                    }
                    GameCanvas.instance.enterMap(11, 28, 8, 32, 16, 2);
                    break;
                }
                break;
            }
            case 8: {
                if (y > 20 && y < 25 && x == 0 && this.direction == 2) {
                    GameCanvas.instance.enterMap(7, 28, 15, 32, 23, 2);
                    break;
                }
                break;
            }
            case 9: {
                if (x > 22 && x < 26 && y == 0 && this.direction == 0) {
                    GameCanvas.instance.enterMap(7, 20, 30, 24, 38, 0);
                    break;
                }
                break;
            }
            case 10: {
                if (x > 29 && x < 32 && y == 0 && this.direction == 0) {
                    if (GameCanvas.player.stats[18] < 38) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 1;
                        break;
                    }
                    GameCanvas.instance.enterMap(12, 26, 30, 30, 38, 0);
                    break;
                }
                if (y > 27 && y < 32 && x == 32 && this.direction == 3) {
                    GameCanvas.instance.enterMap(11, 0, 22, 0, 30, 3);
                    break;
                }
                break;
            }
            case 11: {
                if (y > 14 && y < 18 && x == 32 && this.direction == 3) {
                    GameCanvas.instance.enterMap(7, 0, 8, 0, 16, 3);
                    break;
                }
                if (y > 27 && y < 32 && x == 0 && this.direction == 2) {
                    if (GameCanvas.player.stats[18] < 32) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 3;
                        break;
                    }
                    GameCanvas.instance.enterMap(10, 28, 22, 32, 30, 2);
                    break;
                }
                break;
            }
            case 12: {
                if (x > 28 && x < 32 && y == 38 && this.direction == 1) {
                    GameCanvas.instance.enterMap(10, 26, 0, 30, 2, 1);
                    break;
                }
                // This exit is a single interior tile, x 15 and y 7, taken while facing direction
                // 0.
                if (x == 15 && y == 7 && this.direction == 0) {
                    GameCanvas.instance.enterMap(14, 12, 30, 16, 38, 0);
                    break;
                }
                if (x > 21 && x < 25 && y == 0 && this.direction == 0) {
                    if (GameCanvas.player.stats[18] < 42) {
                        GameCanvas.instance.showMessage("前面好像很危险", 1);
                        this.direction = 1;
                        break;
                    }
                    GameCanvas.instance.enterMap(13, 19, 30, 23, 38, 0);
                    break;
                }
                break;
            }
            case 13: {
                if (x > 21 && x < 25 && y == 38 && this.direction == 1) {
                    GameCanvas.instance.enterMap(12, 19, 0, 23, 2, 1);
                    break;
                }
                if (x > 10 && x < 13 && y == 11 && this.direction == 0) {
                    GameCanvas.instance.enterMap(15, 14, 24, 18, 32, 0);
                    break;
                }
                break;
            }
            case 14: {
                if (x > 14 && x < 18 && y == 38 && this.direction == 1) {
                    GameCanvas.instance.enterMap(12, 11, 0, 15, 7, 1);
                    break;
                }
                break;
            }
            case 15: {
                if (x > 16 && x < 20 && y == 32 && this.direction == 1) {
                    GameCanvas.instance.enterMap(13, 7, 3, 11, 11, 1);
                    break;
                }
                // Maps 15 and 16 link at their top corners: y below 3 on the far column here, and
                // column 0 there.
                if (y < 3 && x == 38 && this.direction == 3) {
                    GameCanvas.instance.enterMap(16, 0, 0, 0, 1, 3);
                    break;
                }
                break;
            }
            case 16: {
                if (y < 3 && x == 0 && this.direction == 2) {
                    GameCanvas.instance.enterMap(15, 34, 0, 38, 1, 2);
                    break;
                }
                if (y == 28 && x == 38 && this.direction == 3) {
                    GameCanvas.instance.enterMap(17, 0, 20, 0, 28, 3);
                    break;
                }
                break;
            }
            case 17: {
                if (y > 26 && y < 30 && x == 0 && this.direction == 2) {
                    GameCanvas.instance.enterMap(16, 34, 20, 38, 28, 2);
                    break;
                }
                if (x > 18 && x < 22 && y == 0 && this.direction == 0) {
                    // Maps 17 and 86 connect only while stats[18] is 44 or 45. Outside that range,
                    // the inner break leaves the player in place with no message.
                    if (this.stats[18] > 43 && this.stats[18] < 46) {
                        GameCanvas.instance.enterMap(86, 0, 4, 0, 12, 3);
                        break;
                    }
                    break;
                }
                break;
            }
            case 18: {
                if (x > 16 && x < 20 && y == 28 && this.direction == 1) {
                    GameCanvas.instance.enterMap(87, 3, 0, 7, 5, 1);
                    break;
                }
                // Unlike the edge exits, y <= 13 triggers anywhere from row 13 upward within x
                // 16..18.
                if (x > 15 && x < 19 && y <= 13 && this.direction == 0) {
                    GameCanvas.instance.enterMap(88, 3, 6, 7, 14, 0);
                    break;
                }
                break;
            }
            case 19: {
                if (y > 17 && y < 21 && x == 0 && this.direction == 2) {
                    GameCanvas.instance.enterMap(5, 28, 12, 32, 20, 2);
                    break;
                }
                if (y > 5 && y < 9 && x == 32 && this.direction == 3) {
                    GameCanvas.instance.enterMap(20, 0, 0, 0, 7, 3);
                    break;
                }
                break;
            }
            case 20: {
                if (y > 5 && y < 9 && x == 0 && this.direction == 2) {
                    GameCanvas.instance.enterMap(19, 28, 0, 32, 7, 2);
                    break;
                }
                break;
            }
            case 81: {
                if (x > 4 && x < 8 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(1, 3, 17, 7, 25, 1);
                    break;
                }
                break;
            }
            case 82: {
                if (x > 5 && x < 9 && y == 14 && this.direction == 1) {
                    // At stats[18] == 4, before startEventDone is set, leaving is blocked and a start
                    // event runs in its place. Turning the player around stops the check from
                    // firing again right away.
                    if (GameCanvas.player.stats[18] == 4 && GameCanvas.instance.startEventDone == 0) {
                        this.direction = 0;
                        GameCanvas.instance.checkStartEvent();
                        break;
                    }
                    GameCanvas.instance.enterMap(1, 12, 5, 16, 13, 1);
                    break;
                }
                break;
            }
            case 83: {
                if (x > 4 && x < 8 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(1, 2, 6, 6, 14, 1);
                    break;
                }
                break;
            }
            case 84: {
                if (x > 4 && x < 8 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(1, 23, 23, 27, 31, 1);
                    break;
                }
                break;
            }
            case 85: {
                if (x > 5 && x < 10 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(1, 25, 9, 29, 17, 1);
                    break;
                }
                break;
            }
            case 86: {
                if (x > 6 && x < 10 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(3, 2, 3, 6, 11, 1);
                    break;
                }
                if (y > 10 && y < 14 && x == 0 && this.direction == 2) {
                    if (this.stats[18] > 43 && this.stats[18] < 46) {
                        GameCanvas.instance.enterMap(17, 16, 0, 20, 2, 1);
                        break;
                    }
                    break;
                }
                break;
            }
            case 87: {
                if (x > 5 && x < 9 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(2, 6, 0, 10, 8, 1);
                    break;
                }
                if (x == 7 && y <= 5 && this.direction == 0) {
                    // The upward exit to map 18 opens only once stats[18] exceeds 23; before that,
                    // nothing happens.
                    if (this.stats[18] > 23) {
                        GameCanvas.instance.enterMap(18, 14, 20, 18, 28, 0);
                        break;
                    }
                    break;
                }
                break;
            }
            case 88: {
                if (x > 5 && x < 9 && y == 14 && this.direction == 1) {
                    GameCanvas.instance.enterMap(18, 13, 4, 17, 12, 1);
                    break;
                }
                break;
            }
        }
    }

    // ================================================================
    //  将背包数据打包为字节数组写入RMS持久化存储
    // ================================================================

    public final void saveSlots() {
        try {
            // Passing true creates the store on the first save. The record is 180 bytes: the 60 ID
            // bytes, then 60 shorts written big-endian at two bytes each.
            this.store = RecordStore.openRecordStore("goods", true);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.write(this.itemIds);
            for (int i = 0; i < this.itemTimes.length; ++i) {
                out.writeShort(this.itemTimes[i]);
            }
            final byte[] array = bytes.toByteArray();
            // A new store has no records, so the first save adds one, which RMS numbers 1. Later
            // saves overwrite record 1 in place, so there is only ever one record.
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(array, 0, array.length);
            }
            else {
                this.store.setRecord(1, array, 0, array.length);
            }
            // Errors anywhere above are printed and not rethrown, and the finally block still
            // closes the store.
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (this.store != null) {
                    // Close errors are ignored, and store is still cleared below even if closing
                    // failed.
                    this.store.closeRecordStore();
                }
            }
            catch (Exception ex) {
            }
        }
        this.store = null;
    }

    // ================================================================
    //  从RMS反序列化背包数据，恢复道具ID和剩余数值
    // ================================================================

    public final void loadSlots() {
        try {
            // Passing false means a missing store is not created: opening throws, the exception is
            // printed, and the slots keep their current contents.
            this.store = RecordStore.openRecordStore("goods", false);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
            // Reads back in the exact order saveSlots wrote: 60 ID bytes first, then 60 shorts.
            // Changing either method's layout breaks records that were already saved.
            in.read(this.itemIds);
            for (int i = 0; i < this.itemTimes.length; ++i) {
                this.itemTimes[i] = in.readShort();
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (this.store != null) {
                    this.store.closeRecordStore();
                }
            }
            catch (Exception ex) {
            }
        }
        this.store = null;
    }

    // ================================================================
    //  恢复生命力：消耗背包内圣水的剩余数值补足生命力
    // ================================================================

    public final void useHolyWater() {
        // Nothing happens when stats[2] is already at or above stats[3].
        if (this.stats[2] < this.stats[3]) {
            // holyNeed is the missing amount, and 圣水 slots are spent in slot order until it is
            // covered. Example: stats[2] at 40 of 100 needs 60. A slot of 50 is used up (60 >=
            // 50), giving 90 and leaving 10; then a slot of 30 drops to 20 and stats[2] reaches
            // 100.
            int holyNeed = this.stats[3] - this.stats[2];
            boolean itemRemoved = false;
            for (int i = 0; i < this.itemIds.length; i++) {
                if (this.itemIds[i] == Goods.indexOf("圣水")) {
                    // A slot equal to the need is used up entirely rather than left at 0, so its
                    // count drops and the slot is freed.
                    if (holyNeed >= this.itemTimes[i]) {
                        this.stats[2] += this.itemTimes[i];
                        holyNeed -= this.itemTimes[i];
                        --this.itemCounts[Goods.indexOf("圣水")];
                        this.removeSlot(i);
                        itemRemoved = true;
                    }
                    else {
                        this.itemTimes[i] -= holyNeed;
                        this.stats[2] += holyNeed;
                        holyNeed = 0;
                    }
                    // The timer is set to 5 whenever any 圣水 slot is touched in this call.
                    GameCanvas.instance.holyTimer = 5;
                }
                // The loop ends once the need is met, so later slots stay untouched.
                if (holyNeed <= 0) {
                    break;
                }
            }
            // Sorting only after a removal moves the freed 99 slots behind items with lower IDs.
            if (itemRemoved) {
                this.sortSlots();
            }
        }
    }

    // ================================================================
    //  恢复魔力：与生命力恢复逻辑相同，消耗魔法石
    // ================================================================

    public final void useMagicStone() {
        // Works like useHolyWater, with stats[4] as the current amount and stats[5] as the
        // maximum, spending 魔法石 slots and setting magicTimer. Example: stats[4] at 10 of 30 with
        // one slot of 50 leaves that slot at 30.
        if (this.stats[4] < this.stats[5]) {
            int magicNeed = this.stats[5] - this.stats[4];
            boolean itemRemoved = false;
            for (int i = 0; i < this.itemIds.length; i++) {
                if (this.itemIds[i] == Goods.indexOf("魔法石")) {
                    if (magicNeed >= this.itemTimes[i]) {
                        this.stats[4] += this.itemTimes[i];
                        magicNeed -= this.itemTimes[i];
                        --this.itemCounts[Goods.indexOf("魔法石")];
                        this.removeSlot(i);
                        itemRemoved = true;
                    }
                    else {
                        this.itemTimes[i] -= magicNeed;
                        this.stats[4] += magicNeed;
                        magicNeed = 0;
                    }
                    GameCanvas.instance.magicTimer = 5;
                }
                if (magicNeed <= 0) {
                    break;
                }
            }
            if (itemRemoved) {
                this.sortSlots();
            }
        }
    }

    // ================================================================
    //  扫描背包，标记是否持有圣水与魔法石
    // ================================================================

    public final void checkRefills() {
        // Both flags are reset first so they reflect only the present slots. A flag turns true if
        // any slot holds that goods ID, whatever its remaining value.
        GameCanvas.instance.holyActive = false;
        GameCanvas.instance.magicActive = false;
        for (int i = 0; i < this.itemIds.length; i++) {
            if (this.itemIds[i] == Goods.indexOf("圣水")) {
                GameCanvas.instance.holyActive = true;
            }
            else if (this.itemIds[i] == Goods.indexOf("魔法石")) {
                GameCanvas.instance.magicActive = true;
            }
        }
    }
}
