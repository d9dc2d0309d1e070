/*
 * JUnit tests of rules that can be checked without a scripted scene: A* routes from the PathFinder
 * thread, how a walker plans its steps and collides, the key-code-to-bit mapping, saved-record
 * round trips, and text wrapping. The Probe walker only records the route it is handed, so path
 * requests can be checked without moving anything on the map. Tests that need the loaded map or
 * font start the shared game first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    static GameCanvas game;

    @BeforeClass
    public static void boot() throws Exception {
        game = Game.start();
    }

    // A walker that only records the route it is handed.
    static class Probe extends Walker {
        volatile boolean moving;

        public void startMoving() {
            moving = true;
        }

        public void draw(Graphics g) {
        }

        public void update() {
        }
    }

    /**
     * Queues the request on the path thread and waits for it. When a route is found, startMoving
     * sets moving; when none is found, route stays null.
     */
    static Probe request(int fromX, int fromY, int toX, int toY) throws InterruptedException {
        Probe p = new Probe();
        p.savedX = fromX;
        p.savedY = fromY;
        p.targetX = toX;
        p.targetY = toY;
        GameCanvas.pathFinder.requestPath(p);
        Thread.sleep(300);
        return p;
    }

    @Test
    public void pathFinderGoesAroundBlockedCellsAndGivesNoPathToAWall() throws Exception {
        Game.newGame();
        // From (4, 6) to (4, 2), the wall on row 4 at x 3..5 forces a detour to x 2 or x 6. That
        // is 2 steps sideways, 4 up and 2 back, or 8 moves, which gives 9 tiles including both
        // ends.
        Game.enter(1, 10, 30, 1); // walls at (3..5, 4)
        Probe p = request(4, 6, 4, 2);
        assertTrue(p.moving);
        assertEquals(9, p.route.length); // the shortest way round the bar
        assertEquals((6 << 16) | 4, p.route[0]);
        assertEquals((2 << 16) | 4, p.route[8]);
        for (int i = 0; i < p.route.length; i++) {
            // Routes pack each tile with y in the high 16 bits and x in the low 16 bits.
            int x = p.route[i] & 0xFFFF, y = p.route[i] >>> 16;
            assertTrue(GameCanvas.map.tileGrid[y][x] >= 0);
            if (i > 0) {
                int px = p.route[i - 1] & 0xFFFF, py = p.route[i - 1] >>> 16;
                assertEquals(1, Math.abs(x - px) + Math.abs(y - py));
            }
        }
        // The target is itself a wall, so the search runs out of open tiles and no route is handed
        // over.
        Probe none = request(4, 6, 4, 4);
        assertFalse(none.moving);
        assertNull(none.route);
    }

    static Animation box(int x, int y, int w, int h) {
        Frame f = new Frame();
        // Packs a frame's box into one long as four 16-bit fields, x highest and h lowest. The
        // masks keep a negative offset such as -20 from spilling into the next field.
        f.box = ((long) (x & 0xFFFF) << 48) | ((long) (y & 0xFFFF) << 32) | ((long) (w & 0xFFFF) << 16) | (h & 0xFFFF);
        Animation a = new Animation();
        a.frames = new Frame[] { f };
        return a;
    }

    @Test
    public void aLegOfSeveralTilesPlansEveryStepAndBoxesKeepANegativeYOffset() {
        Probe p = new Probe();
        p.placeAt(2, 3, 0);
        // The leg from (2, 3) to (5, 4) is 3 tiles in x, then 1 in y. The 16 steps split 12 to 4,
        // four per tile.
        p.route = new int[] { (3 << 16) | 2, (4 << 16) | 5 };
        p.routeIndex = 1;
        p.planSteps();
        assertEquals(16, p.steps.length);
        for (int i = 0; i < 16; i++) {
            assertEquals(i < 12 ? 3 : 1, p.steps[i]);
        }

        Probe above = new Probe(), below = new Probe();
        below.placeAt(5, 5, 0);
        // The box of the walker below rises 20 pixels above its feet into the tile above, so the
        // two overlap from either side. Without a frame, there is no box to collide with.
        below.frame = box(-8, -20, 16, 20); // drawn up from its feet
        above.placeAt(5, 4, 0);
        above.frame = box(-8, 0, 16, 8);
        assertTrue(below.collidesWith(above));
        assertTrue(above.collidesWith(below));
        below.frame = null;
        assertFalse(below.collidesWith(above));
    }

    @Test
    public void keysMapToTheBitsTheHeroReads() throws Exception {
        synchronized (game) {
            // State 2 stops the screens from acting on the test's key presses, so only the key
            // bits change.
            game.setState(2); // loading: no screen acts on these keys
        }
        int[] codes = { 48, 50, 57, 42, 35, -6, -7, Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.FIRE };
        int[] bits = { 2, 8, 1024, 65536, 131072, 262144, 524288, 2048, 4096, 8192, 16384, 32768 };
        for (int i = 0; i < codes.length; i++) {
            game.keyPressed(codes[i]);
            assertTrue(GameCanvas.isKeyDown(bits[i]));
            game.keyReleased(codes[i]);
            assertFalse(GameCanvas.isKeyDown(bits[i]));
        }
        game.keyPressed(52);
        // A held key stays down, but its pressed bit is cleared after one frame.
        Thread.sleep(300); // a press counts for one frame only; holding keeps it down
        assertFalse(GameCanvas.isKeyPressed(32));
        assertTrue(GameCanvas.isKeyDown(32));
        game.keyReleased(52);
        synchronized (game) {
            game.showMainMenu(true);
        }
    }

    @Test
    public void recordsRoundTripOverwriteAndMissingIsNull() {
        assertNull(RecordStore2.readWrite(true, null, "nothing"));
        RecordStore2.readWrite(false, new byte[] { 1, 2, 3 }, "rules");
        // The second save overwrites the first and returns the shorter array whole.
        RecordStore2.readWrite(false, new byte[] { 4, 5 }, "rules");
        assertArrayEquals(new byte[] { 4, 5 }, RecordStore2.readWrite(true, null, "rules"));
    }

    @Test
    public void wrapTextBreaksByWidthAndAtNewlines() {
        String text = "上古遗留的魔法碎片，提供1魔点，升级技能用。\n第二行";
        String[] lines = RecordStore2.wrapText(GameCanvas.font, text, 60);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Every line fits within 60 pixels, and joining the lines without the newline gives
            // back the text. The forced break makes "第二行" the last line.
            assertTrue(GameCanvas.font.stringWidth(lines[i]) <= 60);
            joined.append(lines[i]);
        }
        assertEquals(text.replace("\n", ""), joined.toString());
        assertEquals("第二行", lines[lines.length - 1]);
        assertTrue(lines.length > 3);
    }
}
