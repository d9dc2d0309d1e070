/*
 * Exercises the running game world through the Game helpers. Each test starts a new game, enters a
 * map at a tile, drives keys or changes state directly, then checks or waits for the result. One
 * canvas is booted for the whole class, so every test begins with newGame. Direct state changes
 * hold the canvas's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest {
    static GameCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.start();
    }

    /**
     * Spawns and reads entities.lastElement() under one lock, so the returned monster is the one
     * just added.
     */
    static Monster spawn(String name, int x, int y) {
        synchronized (game) {
            game.spawnMonster(name, x, y);
            return (Monster) GameCanvas.entities.lastElement();
        }
    }

    /**
     * Scans effects, casting each element to Spell, and returns true on the first matching kind;
     * an empty list gives false.
     */
    static boolean hasSpell(int kind) {
        for (int i = 0; i < GameCanvas.effects.size(); i++) {
            if (((Spell) GameCanvas.effects.elementAt(i)).kind == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameTrainsTheLevel45HeroWithoutDamageAndFirstMapLoadMakesTheLevel1Hero() throws Exception {
        Game.newGame();
        GoodsStore hero = GameCanvas.player;
        assertEquals(45, hero.stats[0]);
        int hp = hero.stats[2];
        synchronized (game) {
            hero.takeDamage(500);
        }
        assertEquals(hp, hero.stats[2]);

        // Reads GameCanvas.player again rather than hero, because after map 1 loads the player is
        // expected to have stats[0] of 1 and stats[17] of 6000.
        Game.enter(1, 5, 2, 1);
        assertEquals(1, GameCanvas.player.stats[0]);
        assertEquals(6000, GameCanvas.player.stats[17]);
    }

    @Test
    public void arrowsWalkUntilAWallOrTheMapEdgeAndTheCameraFollows() throws Exception {
        Game.newGame();
        Game.enter(1, 4, 8, 0);
        // Holding UP from row 8 must stop on row 5, just below the wall, and never pass it.
        Game.hold(Game.UP, 1500);
        assertEquals(5, GameCanvas.player.getTileY()); // the wall bar on row 4

        Game.place(0, 20, 2);
        Game.hold(Game.LEFT, 500);
        assertEquals(0, GameCanvas.player.getTileX());

        int camera = GameCanvas.map.cameraX;
        Game.hold(54, 2500); // 6 walks right
        assertTrue(GameCanvas.player.getTileX() > 6);
        assertTrue(GameCanvas.map.cameraX > camera);
    }

    @Test
    public void exitsLoadTheirMapWithMusicAndGatesTurnTheHeroBack() throws Exception {
        Game.newGame();
        Game.enter(2, 5, 24, 1);
        Game.hold(Game.DOWN, 250);
        // The exit loads the map later, so the test waits for both map 1 and state 3 before
        // checking the arrival tile (5, 2).
        Game.waitFor("map 1 through the exit", () -> GameCanvas.map.mapId == 1 && game.state == 3);
        assertEquals(5, GameCanvas.player.getTileX());
        assertEquals(2, GameCanvas.player.getTileY());
        assertNotNull(game.music);

        Game.enter(5, 14, 37, 1);
        Game.hold(Game.DOWN, 600);
        assertEquals("前面好像很危险", game.message);
        assertEquals(0, GameCanvas.player.direction);
        assertEquals(5, GameCanvas.map.mapId);

        // Enters each listed map in turn and checks that it is at least 15 columns by 20 rows and
        // that its music has a volume.
        int[] maps = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 81, 82, 83, 84, 85, 86, 87, 88 };
        for (int i = 0; i < maps.length; i++) {
            Game.enter(maps[i], 7, 14, 1);
            assertTrue(GameCanvas.map.colCount >= 15 && GameCanvas.map.rowCount >= 20);
            assertNotNull(game.music.volume);
        }
    }

    @Test
    public void fireSwingsAtAMonsterAndTheKillGivesExperienceAndALevel() throws Exception {
        Game.newGame();
        Game.enter(4, 10, 30, 1);
        Monster wolf = spawn("野狼", 10, 31);
        synchronized (game) {
            wolf.hp = 1;
            // Sets stats[1] one below computeLimit(2), so the one-hp wolf's reward crosses it and
            // stats[0] becomes 2.
            GameCanvas.player.stats[1] = game.computeLimit(2) - 1;
        }
        Game.press(Game.FIRE);
        Game.waitFor("the wolf to die", () -> !GameCanvas.entities.contains(wolf));
        assertEquals(2, GameCanvas.player.stats[0]);
        assertEquals(1, Monster.killCounts[0]);

        // The last monster type pays coins too.
        int silver = GameCanvas.player.stats[17];
        synchronized (game) {
            // Spawns and kills up to 200 of the last type with 30000 damage, stopping at the first
            // change in stats[17]; the assertion needs at least one kill to have paid.
            for (int i = 0; i < 200 && GameCanvas.player.stats[17] == silver; i++) {
                game.spawnMonster("龙", 10, 34);
                ((Monster) GameCanvas.entities.lastElement()).takeDamage(30000);
            }
        }
        assertTrue(GameCanvas.player.stats[17] > silver);
    }

    @Test
    public void monstersChaseAlongAPathAndAttackInTheirOwnWays() throws Exception {
        Game.newGame();
        Game.enter(1, 14, 25, 1);
        Monster wolf = spawn("野狼", 10, 25);
        int hp = GameCanvas.player.stats[2];
        // The wolf must first hold a route in state 1 before the hero's stats[2] is expected to
        // drop.
        Game.waitFor("a path", () -> wolf.route != null && wolf.state == 1);
        Game.waitFor("the bite", () -> GameCanvas.player.stats[2] < hp);
        synchronized (game) {
            wolf.die();
        }

        String[] ranged = { "弓箭手", "巫师", "法师", "魔王" };
        int[] kinds = { 3, 4, 1, 2 };
        for (int i = 0; i < ranged.length; i++) {
            synchronized (game) {
                GameCanvas.player.resetHp();
                GameCanvas.player.stats[3] = GameCanvas.player.stats[2] = 30000;
            }
            Monster m = spawn(ranged[i], 14, 23);
            int kind = kinds[i];
            // Each ranged type must produce the spell kind at the same index in kinds.
            Game.waitFor(ranged[i] + "'s attack", () -> hasSpell(kind));
            synchronized (game) {
                m.die();
                GameCanvas.effects.removeAllElements();
            }
        }
    }

    @Test
    public void magicKeysCastForManaAndRefuseWhenItIsGone() throws Exception {
        Game.newGame();
        Game.enter(4, 10, 30, 1);
        GoodsStore hero = GameCanvas.player;
        synchronized (game) {
            hero.stats[4] = hero.stats[5] = 1000;
        }
        int mp = hero.stats[4];
        Game.press(49); // 1 lightning
        // Key 49 must cost exactly the value listed in MagicTable for its first-level entry and
        // add a spell of kind 2.
        assertEquals(mp - MagicTable.attrValues[MagicTable.indexOf("闪电术1级")], hero.stats[4]);
        assertTrue(hasSpell(2));
        Game.waitFor("the cast to end", () -> hero.actionReady);

        Game.press(51); // 3 fire
        assertTrue(hasSpell(1));
        Game.waitFor("the cast to end", () -> hero.actionReady);

        Game.press(55); // 7 earthquake
        Game.waitFor("the shake", () -> game.shaking);
        Game.waitFor("the cast to end", () -> hero.actionReady);

        Game.press(57); // 9 shield
        assertTrue(hero.effectActive);
        Game.waitFor("the cast to end", () -> hero.actionReady);

        synchronized (game) {
            hero.stats[2] = 1;
            hero.stats[4] = 100;
        }
        Game.press(42); // * recover
        // Recover adds a fifth of stats[3], rounded down. For example, with stats[3] of 503 and
        // stats[2] of 1, the result is 1 + 100 = 101.
        assertEquals(1 + hero.stats[3] / 5, hero.stats[2]);
        Game.waitFor("the cast to end", () -> hero.actionReady);

        synchronized (game) {
            hero.stats[4] = 0;
        }
        Game.press(51);
        assertEquals("法力耗尽", game.message);
        assertEquals(0, hero.state);
    }

    @Test
    public void holyWaterAndMagicStoneRefillAndZeroHpIsGameOverUntilAKey() throws Exception {
        Game.newGame();
        Game.enter(1, 10, 30, 1);
        GoodsStore hero = GameCanvas.player;
        synchronized (game) {
            hero.addItem(Goods.indexOf("圣水"));
            hero.addItem(Goods.indexOf("魔法石"));
            hero.stats[2] = 10;
            hero.stats[4] = 0;
        }
        Game.waitFor("the refill", () -> hero.stats[2] == hero.stats[3] && hero.stats[4] == hero.stats[5]);
        assertTrue(game.holyTimer > 0 && game.magicTimer > 0);
        // Holy water spends 6000 by the hp it restored. For example, with stats[3] of 200 and hp
        // starting at 10, slot 0 drops to 6000 - 190 = 5810.
        assertEquals(6000 - (hero.stats[3] - 10), hero.itemTimes[0]);

        synchronized (game) {
            hero.clearSlots();
            // Clears the slots first so holy water cannot refill the hero, letting the damage
            // reach game-over state 10.
            hero.takeDamage(100000);
        }
        Game.waitFor("game over", () -> game.state == 10);
        // FIRE leaves game over for state 3, with stats[2] restored to stats[3] and the hero out
        // of state 7.
        Game.press(Game.FIRE);
        assertEquals(3, game.state);
        assertEquals(hero.stats[3], hero.stats[2]);
        assertFalse(hero.state == 7);
    }
}
