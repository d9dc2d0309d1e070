/*
 * JUnit tests that run the game's scripts through their real triggers: the village chief's dialog,
 * choice, gifts and task, the end of the prologue, the nun's start scene and her lesson,
 * respawning and activating training monsters, the end of the bee hunt, a chest's question, and
 * paged dialogs with a yes/no answer. Most tests walk the hero into an NPC or a trigger by holding
 * a direction key. Each test then waits for the game's state number to show the screen the script
 * should reach (4 dialog, 5 choice, 6 grid, 7 text page, 18 scrolling text, 3 play). Scripted
 * flags, kill counts and registers are set or read under the game lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    static GameCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.start();
    }

    /**
     * Finds an NPC on the current map by its type's display name, returning the first match or
     * null when none is present.
     */
    static Npc npc(String name) {
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            Object e = GameCanvas.entities.elementAt(i);
            if (e instanceof Npc && Npc.names[((Npc) e).typeId].equals(name)) {
                return (Npc) e;
            }
        }
        return null;
    }

    static int count(Class<?> type) {
        int n = 0;
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            n += type.isInstance(GameCanvas.entities.elementAt(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void talkingToTheChiefRunsHisDialogChoiceItemsAndTasksAndTheChoiceBranches() throws Exception {
        Game.newGame();
        Game.enter(82, 7, 7, 0);
        // Walks up from (7, 7) on map 82 into the chief, which opens his dialog with a portrait.
        Game.hold(Game.UP, 600);
        Game.waitFor("the chief's words", () -> game.state == 4);
        assertTrue(game.textLines[0].startsWith("村长："));
        assertNotNull(game.portrait);
        Game.press(Game.FIRE);
        Game.waitFor("the choice", () -> game.state == 5);
        Game.press(Game.FIRE); // 接受
        Game.waitFor("the gift", () -> game.state == 4);
        GoodsStore hero = GameCanvas.player;
        assertEquals(1, hero.itemCounts[Goods.indexOf("木剑")]);
        assertEquals(1, TaskTable.states[TaskTable.indexOf("猎杀毒蜂")]);
        // Accepting gives the wooden sword, activates the bee hunt and sets stats[18] to 4. The
        // gift's dialog then opens the item grid so the sword can be worn.
        assertEquals(4, hero.stats[18]);
        Game.press(Game.FIRE);
        Game.waitFor("the item grid to wear it", () -> game.state == 6 && game.gridMode == 2);
        Game.press(Game.SOFT_RIGHT);

        synchronized (game) {
            // Clearing the chief's flag makes him repeat the same dialog, so this time the choice
            // can be refused.
            Npc.flags[Npc.findIndex("村长")] = 0;
            GameCanvas.player.placeAt(7, 7, 0);
        }
        Thread.sleep(200);
        Game.hold(Game.UP, 600);
        Game.waitFor("the chief's words", () -> game.state == 4);
        Game.press(Game.FIRE);
        Game.waitFor("the choice", () -> game.state == 5);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // 拒绝
        Game.waitFor("the refusal", () -> game.state == 4);
        // Refusing leaves 1 in register 5 and shows his short reply, and the flag stays at 0.
        assertEquals(1, game.script.registers[5]);
        assertEquals("村长：那算了。", game.textLines[0]);
        assertEquals(0, Npc.flags[Npc.findIndex("村长")]);
    }

    @Test
    public void fiftyTrainingKillsWithTheVoiceAtTwoEndThePrologueAtLevel1() throws Exception {
        Game.newGame();
        synchronized (game) {
            // Fifty training kills with the voice's flag at 2 trigger its closing words without
            // any key. After the scrolling text, play starts on map 1 at level 1 with 6000 silver
            // and a cleared kill count.
            Monster.killCounts[0] = 50;
            Npc.flags[Npc.findIndex("天上的声音")] = 2;
        }
        Game.waitFor("the voice", () -> game.state == 4 && game.textLines[0].startsWith("天上的声音"));
        Game.press(Game.FIRE);
        Game.waitFor("the scrolling text", () -> game.state == 18);
        Game.waitFor("the real game", () -> game.state == 3 && GameCanvas.map.mapId == 1);
        assertEquals(1, GameCanvas.player.stats[0]);
        assertEquals(6000, GameCanvas.player.stats[17]);
        assertEquals(0, Monster.killCounts[0]);
    }

    @Test
    public void theStartEventPlaysItsSceneOnceAndTheNunsScreensHandControlBack() throws Exception {
        Game.newGame();
        Game.enter(82, 7, 13, 1);
        synchronized (game) {
            // With stats[18] at 4, walking down from (7, 13) on map 82 triggers the start event.
            GameCanvas.player.stats[18] = 4;
        }
        Game.hold(Game.DOWN, 300);
        Game.waitFor("the timed text", () -> game.state == 8);
        Game.waitFor("the nun's words", () -> game.state == 4);
        Npc nun = npc("修女");
        assertEquals(9, nun.getTileY());
        // The nun stands at row 9 in state 1 while she speaks. After FIRE, the script walks the
        // hero to row 11, plays the sprite show (state 9) and sets register 10 when it ends.
        assertEquals(1, nun.state);
        Game.press(Game.FIRE);
        Game.waitFor("the scripted walk", () -> GameCanvas.player.getTileY() == 11);
        Game.waitFor("the sprite show", () -> game.state == 9);
        Game.waitFor("the scene's end", () -> game.state == 3 && game.script.registers[10] == 1);
        assertEquals(null, npc("修女"));
        assertEquals(13, GameCanvas.player.getTileY());
        // With the event marked done, the next walk down leads out to map 1 without replaying the
        // scene.
        assertEquals(1, game.startEventDone);
        Game.hold(Game.DOWN, 300);
        Game.waitFor("map 1, with no second scene", () -> GameCanvas.map.mapId == 1 && game.state == 3);

        Game.enter(83, 6, 7, 0);
        Game.hold(Game.UP, 600);
        Game.waitFor("the nun's words", () -> game.state == 4);
        // After the scene, the nun on map 83 uses the nun2 image. Her text page and scrolling text
        // end with the poison-immunity lesson learned at level 1.
        assertEquals("nun2", Npc.imageNames[Npc.findIndex("修女")]);
        Game.press(Game.FIRE);
        Game.waitFor("the text page", () -> game.state == 7);
        Game.press(Game.FIRE);
        Game.waitFor("the scrolling text", () -> game.state == 18);
        Game.waitFor("the lesson", () -> "学会了免疫毒素".equals(game.message));
        assertEquals(3, game.state);
        assertEquals(1, GameCanvas.player.magicLevels[MagicTable.indexOf("免疫毒素1级")]);
    }

    @Test
    public void theQuestScriptRespawnsAndActivatesTrainingMonstersAndCompletesTheBeeHunt() throws Exception {
        Game.newGame();
        // Counts the monsters before one is killed, so the respawn can be checked against the same
        // number.
        int monsters = count(Monster.class);
        synchronized (game) {
            ((Monster) GameCanvas.entities.elementAt(GameCanvas.entities.size() - 1)).die();
            // Twenty script steps give the quest script time to respawn the killed monster and set
            // the existing ones to state 1.
            for (int i = 0; i < 20; i++) {
                game.script.step();
            }
            assertEquals(monsters, count(Monster.class));
            for (int i = 0; i < GameCanvas.entities.size() - 1; i++) { // the last is the new one
                if (GameCanvas.entities.elementAt(i) instanceof Monster) {
                    assertEquals(1, ((Monster) GameCanvas.entities.elementAt(i)).state);
                }
            }
        }

        Game.enter(5, 3, 30, 1);
        Monster bee;
        synchronized (game) {
            Npc.flags[Npc.findIndex("村长")] = 1;
            // Four earlier bee kills plus the one below are meant to end the hunt. The script then
            // clears the hunt task, sets the cleared task, sets the chief's flag to 2 and gives a
            // bee sting.
            Monster.killCounts[1] = 4;
            TaskTable.activate("猎杀毒蜂");
            game.spawnMonster("毒蜂", 3, 33);
            bee = (Monster) GameCanvas.entities.lastElement();
            bee.takeDamage(30000);
        }
        Game.waitFor("the hunt's end", () -> TaskTable.states[TaskTable.indexOf("毒蜂已除")] == 1);
        assertEquals(0, TaskTable.states[TaskTable.indexOf("猎杀毒蜂")]);
        assertEquals(2, Npc.flags[Npc.findIndex("村长")]);
        assertEquals(1, GameCanvas.player.itemCounts[Goods.indexOf("毒蜂之刺")]);
    }

    @Test
    public void aChestOpensOnlyForAYesWithA100Silver() throws Exception {
        Game.newGame();
        Game.enter(5, 9, 9, 0);
        Chest chest = null;
        for (int i = 0; i < GameCanvas.entities.size(); i++) {
            if (GameCanvas.entities.elementAt(i) instanceof Chest) {
                chest = (Chest) GameCanvas.entities.elementAt(i);
            }
        }
        // Three rounds at the chest: the silver and the answer key change each time. Only the last
        // round, with 6000 silver, costs 100, which leaves 5900, and the chest ends opened.
        int[] silver = { 6000, 50, 6000 };
        int[] answer = { Game.SOFT_RIGHT, Game.FIRE, Game.SOFT_LEFT };
        for (int i = 0; i < 3; i++) {
            Game.place(9, 9, 0);
            Thread.sleep(200);
            synchronized (game) {
                GameCanvas.player.stats[17] = silver[i];
            }
            Game.hold(Game.UP, 800);
            Game.waitFor("the chest's question", () -> game.state == 4);
            Game.press(answer[i]);
            assertEquals(3, game.state);
        }
        assertEquals(1, chest.state);
        assertEquals(5900, GameCanvas.player.stats[17]);
        assertTrue(game.message.startsWith("获得"));
    }

    @Test
    public void aDialogPagesOnAnyKeyAndItsConfirmWaitsForYesOrNo() throws Exception {
        Game.newGame();
        // Seven lines fill three pages of three lines each, since (7 + 2) / 3 is 3.
        String text = "一二三四五六七八九十\n一二三四五六七八九十\n一二三四五六七八九十\n一二三四五六七八九十\n"
                + "一二三四五六七八九十\n一二三四五六七八九十\n一二三四五六七八九十"; // 7 lines, whatever the font
        for (int yes = 0; yes < 2; yes++) {
            synchronized (game) {
                game.confirmUpgrade = true;
                game.showTextDialog(text, true);
            }
            assertTrue(game.textLines.length > 3);
            // Key 49 ('1') turns the page, which shows that any key pages, not only FIRE.
            Game.press(49);
            assertEquals(1, game.cursor);
            // With three pages, this loop presses twice more. The first press reaches the last
            // page, and the second is ignored there, since that page waits for an answer.
            for (int page = 1; page < (game.textLines.length + 2) / 3; page++) {
                Game.press(49);
            }
            assertEquals(4, game.state); // the last page takes only an answer
            // The answer clears confirmUpgrade. Yes opens the upgrade grid (state 6, grid mode 3),
            // and no returns to training play (state 23).
            Game.press(yes == 1 ? Game.SOFT_LEFT : Game.SOFT_RIGHT);
            assertFalse(game.confirmUpgrade);
            assertEquals(yes == 1 ? 6 : 23, game.state);
        }
        assertEquals(3, game.gridMode);
    }
}
