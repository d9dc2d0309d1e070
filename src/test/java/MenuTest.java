/*
 * JUnit tests that drive the running MIDlet through its keys to check the game menu, the
 * merchant's shop, the item grid, magic upgrades paid in shards, saving and continuing, and the
 * sound setting. Each test starts a fresh game through Game.newGame, moves to a map, and then
 * steers screens with helpers that press keys until the screen state it waits for appears. Direct
 * changes to the hero or the tables happen inside synchronized (game), so they never land halfway
 * through a frame. The tests share one emulator and one game, so each one rebuilds the state it
 * needs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.start();
    }

    // Picks a game-menu entry: 0 状态, 1 物品, 2 技能, 3 任务, 4 保存, 5 声音, 6 返回标题.
    static void menu(int entry) throws InterruptedException {
        // State 1 is the game menu. The left soft key opens it only when it is not already
        // showing, so menu can be called from play or straight after another entry.
        if (game.state != 1) {
            Game.press(Game.SOFT_LEFT);
            Game.waitFor("the game menu", () -> game.state == 1);
        }
        // Counts the DOWN presses needed from the current cursor, wrapping over the seven entries.
        // For example, with the cursor on 5 and entry 1 wanted, (1 - 5 + 7) % 7 gives 3 presses: 5
        // to 6, 6 to 0, 0 to 1.
        for (int i = (entry - game.cursor + 7) % 7; i > 0; i--) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /**
     * The wrapped lines are joined with no separator, so a contains check still finds a phrase
     * that wrapping split across two lines.
     */
    static String page() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < game.textLines.length; i++) {
            sb.append(game.textLines[i]);
        }
        return sb.toString();
    }

    static void talkToTheMerchant(int option) throws InterruptedException {
        Game.place(10, 13, 0);
        // Gives the game loop time to take the new position before the walk starts.
        Thread.sleep(200);
        // Holding UP for a second walks the hero from (10, 13) into the merchant. The helper then
        // follows the dialog (state 4), the choice (state 5) and the goods grid (state 6),
        // pressing DOWN option times, so 0 opens the buying grid and 1 the selling grid.
        Game.hold(Game.UP, 1000);
        Game.waitFor("the merchant", () -> game.state == 4);
        Game.press(Game.FIRE);
        Game.waitFor("the choice", () -> game.state == 5);
        for (int i = 0; i < option; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitFor("the grid", () -> game.state == 6);
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuWhoseEntriesShowStatsItemsSkillsAndTasks() throws Exception {
        Game.newGame();
        Game.enter(1, 10, 30, 1);
        // Entry 0 shows the stats as a text page (state 7) that the next FIRE closes.
        menu(0);
        assertEquals(7, game.state);
        assertTrue(page().contains("等级：1"));
        assertTrue(page().contains("负重：0/60"));
        Game.press(Game.FIRE);
        menu(1);
        assertEquals(2, game.gridMode);
        // The right soft key leaves each grid, so the next menu call has to reopen the menu.
        Game.press(Game.SOFT_RIGHT);
        menu(2);
        assertEquals(3, game.gridMode);
        assertEquals(5, game.gridIds.length);
        Game.press(Game.SOFT_RIGHT);
        menu(3);
        assertEquals("没有任务", page());
        Game.press(Game.FIRE);
        synchronized (game) {
            // Activating the bee hunt and setting the bee kill count to 3 makes the task page show
            // the count.
            TaskTable.activate("猎杀毒蜂");
            Monster.killCounts[1] = 3;
        }
        menu(3);
        assertTrue(page().contains("已消灭3只"));
        Game.press(Game.FIRE);
        // FIRE closes the task page and the right soft key closes the menu, which returns to play
        // (state 3).
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, game.state);
    }

    @Test
    public void theShopSellsForSilverAndWeightAndBuysBackAtTheSellPrice() throws Exception {
        Game.newGame();
        Game.enter(1, 10, 13, 0);
        GoodsStore hero = GameCanvas.player;
        int pill = Goods.indexOf("清馨丸");
        talkToTheMerchant(0);
        assertEquals(pill, game.gridIds[0]);
        Game.press(Game.FIRE);
        // 5950 is the silver left after buying one pill from the amount the game starts with.
        assertEquals(5950, hero.stats[17]);
        assertEquals(1, hero.itemCounts[pill]);

        synchronized (game) {
            // With 10 silver the purchase is refused with a message, and nothing is bought.
            hero.stats[17] = 10;
        }
        Game.press(Game.FIRE);
        assertEquals("银币不足", game.message);
        synchronized (game) {
            hero.stats[17] = 6000;
            // Sixty iron swords in the bag are meant to push the weight past capacity, so the next
            // purchase is refused and the pill count stays at 1.
            hero.itemCounts[Goods.indexOf("铁剑")] = 60;
        }
        Game.press(Game.FIRE);
        assertEquals("负重不足", game.message);
        assertEquals(1, hero.itemCounts[pill]);
        synchronized (game) {
            hero.itemCounts[Goods.indexOf("铁剑")] = 0;
        }

        // All 60 value slots taken: the shop refuses one more holy water and keeps the silver.
        int holy = Goods.indexOf("圣水");
        synchronized (game) {
            for (int i = 0; i < 60; i++) {
                hero.addItem(holy);
            }
        }
        // RIGHT moves the cursor to the second goods in the shop grid, which the next assert
        // checks is holy water.
        Game.press(Game.RIGHT);
        assertEquals(holy, game.gridIds[game.cursor]);
        Game.press(Game.FIRE);
        assertEquals(60, hero.itemCounts[holy]);
        assertEquals(6000, hero.stats[17]);
        // Clears the sixty slots and the holy-water count, so the selling grid holds only the
        // pill.
        synchronized (game) {
            for (int i = 0; i < 60; i++) {
                hero.removeSlot(i);
            }
            hero.itemCounts[holy] = 0;
        }
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("play", () -> game.state == 3);

        talkToTheMerchant(1);
        assertArrayEquals(new int[] { pill }, game.gridIds);
        Game.press(Game.FIRE);
        // Selling pays the pill's value from stats[19] of its goods entry and removes it; selling
        // the last one empties the selling grid.
        assertEquals(6000 + Goods.goodsList[pill].stats[19], hero.stats[17]);
        assertEquals(0, hero.itemCounts[pill]);
        assertEquals(0, game.gridIds.length);
    }

    @Test
    public void itemsAreWornTakenOffUsedUpOrRefusedAboveTheHerosLevel() throws Exception {
        Game.newGame();
        Game.enter(4, 10, 30, 1);
        GoodsStore hero = GameCanvas.player;
        // The attack before any equipment, used to check that wearing adds the bonus and taking
        // off removes it again.
        int attack = hero.stats[15];
        synchronized (game) {
            hero.addItem(Goods.indexOf("清馨丸"));
            hero.addItem(Goods.indexOf("木剑"));
            hero.addItem(Goods.indexOf("铁剑"));
            // Lowers stats[2] so that the pill visibly raises it back to stats[3].
            hero.stats[2] = 10;
        }
        // Key code 35 is '#', which opens the item grid straight from play.
        Game.press(35); // #
        Game.waitFor("the item grid", () -> game.state == 6);
        // The grid lists the items in the order they were added (pill, wooden sword, iron sword),
        // so RIGHT selects the wooden sword. The first FIRE wears it and the second takes it off.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(attack + 10, hero.stats[15]);
        assertEquals(Goods.indexOf("木剑"), hero.equipped[0]);
        Game.press(Game.FIRE);
        assertEquals(attack, hero.stats[15]);
        assertEquals(-1, hero.equipped[0]);

        // LEFT goes back to the pill. Using it empties its count and removes it from the grid,
        // which leaves two entries.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(hero.stats[3], hero.stats[2]);
        assertEquals(0, hero.itemCounts[Goods.indexOf("清馨丸")]);
        assertEquals(2, game.gridIds.length);

        // After the pill is gone, the cursor sits on the wooden sword, so RIGHT reaches the iron
        // sword, which the hero's level does not allow.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("等级不够", game.message);
        assertEquals(-1, hero.equipped[0]);
    }

    @Test
    public void fortyShardsPromptAfterAKillAndBuyOneMagicLevel() throws Exception {
        Game.newGame();
        Game.enter(4, 10, 30, 1);
        GoodsStore hero = GameCanvas.player;
        int shard = Goods.indexOf("魔力碎片");
        synchronized (game) {
            // Starts one shard short of 40 and kills wolves until one drops a shard, with at most
            // 200 tries.
            hero.itemCounts[shard] = 39;
            for (int i = 0; i < 200 && hero.itemCounts[shard] < 40; i++) {
                game.spawnMonster("野狼", 10, 34);
                ((Monster) GameCanvas.entities.lastElement()).takeDamage(30000);
            }
        }
        // Reaching 40 shards after a kill brings up a yes/no prompt (state 4) that leads to the
        // upgrade grid.
        assertEquals(4, game.state);
        Game.press(Game.FIRE); // 是
        Game.waitFor("the upgrade grid", () -> game.state == 6 && game.gridMode == 3);
        Game.press(Game.FIRE); // 火球术1级
        // Buying fireball level 1 moves the learned mark to the level-2 entry and costs all 40
        // shards, so a second FIRE is refused.
        assertEquals(1, hero.magicLevels[MagicTable.indexOf("火球术2级")]);
        assertEquals(0, hero.magicLevels[MagicTable.indexOf("火球术1级")]);
        assertEquals(0, hero.itemCounts[shard]);
        Game.press(Game.FIRE);
        assertEquals("魔力碎片不足", game.message);

        synchronized (game) {
            hero.itemCounts[shard] = 40;
            hero.magicLevels[MagicTable.indexOf("火球术2级")] = 0;
            hero.magicLevels[MagicTable.indexOf("火球术5级")] = 1;
            // Rebuilds the upgrade grid after the levels were changed directly. With level 5
            // already learned, FIRE changes nothing and keeps the shards.
            game.setupUpgradeGrid(4);
        }
        Game.press(Game.FIRE);
        assertEquals(1, hero.magicLevels[MagicTable.indexOf("火球术5级")]);
        assertEquals(40, hero.itemCounts[shard]);
    }

    @Test
    public void saveThenContinueRestoresTheWholeGame() throws Exception {
        Game.newGame();
        Game.enter(5, 3, 30, 1);
        GoodsStore hero = GameCanvas.player;
        int holy = Goods.indexOf("圣水");
        synchronized (game) {
            hero.stats[0] = 7;
            hero.stats[17] = 1234;
            hero.addItem(Goods.indexOf("清馨丸"));
            hero.addItem(Goods.indexOf("木剑"));
            hero.equipped[0] = (byte) Goods.indexOf("木剑");
            // The sword is marked as worn and its bonus applied, so the attack read after this
            // includes it.
            hero.equipItem(Goods.indexOf("木剑"), true);
            hero.addItem(holy);
            hero.itemTimes[0] = 4321;
            hero.magicLevels[MagicTable.indexOf("火球术2级")] = 1;
            TaskTable.activate("猎杀毒蜂");
            Npc.flags[Npc.findIndex("村长")] = 1;
            Monster.killCounts[1] = 3;
            game.startEventDone = 1;
        }
        // After continuing, the saved attack must match this value, so the sword's bonus is
        // counted only once.
        int attack = hero.stats[15];
        menu(4);
        assertEquals("保存成功", game.message);
        menu(6);
        assertEquals(0, game.state);

        // Starting a new game overwrites all of this state in memory. The asserts below can then
        // pass only if Continue (the second title entry) reads it back from the saved record.
        Game.newGame();
        synchronized (game) {
            game.showMainMenu(true);
        }
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the saved map", () -> game.state == 3 && GameCanvas.map.mapId == 5);
        GoodsStore back = GameCanvas.player;
        assertEquals(3, back.getTileX());
        assertEquals(30, back.getTileY());
        assertEquals(7, back.stats[0]);
        assertEquals(1234, back.stats[17]);
        assertEquals(attack, back.stats[15]);
        assertEquals(1, back.itemCounts[Goods.indexOf("清馨丸")]);
        assertEquals(Goods.indexOf("木剑"), back.equipped[0]);
        assertEquals(holy, back.itemIds[0]);
        assertEquals(4321, back.itemTimes[0]);
        assertEquals(1, back.magicLevels[MagicTable.indexOf("火球术2级")]);
        assertEquals(1, TaskTable.states[TaskTable.indexOf("猎杀毒蜂")]);
        assertEquals(1, Npc.flags[Npc.findIndex("村长")]);
        assertEquals(3, Monster.killCounts[1]);
        assertEquals(1, game.startEventDone);
    }

    // MicroEmulator's MIDI volume control keeps no level, so the player's state tells.
    static int musicState() throws Exception {
        // Reads the private player by reflection, because MusicPlayer exposes no state.
        java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return ((javax.microedition.media.Player) f.get(game.music)).getState();
    }

    @Test
    public void theSoundEntryCyclesTheLevelAndZeroSilencesTheMusic() throws Exception {
        Game.newGame();
        Game.enter(1, 10, 30, 1);
        assertEquals(javax.microedition.media.Player.STARTED, musicState());
        // Set directly, so opening the sound entry raises the level to 3. Each further FIRE steps
        // it, wrapping from 3 to 0.
        GameCanvas.soundLevel = 2;
        menu(5);
        assertEquals(3, GameCanvas.soundLevel);
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.soundLevel);
        // Level 0 leaves the player prefetched rather than started. Going back to level 1 starts
        // it again.
        assertEquals(javax.microedition.media.Player.PREFETCHED, musicState());
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.soundLevel);
        assertEquals(javax.microedition.media.Player.STARTED, musicState());
        Game.press(Game.SOFT_RIGHT);
    }
}
