/**
 * Runs game setup off the calling thread: it clears script register 12 and the sprite image cache,
 * then starts a new game or loads the map, and finally loads the load script.
 */
public final class GameStarter extends Thread
{
    public GameCanvas game;
    
    public GameStarter(final GameCanvas g) {
        this.game = g;
    }
    
    public final void run() {
        try {
            this.game.script.registers[12] = 0;
            SpriteSheet.imageCache.clear();
            if (this.game.newGameFlow) {
                this.game.startGame();
                this.game.newGameFlag = true;
            }
            else {
                this.game.loadMap();
            }
            this.game.script.load("/script/load.scr");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
