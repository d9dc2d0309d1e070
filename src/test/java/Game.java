import static org.junit.Assert.fail;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs the MIDlet in MicroEmulator's headless device, once per test JVM, and drives it with its
 * keys. Changes to the game's state are made under the canvas lock, which the game loop holds
 * while it updates a frame.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas game;

    interface Check {
        boolean ok();
    }

    static GameCanvas start() throws InterruptedException {
        // The MIDlet starts once per JVM, and every test class shares this canvas, so each test
        // begins with newGame or enter.
        if (game == null) {
            // The loader that the instrumented resource lookups ask (see Instrument).
            MIDletResourceLoader.classLoader = Game.class.getClassLoader();
            // Records are kept in memory, so no save outlives the test run.
            new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameMIDlet" })).start();
            waitFor("the title menu", () -> GameCanvas.instance != null && GameCanvas.instance.isShown());
            game = GameCanvas.instance;
        }
        return game;
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        // 4000 tries at 5 ms each give about 20 seconds before the test fails.
        for (int i = 0; i < 4000; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
    }

    // A press counts for the one frame after it; this returns when that frame is done.
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        // This waits until a frame has taken the press and then until the next frame has cleared
        // it.
        waitFor("a frame to take the key", () -> GameCanvas.isKeyPressed(-1));
        waitFor("the frame after", () -> !GameCanvas.isKeyPressed(-1));
    }

    static void hold(int key, int millis) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
        // This leaves frames time to act on the release before the next step.
        Thread.sleep(100);
    }

    // 新游戏 from the title menu: the prologue on map 88 in training play.
    static void newGame() throws InterruptedException {
        start();
        // The same lock the game loop holds while it updates a frame.
        synchronized (game) {
            game.showMainMenu(true);
        }
        press(FIRE);
        waitFor("the prologue map", () -> GameCanvas.map.mapId == 88 && game.state == 23);
        // The help page appears only on a run's first prologue, so it is checked for after a pause
        // rather than waited for.
        Thread.sleep(300);
        if (game.state == 7) {
            press(FIRE); // the combat help, shown once a run
        }
        waitFor("training play", () -> game.state == 23);
    }

    // Goes to a map as its exits do, and waits for play there.
    static void enter(int mapId, int x, int y, int dir) throws InterruptedException {
        synchronized (game) {
            game.enterMap(mapId, 0, 0, x, y, dir);
        }
        // Map 88 plays in state 23 (training), other maps in state 3.
        waitFor("map " + mapId, () -> (game.state == 3 || game.state == 23) && GameCanvas.map.mapId == mapId);
    }

    static void place(int x, int y, int dir) {
        synchronized (game) {
            GameCanvas.player.placeAt(x, y, dir);
        }
    }
}
