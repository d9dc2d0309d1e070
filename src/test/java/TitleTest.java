/*
 * Drives the title menu with key presses. From state 0, DOWN then FIRE is refused with a message
 * and the state stays 0. After a new game loads map 88, reopening the main menu and choosing UP
 * then FIRE ends the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    @Test
    public void titleMenuStartsANewGameRefusesAMissingSaveAndQuits() throws Exception {
        GameCanvas game = Game.start();
        assertEquals(0, game.state);

        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("没有存档", game.message);
        assertEquals(0, game.state);

        Game.newGame();
        assertEquals(88, GameCanvas.map.mapId);

        Object midlet = GameCanvas.midlet;
        synchronized (game) {
            game.showMainMenu(true);
        }
        Game.press(Game.UP);
        game.keyPressed(Game.FIRE); // the game's loop ends with the MIDlet
        // Polls because the MIDlet ends after the key press returns.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
