/*
 * Sets up the game screen with zero starting experience and 6000 starting silver, picks a looping
 * background track from the current map ID, and gives a per-level limit that grows as a quadratic
 * in the level and is capped beyond level 44.
 */
import javax.microedition.midlet.MIDlet;

// GameScreen：游戏主屏幕，继承GameCanvas
public final class GameScreen extends GameCanvas
{
    // ================================================================
    //  创建游戏画面：设定初始参数并启动
    // ================================================================

    public GameScreen(final MIDlet midlet) {
        super.startExp = 0;
        super.startSilver = 6000;
        // Both start values are assigned before launch runs, so anything launch reads from them
        // already sees 0 and 6000.
        this.launch(0, midlet, 2);
    }

    // ================================================================
    //  根据地图ID创建对应的背景音乐
    // ================================================================

    public final void initWorld() {
        // Map IDs with no case here leave music unchanged.
        switch (GameCanvas.map.mapId) {
            case 1: {
                // Each name becomes the resource path /sound/<name>.mid inside MusicPlayer.
                super.music = new MusicPlayer("city");
                break;
            }
            case 10:
            case 2:
            case 4:
            case 18:
            case 87:
            case 88: {
                super.music = new MusicPlayer("heaven");
                break;
            }
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
            case 3:
            case 86: {
                super.music = new MusicPlayer("hole");
                break;
            }
            case 12:
            case 13:
            case 19:
            case 20:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                super.music = new MusicPlayer("forest");
                break;
            }
            case 81:
            case 82:
            case 83:
            case 85:
            case 89: {
                super.music = new MusicPlayer("house");
                break;
            }
            case 84: {
                super.music = new MusicPlayer("magic");
                break;
            }
        }
    }

    // ================================================================
    //  计算等级经验上限
    // ================================================================

    public final int computeLimit(final int lv) {
		// Example: lv 10 gives 2*100 + 1400 = 1600, and lv 44 gives 3872 + 6160 = 10032. From lv
		// 45 on, the limit is Integer.MAX_VALUE, which no int value can exceed.
		return (lv <= 44) ? (2 * lv * lv + lv * 140) : Integer.MAX_VALUE;
    }
}
