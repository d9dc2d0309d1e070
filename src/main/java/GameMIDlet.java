/*
 * Builds the game screen only when startApp finds none, so a resume keeps it; pause and destroy do
 * nothing.
 */
import javax.microedition.midlet.MIDlet;

// 程序入口：第一次启动时创建游戏画面
public final class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected final void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
