/*
 * Runs the game screen of a MIDP application. A loop thread repeats about every 80 ms: under the
 * canvas lock it takes the keys pressed since the last frame, runs the handler for the current
 * state, then steps the ScriptRunner up to 20 commands until one waits; paint locks the same
 * monitor and draws by the same state. Overlays such as dialogs, choices, grids and sprite shows
 * return to the base state kept in nextState and release script.waiting. The static map, player,
 * entities and effects are shared with the entity classes, and loadMap rebuilds them before
 * calling the subclass's initWorld.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: main loop, keys, world update and drawing, menus, dialogs, text screens and
 * the item grid. States: 0 title menu, 1 game menu, 2 loading, 3 playing, 4 dialog, 5 choice,
 * 6 item grid, 7 text page, 8 timed text, 9 sprite show, 10 game over, 17 playing with the
 * camera held, 18 scrolling text, 23 training play.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    /**
     * The canvas launch was last called on, for code that holds no reference to it.
     */
    public static GameCanvas instance;
    public static MIDlet midlet;
    public static TileMap map;
    public static GoodsStore player;
    // 地图上的实体：图块、宝箱、NPC、怪物和玩家
    public static Vector entities = new Vector();
    // 法术与投射物
    public static Vector effects = new Vector();
    // 实体循环的共享游标
    public static int entityIndex;
    public static Font font;
    public static int lineHeight;
    // 声音等级 0..3
    public static int soundLevel;
    public static PathFinder pathFinder;

    // 按键位：数字d为1<<(d+1)，上2048 下4096 左8192 右16384 确定32768 *65536 #131072 左软键262144 右软键524288
    static final int KEY_UP = 2048 | 8;
    /**
     * Each direction and fire also take a digit key by the bit rule above: 8 is digit 2 for up,
     * 512 digit 8 for down, 32 digit 4, 128 digit 6 and 64 digit 5 for fire.
     */
    static final int KEY_DOWN = 4096 | 512;
    static final int KEY_LEFT = 8192 | 32;
    static final int KEY_RIGHT = 16384 | 128;
    static final int KEY_FIRE = 32768 | 64;
    static final int KEY_SOFT_LEFT = 262144;
    static final int KEY_SOFT_RIGHT = 524288;
    /**
     * Bits held right now, set by keyPressed and cleared by keyReleased.
     */
    private static int keysDown;
    /**
     * Bits pressed since the last frame began; a press and release inside one frame still leaves
     * its bit here.
     */
    private static int keysPressed;
    /**
     * Snapshot of keysPressed taken at the start of each frame, so every check within one update
     * sees the same keys.
     */
    private static int framePressed;

    private static final String[] TITLE_ITEMS = { "新游戏", "继续游戏", "退出" };
    private static final String[] MENU_ITEMS = { "状态", "物品", "技能", "任务", "保存", "声音", "返回标题" };
    private static final String[] GRID_TITLES = { "商店", "出售", "物品", "技能" };
    /**
     * Every stat index from 0 to 13, handed to Goods.describe in the grid.
     */
    private static final int[] ALL_STATS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
    private static final String TUTORIAL = "5 攻击\n1 闪电\n3 火球\n7 地震\n9 防护\n* 恢复\n# 物品\n左软键 菜单";

    /**
     * Selects the handler in update and the drawing in paint; the class comment lists the values.
     */
    public int state;
    // 叠加画面关闭后返回的状态
    public int nextState;
    public ScriptRunner script;
    public MusicPlayer music;
    // 地图编号、相机x、相机y、玩家格x、玩家格y、朝向
    public int[] savedState;
    public boolean newGameFlow;
    public boolean newGameFlag;
    public boolean loading;
    public boolean confirmOpen;
    public boolean confirmUpgrade;
    public boolean holyActive;
    public boolean magicActive;
    public int holyTimer;
    public int magicTimer;
    public boolean shaking;
    public boolean tutorialDue;
    public int startEventDone;
    public int expBonus;
    public int startExp;
    public int startSilver;
    public int wrapWidth;
    public int scrollY;

    /**
     * Shared by every list state: the highlighted line in menus and choices, the page in a dialog,
     * the first shown line of a text page and the selected cell of a grid.
     */
    int cursor;
    String[] textLines = new String[0];
    private String textTitle = "";
    Image portrait;
    private boolean confirming;
    /**
     * Frames left on a timed text, state 8.
     */
    private int timer;
    String message;
    private int messageTimer;
    /**
     * True when the message came from showMessage, whose expiry frees a waiting script; queued
     * messages free nothing.
     */
    private boolean messageReleases;
    private final Vector messageQueue = new Vector();
    private int floatValue;
    private int floatTimer;
    private int shakeTimer;
    private boolean tutorialShown;
    private GameStarter loader;
    /**
     * Set by startLoading; run() starts the GameStarter thread once this frame's update has
     * finished.
     */
    private boolean startLoader;
    private int transitionTarget;
    /**
     * Frames left of the fade before state switches to transitionTarget.
     */
    private int transitionTimer;
    private SpriteSheet showSheet;
    private int showAnim;
    private int showX;
    private int showY;
    /**
     * Index into GRID_TITLES: 0 shop, 1 sell, 2 use, 3 skill upgrade.
     */
    int gridMode;
    /**
     * Goods ids, or magic ids in mode 3, one per cell.
     */
    int[] gridIds = new int[0];
    private int gridColumns = 4;

    public abstract void initWorld();

    public abstract int computeLimit(int lv);

    // ================================================================
    //  启动：载入数据表，开启寻路线程与主循环
    // ================================================================

    public final void launch(int startState, MIDlet m, int sound) {
        // The tables are loaded before the first setState and before the loop thread starts, since
        // update and paint read them from the first frame.
        instance = this;
        midlet = m;
        soundLevel = sound;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Two pixels of spacing between lines.
        lineHeight = font.getHeight() + 2;
        // Text is drawn from x 10 on a 240-pixel screen, so 220 leaves a 10-pixel margin on both
        // sides.
        wrapWidth = 220;
        script = new ScriptRunner(this);
        map = new TileMap();
        Goods.load();
        MagicTable.load();
        Monster.loadTable();
        Npc.loadTables();
        TaskTable.init();
        pathFinder = new PathFinder();
        // The path finder runs on its own thread from here on.
        pathFinder.start();
        setState(startState);
        Display.getDisplay(m).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Every state change puts the cursor back at 0, so a reopened menu starts at its first item.
     */
    public final void setState(int s) {
        state = s;
        cursor = 0;
    }

    // 叠加画面从基础状态打开时记住返回的状态
    private void openOverlay(int s) {
        // Only base states are recorded, so an overlay opened over another, such as a choice after
        // a dialog, still returns to the state under both.
        if (state < 4 || state == 17 || state == 23) {
            nextState = state;
        }
        setState(s);
    }

    private void closeOverlay() {
        // Clearing waiting lets the script continue in this same update, since the step loop runs
        // after the state handlers.
        setState(nextState);
        script.waiting = false;
    }

    // ================================================================
    //  按键
    // ================================================================

    protected final void keyPressed(int keyCode) {
        // An unmapped key gives bit 0 and changes nothing.
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysPressed |= bit;
    }

    protected final void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Codes 48 to 57 are the digit keys, so '0' maps to 2 and '5' to 64.
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48 + 1);
        }
        switch (keyCode) {
            // 42 is '*' and 35 '#'; -6 and -7 are the soft-key codes.
            case 42:
                return 65536;
            case 35:
                return 131072;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
        }
        try {
            // getGameAction throws IllegalArgumentException for codes it does not know; those give
            // 0.
            switch (getGameAction(keyCode)) {
                case UP:
                    return 2048;
                case DOWN:
                    return 4096;
                case LEFT:
                    return 8192;
                case RIGHT:
                    return 16384;
                case FIRE:
                    return 32768;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    // 现在按住
    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    // 上一帧以来按下
    public static boolean isKeyPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    // ================================================================
    //  主循环：约每秒12帧
    // ================================================================

    public final void run() {
        // Runs until the application ends; nothing breaks the loop.
        while (true) {
            long start = System.currentTimeMillis();
            // paint locks the same monitor, so a repaint never draws halfway through an update.
            synchronized (this) {
                framePressed = keysPressed;
                keysPressed = 0;
                try {
                    update();
                } catch (Exception e) {
                    // An exception in one frame is printed and the loop goes on to the next frame.
                    e.printStackTrace();
                }
            }
            // 载入线程在这一帧之后开始，不会与实体循环同时运行
            if (startLoader) {
                startLoader = false;
                loader = new GameStarter(this);
                loader.start();
            }
            repaint();
            serviceRepaints();
            // Aims at 80 ms per frame, about 12 per second, and sleeps at least 10 ms: a frame
            // that took 75 ms sleeps 10, one that took 30 sleeps 50.
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    private void update() {
        // The predecrement clears the message on the frame the timer reaches 0; a timer already at
        // 0 is left alone.
        if (messageTimer > 0 && --messageTimer == 0) {
            message = null;
            if (messageReleases) {
                script.waiting = false;
            }
        }
        // Queued messages show one at a time, 12 frames each, once the current one is gone.
        if (message == null && !messageQueue.isEmpty()) {
            message = (String) messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            messageTimer = 12;
            messageReleases = false;
        }
        // While a fade runs, nothing else updates, neither keys nor world nor scripts, for its 4
        // frames.
        if (transitionTimer > 0) {
            if (--transitionTimer == 0) {
                setState(transitionTarget);
            }
            return;
        }
        if (holyTimer > 0) {
            holyTimer--;
        }
        if (magicTimer > 0) {
            magicTimer--;
        }
        // A shake lasts 10 frames.
        if (shaking && ++shakeTimer >= 10) {
            shaking = false;
            shakeTimer = 0;
        }
        switch (state) {
            case 0:
                if (moveCursor(TITLE_ITEMS.length)) {
                    titleAction();
                }
                break;
            case 1:
                // The right soft key leaves the game menu straight back to play.
                if (isKeyPressed(KEY_SOFT_RIGHT)) {
                    setState(3);
                } else if (moveCursor(MENU_ITEMS.length)) {
                    menuAction();
                }
                break;
            case 3:
            case 17:
            case 23:
                updateWorld();
                break;
            case 4:
                dialogKeys();
                break;
            case 5:
                if (moveCursor(textLines.length)) {
                    // The picked line is stored in registers[5] before the overlay closes and the
                    // script resumes; the scripts test R5 right after each choice.
                    script.registers[5] = cursor;
                    closeOverlay();
                }
                break;
            case 6:
                gridKeys();
                break;
            case 7:
                if (isKeyPressed(KEY_UP)) {
                    cursor = cursor > 0 ? cursor - 1 : 0;
                } else if (isKeyPressed(KEY_DOWN)) {
                    cursor = cursor < textLines.length - 1 ? cursor + 1 : cursor;
                } else if (framePressed != 0) {
                    closeOverlay();
                }
                break;
            case 8:
                if (--timer <= 0) {
                    closeOverlay();
                }
                break;
            case 9:
                // One animation step per frame until the sheet reports the animation finished.
                showSheet.advance(showAnim, 1);
                if (showSheet.isFinished(showAnim)) {
                    closeOverlay();
                }
                break;
            case 10:
                if (framePressed != 0) {
                    // Any key calls resetHp and returns to play on the same map.
                    player.resetHp();
                    setState(3);
                }
                break;
            case 18:
                // Scrolls up 4 pixels a frame from scrollY 320 and closes once the last line has
                // left the top: 3 lines of 20 pixels close on frame 96, when 320 - 384 + 60 drops
                // below 0.
                scrollY -= 4;
                if (scrollY + textLines.length * lineHeight < 0) {
                    closeOverlay();
                }
                break;
        }
        // Scripts pause while a loader is pending or running and resume the frame after it ends.
        boolean loaderBusy = startLoader || (loader != null && loader.isAlive());
        if (!loaderBusy) {
            // Up to 20 commands per frame; a command that sets waiting stops the loop until an
            // overlay close or an expiring showMessage clears it.
            for (int i = 0; i < 20 && !script.waiting; i++) {
                script.step();
            }
            // 载入脚本的"!"命令结束载入
            if (loading) {
                // Play starts only if the loading screen is still up; a state a script has already
                // switched to is kept.
                loading = false;
                if (state == 2) {
                    setState(3);
                }
            }
        }
    }

    // 上下移动光标，返回是否按了确定
    private boolean moveCursor(int count) {
        // An empty list never confirms, so the handlers need not check for a missing item.
        if (count == 0) {
            return false;
        }
        if (isKeyPressed(KEY_UP)) {
            // Wraps both ways: with 3 items, up from 0 goes to 2 and down from 2 goes to 0.
            cursor = (cursor + count - 1) % count;
        } else if (isKeyPressed(KEY_DOWN)) {
            cursor = (cursor + 1) % count;
        }
        // Fire confirms even in a frame that also moved the cursor.
        return isKeyPressed(KEY_FIRE);
    }

    private void updateWorld() {
        // hitMonsters resets entityIndex, so the player is updated outside the entity loop.
        player.update();
        // The bound is re-read on each pass, so entities added during the loop are updated in the
        // same frame.
        for (entityIndex = 0; entityIndex < entities.size(); entityIndex++) {
            Entity e = (Entity) entities.elementAt(entityIndex);
            if (e != player) {
                e.update();
            }
        }
        // Goes backwards so a spell that removes itself does not cause the next one to be skipped;
        // the size check covers an update that removed more than one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (i < effects.size()) {
                ((Spell) effects.elementAt(i)).update();
            }
        }
        // Runs after every entity and spell has had its turn in this frame.
        player.checkRefills();
        if (holyActive) {
            player.useHolyWater();
        }
        if (magicActive) {
            player.useMagicStone();
        }
        // Player state 7 switches to the game-over screen.
        if (player.state == 7) {
            setState(10);
        }
    }

    // ================================================================
    //  标题与游戏菜单
    // ================================================================

    public final void showMainMenu(boolean title) {
        // Returning to the title stops the music; the in-game menu leaves it playing.
        if (title) {
            if (music != null) {
                music.stop();
            }
            setState(0);
        } else {
            setState(1);
        }
    }

    public final void startTransition(int target) {
        // Four frames of fading; paint darkens a band of 64 pixels at a timer of 4, growing to 256
        // at 1, before the switch.
        transitionTarget = target;
        transitionTimer = 4;
    }

    private void titleAction() {
        switch (cursor) {
            case 0:
                // continueGame and enterMap set this false, so only this path starts loading with
                // it true.
                newGameFlow = true;
                startLoading();
                break;
            case 1:
                continueGame();
                break;
            case 2:
                midlet.notifyDestroyed();
                break;
        }
    }

    private void menuAction() {
        switch (cursor) {
            case 0: {
                StringBuffer sb = new StringBuffer();
                // Every stat name but the last is listed with its value, then the weight line.
                for (int i = 0; i < Hero.statNames.length - 1; i++) {
                    sb.append(Hero.statNames[i]).append('：').append(player.stats[i]).append('\n');
                }
                sb.append("负重：").append(player.totalWeight()).append('/').append(Hero.maxWeight());
                // returnState 1 brings the player back to this menu.
                showTextPage(sb.toString(), 1, "状态");
                break;
            }
            case 1:
                setupUseGrid(4);
                break;
            case 2:
                setupUpgradeGrid(4);
                break;
            case 3: {
                String[] tasks = TaskTable.getActiveTasks();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < tasks.length; i++) {
                    sb.append(tasks[i]).append('\n');
                }
                showTextPage(sb.toString(), 1, "任务");
                break;
            }
            case 4:
                saveGame();
                break;
            case 5:
                // Cycles 0, 1, 2, 3, 0; level 0 stops the music and any other plays it at that
                // level.
                soundLevel = (soundLevel + 1) % 4;
                music.setVolumeLevel(soundLevel);
                if (soundLevel == 0) {
                    music.stop();
                } else {
                    music.play();
                }
                break;
            case 6:
                showMainMenu(true);
                break;
        }
    }

    private void saveGame() {
        try {
            // The parts are saved one after another; an exception stops at that point and is
            // printed, and the success message shows only after all have been written.
            player.save();
            player.saveSlots();
            map.save();
            TaskTable.save();
            Npc.saveFlags();
            // The two flags go in one record named flag, one signed byte each, the form
            // continueGame reads back.
            RecordStore2.readWrite(false, new byte[] { (byte) startEventDone, (byte) expBonus }, "flag");
            showMessage("保存成功", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void continueGame() {
        // Any exception while restoring shows 没有存档 and the state stays at the title.
        try {
            TileMap.load();
            player = new GoodsStore();
            player.clearSlots();
            // initStart runs before load, so the loaded values are applied over a fresh start.
            player.initStart();
            player.load();
            player.loadSlots();
            TaskTable.restore();
            Npc.loadFlags();
            byte[] flags = RecordStore2.readWrite(true, null, "flag");
            // A missing flag record leaves the two flags as they were.
            if (flags != null) {
                startEventDone = flags[0];
                expBonus = flags[1];
            }
            newGameFlow = false;
            newGameFlag = false;
            startLoading();
        } catch (Exception e) {
            showMessage("没有存档", 1);
        }
    }

    // ================================================================
    //  载入：新游戏与切换地图
    // ================================================================

    private void startLoading() {
        // State 2 shows the loading screen and the loader starts after this frame; loading is
        // reset so only the new load's "!" ends it.
        loading = false;
        setState(2);
        startLoader = true;
    }

    public final void enterMap(int mapId, int camTileX, int camTileY, int heroTileX, int heroTileY, int dir) {
        // Camera tiles become pixels with a shift of 4 for 16-pixel tiles, so tile 3 is pixel 48;
        // hero tiles stay tiles for placeAt.
        savedState = new int[] { mapId, camTileX << 4, camTileY << 4, heroTileX, heroTileY, dir };
        newGameFlow = false;
        startLoading();
    }

    // 新游戏：45级的序章英雄在天界地图88上训练
    public final void startGame() {
        // Starts the prologue: a fresh player and cleared NPC flags, task states and kill counts,
        // then map 88 with the hero at tile (7, 8), direction 1 and the camera at 0.
        newGameFlag = false;
        player = new GoodsStore();
        player.clearSlots();
        player.initStart();
        // Fresh zeroed arrays of the same lengths.
        Npc.flags = new byte[Npc.names.length];
        TaskTable.states = new byte[TaskTable.states.length];
        Monster.clearKillCounts();
        startEventDone = 0;
        savedState = new int[] { 88, 0, 0, 7, 8, 1 };
        loadMap();
    }

    public final void loadMap() {
        // 序章之后第一次载入地图：变成真正的1级英雄
        if (newGameFlag) {
            // Cleared before the reset so later map loads skip it.
            newGameFlag = false;
            player.initNewGame();
            player.clearSlots();
            Monster.clearKillCounts();
        }
        if (music != null) {
            music.close();
        }
        // The old map's entities and effects go before the new map loads; the player is then added
        // as element 0, ahead of whatever initWorld spawns.
        entities.removeAllElements();
        effects.removeAllElements();
        map.loadMap(savedState[0]);
        map.cameraX = savedState[1];
        map.cameraY = savedState[2];
        player.placeAt(savedState[3], savedState[4], savedState[5]);
        entities.addElement(player);
        initWorld();
        if (player != null) {
            music.play();
        }
    }

    // ================================================================
    //  消息、伤害数字与教程
    // ================================================================

    public final void showMessage(String text, int seconds) {
        // seconds * 12 frames, so 1 second is 12 frames at the loop's rate; when it runs out, a
        // waiting script resumes.
        message = text;
        messageTimer = seconds * 12;
        messageReleases = true;
    }

    /**
     * Shown after the current message clears, for 12 frames, without resuming a script.
     */
    public final void queueMessage(String text) {
        messageQueue.addElement(text);
    }

    public final void setFloatingValue(int n) {
        floatValue = n;
        // 20 frames; drawWorld draws the number 50 - floatTimer pixels above the player, so it
        // rises from 30 to 49 pixels above.
        floatTimer = 20;
    }

    public final void drawNumber(int style, Graphics g, int value, int x, int y) {
        // Style 0 draws red, any other yellow.
        g.setColor(style == 0 ? 0xFF0000 : 0xFFFF00);
        g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public final void checkTutorialDue() {
        // Only until the tutorial has been shown once.
        if (!tutorialShown) {
            tutorialDue = true;
        }
    }

    public final void showTutorial() {
        tutorialDue = false;
        tutorialShown = true;
        // The page returns to whatever state was current when it opened.
        showTextPage(TUTORIAL, state, "操作");
    }

    // ================================================================
    //  对话、选择与文字画面
    // ================================================================

    public final void showTextDialog(String text, boolean confirm) {
        // The speaker is the text before a full-width or ASCII colon: "村长：..." loads the 村长 icon,
        // while a colon at position 0 or no colon gives no portrait.
        int colon = text.indexOf('：');
        if (colon < 0) {
            colon = text.indexOf(':');
        }
        portrait = colon > 0 ? Npc.loadIcon(text.substring(0, colon)) : null;
        textLines = RecordStore2.wrapText(font, text, wrapWidth);
        confirming = confirm;
        openOverlay(4);
    }

    // 每页3行，任意键翻页；最后一页上确认框等待是/否
    private void dialogKeys() {
        // Dialogs page 3 lines at a time and the last page is (lines - 1) / 3, so 7 lines make
        // pages 0, 1 and 2; any key on an earlier page turns it.
        if (cursor < (textLines.length - 1) / 3) {
            if (framePressed != 0) {
                cursor++;
            }
        } else if (confirming) {
            // On the last page of a confirm dialog, the left soft key or fire answers yes and the
            // right soft key no; other keys do nothing.
            if (isKeyPressed(KEY_SOFT_LEFT | KEY_FIRE)) {
                answer(true);
            } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                answer(false);
            }
        } else if (framePressed != 0) {
            closeOverlay();
        }
    }

    private void answer(boolean yes) {
        // Both flags are read and cleared before closing, so one answer acts once and a later
        // plain dialog does not reuse them.
        boolean open = confirmOpen;
        boolean upgrade = confirmUpgrade;
        confirmOpen = false;
        confirmUpgrade = false;
        closeOverlay();
        // The chest or skill grid opens after closing, so it opens over the restored base state.
        if (yes && open) {
            openChest();
        }
        if (yes && upgrade) {
            setupUpgradeGrid(4);
        }
    }

    // 付100银币打开正在接触的宝箱，得到一件随机物品
    private void openChest() {
        // Acts on the first chest found that is opened and still at state 0; money is stats[17],
        // shown as 银币 in the HUD.
        for (int i = 0; i < entities.size(); i++) {
            Object e = entities.elementAt(i);
            if (e instanceof Chest && ((Chest) e).opened && ((Chest) e).state == 0) {
                // Too little money leaves the chest at state 0 and nothing is paid.
                if (player.stats[17] < 100) {
                    showMessage("银币不足", 1);
                    return;
                }
                int id;
                // Draws goods ids at random until one is type 1 or 2, so type 0 quest goods never
                // come from chests.
                do {
                    id = RecordStore2.randomInt(0, Goods.goodsList.length - 1);
                } while (Goods.goodsList[id].type != 1 && Goods.goodsList[id].type != 2);
                // A full load also leaves the chest and the money untouched; the cost comes off
                // only after addItem succeeds.
                if (!player.addItem(id)) {
                    showMessage("负重不足", 1);
                    return;
                }
                player.stats[17] -= 100;
                ((Chest) e).state = 1;
                player.sortSlots();
                showMessage("获得" + Goods.goodsList[id].name, 1);
                return;
            }
        }
    }

    public final void clearDialog() {
        // Only a dialog or choice is closed; other states stay, while the message line is always
        // cleared.
        if (state == 4 || state == 5) {
            setState(nextState);
        }
        message = null;
        messageTimer = 0;
    }

    public final void askWearEquipment() {
        setupUseGrid(4);
    }

    public final void showChoiceLines(String text) {
        Vector v = new Vector();
        int start = 0;
        // Splits on each newline: "买东西\n卖东西\n离开" gives 3 lines, and a trailing newline would give
        // an empty last line.
        for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
            v.addElement(text.substring(start, end));
        }
        v.addElement(text.substring(start));
        textLines = new String[v.size()];
        v.copyInto(textLines);
        openOverlay(5);
    }

    public final void showTextPage(String text, int returnState, String title) {
        textTitle = title;
        showText(7, text, returnState);
    }

    public final void showTimedCenter(String text, int returnState) {
        // 24 frames, about two seconds.
        timer = 24;
        showText(8, text, returnState);
    }

    public final void showTimedText(String text, int returnState, boolean scroll) {
        timer = 24;
        showText(scroll ? 18 : 8, text, returnState);
        // Scrolling text starts just below the 320-pixel screen.
        scrollY = 320;
    }

    private void showText(int s, String text, int returnState) {
        textLines = RecordStore2.wrapText(font, text, wrapWidth);
        // These screens set nextState directly rather than through openOverlay, so they return to
        // returnState whatever the current state is.
        setState(s);
        nextState = returnState;
    }

    public final void showSprite(int tileX, int tileY, int anim, String path) {
        showSheet = new SpriteSheet(path);
        showAnim = anim;
        // Centre of the tile in pixels: tile 7 is pixel 120.
        showX = (tileX << 4) + 8;
        showY = (tileY << 4) + 8;
        openOverlay(9);
    }

    // ================================================================
    //  物品格：商店、出售、使用、技能升级
    // ================================================================

    public final void setupShopGrid(int first, int last) {
        // Ids first to last inclusive: shop(1, 5) gives 1, 2, 3, 4 and 5; a last below first makes
        // a negative array size.
        int[] ids = new int[last - first + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = first + i;
        }
        openGrid(0, ids, 4);
    }

    public final void setupSellGrid() {
        openGrid(1, heldGoods(true), 4);
    }

    public final void setupUseGrid(int columns) {
        openGrid(2, heldGoods(false), columns);
    }

    public final void setupUpgradeGrid(int columns) {
        // Only spells whose magicLevels entry is 1 are listed.
        Vector v = new Vector();
        for (int i = 0; i < player.magicLevels.length; i++) {
            if (player.magicLevels[i] == 1) {
                v.addElement(new Integer(i));
            }
        }
        openGrid(3, toIds(v), columns);
    }

    // 持有的物品；出售时不含任务物品
    private int[] heldGoods(boolean sell) {
        Vector v = new Vector();
        for (int i = 0; i < player.itemCounts.length; i++) {
            // Every held good, in id order, except type 0 quest goods when selling.
            if (player.itemCounts[i] > 0 && !(sell && Goods.goodsList[i].type == 0)) {
                v.addElement(new Integer(i));
            }
        }
        return toIds(v);
    }

    private static int[] toIds(Vector v) {
        int[] ids = new int[v.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return ids;
    }

    // 刷新同一个格子时保留光标
    private void openGrid(int mode, int[] ids, int columns) {
        // Refreshing the grid that is already open keeps the cursor, reset to 0 if the list shrank
        // below it: after selling the last of three cells at cursor 2, it goes to 0.
        int keep = state == 6 ? cursor : 0;
        if (state != 6) {
            // Only a fresh grid opens an overlay, so nextState keeps the state under the first
            // grid.
            openOverlay(6);
        }
        gridMode = mode;
        gridIds = ids;
        gridColumns = columns;
        cursor = keep < ids.length ? keep : 0;
    }

    private void gridKeys() {
        int n = gridIds.length;
        if (isKeyPressed(KEY_SOFT_RIGHT)) {
            closeOverlay();
        } else if (n > 0) {
            // Left and right wrap through every cell; up and down move a row only when the target
            // cell exists, so with 4 columns and 6 cells, down from cell 1 goes to 5 and from cell
            // 2 is ignored.
            if (isKeyPressed(KEY_LEFT)) {
                cursor = (cursor + n - 1) % n;
            } else if (isKeyPressed(KEY_RIGHT)) {
                cursor = (cursor + 1) % n;
            } else if (isKeyPressed(KEY_UP) && cursor >= gridColumns) {
                cursor -= gridColumns;
            } else if (isKeyPressed(KEY_DOWN) && cursor + gridColumns < n) {
                cursor += gridColumns;
            } else if (isKeyPressed(KEY_FIRE)) {
                gridAction(gridIds[cursor]);
            }
        }
    }

    private void gridAction(int id) {
        if (gridMode == 3) {
            int shard = Goods.indexOf("魔力碎片");
            // An upgrade costs 40 魔力碎片, checked before upgradeMagic runs.
            if (player.itemCounts[shard] < 40) {
                showMessage("魔力碎片不足", 1);
                return;
            }
            player.upgradeMagic(id);
            // 最高等级由upgradeMagic拒绝，此时不扣碎片
            if (player.magicLevels[id] == 0) {
                player.itemCounts[shard] -= 40;
            }
            return;
        }
        Goods goods = Goods.goodsList[id];
        switch (gridMode) {
            case 0:
                // Price and weight are both checked first; the money comes off only after addItem
                // succeeds.
                if (player.stats[17] < goods.price) {
                    showMessage("银币不足", 1);
                } else if (!player.canAddItem(id, 1) || !player.addItem(id)) {
                    showMessage("负重不足", 1);
                } else {
                    player.stats[17] -= goods.price;
                    player.sortSlots();
                }
                break;
            case 1:
                // Selling the last copy of worn equipment takes it off first.
                if (player.itemCounts[id] == 1) {
                    takeOff(id);
                }
                player.itemCounts[id]--;
                // The sell price is stats[19] of the good, the value DataGen writes as the sell
                // price.
                player.stats[17] += goods.stats[19];
                // Goods with a slot value also lose their slot entry, the first one holding this
                // id.
                if (goods.stats[12] > 0) {
                    for (int i = 0; i < player.itemIds.length; i++) {
                        if (player.itemIds[i] == id) {
                            player.removeSlot(i);
                            player.sortSlots();
                            break;
                        }
                    }
                }
                // Rebuilds the sell list, keeping the cursor where it still fits.
                setupSellGrid();
                break;
            case 2:
                if (goods.type == 2) {
                    int free;
                    // Equipment toggles: worn gear comes off; otherwise it goes into the first
                    // empty slot, and if equipItem refuses, the slot is emptied again and 等级不够
                    // shown. With no empty slot nothing happens.
                    if (!takeOff(id) && (free = slotOf(-1)) != -1) {
                        player.equipped[free] = (byte) id;
                        if (!player.equipItem(id, true)) {
                            player.equipped[free] = -1;
                            showMessage("等级不够", 1);
                        }
                    }
                } else if (goods.type == 1 && goods.stats[12] == 0) {
                    // Type 1 goods without a slot value are consumed only when equipItem accepts
                    // them, then the grid is rebuilt.
                    if (player.equipItem(id, true)) {
                        player.itemCounts[id]--;
                        setupUseGrid(gridColumns);
                    } else {
                        showMessage("等级不够", 1);
                    }
                }
                break;
        }
    }

    private boolean takeOff(int id) {
        // False when not worn, which lets the use grid put the item on instead.
        int slot = slotOf(id);
        if (slot == -1) {
            return false;
        }
        player.equipped[slot] = -1;
        player.equipItem(id, false);
        return true;
    }

    // 装备槽中的位置；-1为空槽
    private int slotOf(int id) {
        // Searching for -1 finds the first empty slot.
        for (int i = 0; i < player.equipped.length; i++) {
            if (player.equipped[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // ================================================================
    //  脚本使用的NPC与怪物命令
    // ================================================================

    public static void spawnNpc(String name, int x, int y, int dir) {
        // An unknown name gives null and nothing is added.
        Npc npc = Npc.spawnNamed(name, x, y, dir);
        if (npc != null) {
            entities.addElement(npc);
        }
    }

    private static Npc findNpc(String name) {
        for (int i = 0; i < entities.size(); i++) {
            Object e = entities.elementAt(i);
            // Matches the first NPC of that name in entity order.
            if (e instanceof Npc && Npc.names[((Npc) e).typeId].equals(name)) {
                return (Npc) e;
            }
        }
        return null;
    }

    public static void removeNpc(String name) {
        Npc npc = findNpc(name);
        if (npc != null) {
            npc.remove();
        }
    }

    public static void setNpcState(String name, int s) {
        Npc npc = findNpc(name);
        if (npc != null) {
            npc.state = s;
        }
    }

    public static void moveNpc(String name, int x, int y) {
        Npc npc = findNpc(name);
        if (npc != null) {
            // Keeps the NPC's current direction.
            npc.placeAt(x, y, npc.direction);
        }
    }

    public final void spawnMonster(String name, int x, int y) {
        Monster monster = Monster.spawnByName(name, x, y);
        if (monster != null) {
            entities.addElement(monster);
        }
    }

    // 让指定名字（null为全部）的怪物开始追击
    public static void activateMonster(String name) {
        for (int i = 0; i < entities.size(); i++) {
            Object e = entities.elementAt(i);
            // A null name matches every monster.
            if (e instanceof Monster && (name == null || Monster.names[((Monster) e).typeId].equals(name))) {
                ((Monster) e).state = 1;
            }
        }
    }

    public static void activateAllMonsters() {
        activateMonster(null);
    }

    public static void setMapPosition(int x, int y, int dir) {
        player.placeAt(x, y, dir);
        // Centres the camera on the player, using half the 240 by 320 screen, 120 and 160.
        map.cameraX = player.posX - 120;
        map.cameraY = player.posY - 160;
    }

    public final void checkQuests() {
        // Runs quest.scr, which respawns training wolves on map 88 and finishes the bee hunt once
        // 5 are counted.
        script.load("/script/quest.scr");
    }

    public final void checkStartEvent() {
        // Fires once: startEventDone is saved with the game, so a reloaded game does not replay
        // it.
        if (player.stats[18] == 4 && startEventDone == 0) {
            startEventDone = 1;
            script.load("/script/start.scr");
        }
    }

    // ================================================================
    //  绘制
    // ================================================================

    protected final void paint(Graphics g) {
        // Same lock as the update; the fixed 240 by 320 area is cleared to black on each paint.
        synchronized (this) {
            g.setFont(font);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            switch (state) {
                case 0:
                    drawList(g, "", TITLE_ITEMS);
                    break;
                case 1: {
                    String[] items = new String[MENU_ITEMS.length];
                    System.arraycopy(MENU_ITEMS, 0, items, 0, items.length);
                    // Shows the current sound level after its menu item.
                    items[5] = MENU_ITEMS[5] + "：" + soundLevel;
                    drawList(g, "菜单", items);
                    break;
                }
                case 2:
                    g.setColor(0xFFFFFF);
                    g.drawString("载入中…", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 6:
                    drawGrid(g);
                    break;
                case 7:
                    drawPage(g);
                    break;
                case 18:
                    g.setColor(0xFFFFFF);
                    for (int i = 0; i < textLines.length; i++) {
                        g.drawString(textLines[i], 120, scrollY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                default:
                    drawWorld(g);
                    drawOverlay(g);
                    break;
            }
            if (transitionTimer > 0) {
                g.setColor(0);
                // The black band grows from the top: 64 pixels at a timer of 4, 256 at 1.
                g.fillRect(0, 0, 240, 320 * (5 - transitionTimer) / 5);
            }
            if (message != null) {
                // The message bar sits three lines above the bottom, over whatever state is drawn.
                int y = 320 - 3 * lineHeight;
                g.setColor(0x303030);
                g.fillRect(0, y, 240, lineHeight);
                g.setColor(0xFFFFFF);
                g.drawString(message, 120, y + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawWorld(Graphics g) {
        // Shifts the world 4 pixels right on even shake frames and left on odd ones; the HUD is
        // drawn after translating back and does not shake.
        int dx = shaking ? (shakeTimer % 2 == 0 ? 4 : -4) : 0;
        g.translate(dx, 0);
        map.render(g);
        g.setClip(0, 0, 240, 320);
        // 按posY从上到下绘制实体
        Entity[] list = new Entity[entities.size()];
        entities.copyInto(list);
        // Stable insertion sort on posY, so entities lower on screen draw later and over those
        // above, and ties keep list order.
        for (int i = 1; i < list.length; i++) {
            Entity e = list[i];
            int j = i - 1;
            for (; j >= 0 && list[j].posY > e.posY; j--) {
                list[j + 1] = list[j];
            }
            list[j + 1] = e;
        }
        for (int i = 0; i < list.length; i++) {
            list[i].draw(g);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((Spell) effects.elementAt(i)).draw(g);
        }
        // Layer 1 of the map goes over all entities and spells.
        map.drawLayer(g, 1);
        g.translate(-dx, 0);
        g.setClip(0, 0, 240, 320);
        if (floatTimer > 0) {
            drawNumber(0, g, floatValue, player.posX - map.cameraX, player.posY - map.cameraY - 50 + floatTimer);
            floatTimer--;
        }
        // HUD
        g.setColor(0);
        // The HUD reads stats 0 for level, 2 and 3 for HP and its maximum, 4 and 5 for MP and its
        // maximum, and 17 for money.
        g.fillRect(0, 0, 240, 2 * lineHeight);
        g.setColor(0xFFFFFF);
        g.drawString("Lv" + player.stats[0] + " HP " + player.stats[2] + "/" + player.stats[3], 2, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("MP " + player.stats[4] + "/" + player.stats[5] + " 银币 " + player.stats[17], 2, lineHeight + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x80FF80);
        if (holyTimer > 0) {
            g.drawString("圣水", 238, 1, Graphics.TOP | Graphics.RIGHT);
        }
        if (magicTimer > 0) {
            g.drawString("魔法石", 238, lineHeight + 1, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(0xFFFFFF);
        g.drawString("菜单", 2, 320, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawOverlay(Graphics g) {
        switch (state) {
            case 4: {
                // The box leaves room for 3 text lines; the portrait's bottom sits on the box top,
                // so it shows above the box.
                int top = 320 - 4 * lineHeight - 8;
                drawBox(g, top);
                if (portrait != null) {
                    g.drawImage(portrait, 4, top, Graphics.BOTTOM | Graphics.LEFT);
                }
                // Shows the 3 lines of page cursor.
                for (int i = 0; i < 3 && cursor * 3 + i < textLines.length; i++) {
                    g.drawString(textLines[cursor * 3 + i], 10, top + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                if (confirming && cursor >= (textLines.length - 1) / 3) {
                    g.drawString("是", 4, 318, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString("否", 236, 318, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            }
            case 5: {
                // The box grows upward with the number of choice lines.
                int top = 320 - textLines.length * lineHeight - 8;
                drawBox(g, top);
                for (int i = 0; i < textLines.length; i++) {
                    g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
                    g.drawString(textLines[i], 10, top + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 8: {
                // Centred on the screen's vertical middle, 160.
                int top = 160 - textLines.length * lineHeight / 2;
                g.setColor(0xFFFFFF);
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], 120, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 9:
                showSheet.drawAnimation(showAnim, g, showX - map.cameraX, showY - map.cameraY);
                break;
            case 10:
                g.setColor(0xFF0000);
                g.drawString("你倒下了", 120, 150, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString("按任意键继续", 120, 150 + lineHeight, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    private void drawBox(Graphics g, int top) {
        g.setColor(0x000040);
        // drawRect covers one pixel more than its width and height, so 235 and 317 - top line up
        // with the 236-wide fill.
        g.fillRect(2, top, 236, 318 - top);
        g.setColor(0xFFFFFF);
        g.drawRect(2, top, 235, 317 - top);
    }

    private void drawList(Graphics g, String title, String[] items) {
        g.setColor(0xFFFFFF);
        g.drawString(title, 120, 40, Graphics.TOP | Graphics.HCENTER);
        // Items are centred around y 160.
        int top = 160 - items.length * lineHeight / 2;
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(items[i], 120, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawPage(Graphics g) {
        g.setColor(0xFFFF00);
        g.drawString(textTitle, 120, 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        // Lines from cursor down, stopping at the screen bottom.
        for (int i = cursor, y = 4 + lineHeight; i < textLines.length && y < 320; i++, y += lineHeight) {
            g.drawString(textLines[i], 10, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawGrid(Graphics g) {
        g.setColor(0xFFFF00);
        g.drawString(GRID_TITLES[gridMode], 120, 2, Graphics.TOP | Graphics.HCENTER);
        // Square cells 220 / columns wide: 55 pixels with 4 columns, so cell 5 sits in column 1,
        // row 1, at x 65.
        int size = 220 / gridColumns;
        for (int i = 0; i < gridIds.length; i++) {
            int x = 10 + (i % gridColumns) * size;
            int y = 4 + lineHeight + (i / gridColumns) * size;
            int id = gridIds[i];
            Image icon = gridMode == 3 ? MagicTable.getImage(id) : Goods.getImage(id);
            if (icon != null) {
                g.drawImage(icon, x + size / 2, y + size / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            g.setColor(0xFFFFFF);
            if (gridMode == 0) {
                // Shop cells show the price, sell and use cells the held count, skill cells
                // nothing.
                g.drawString(String.valueOf(Goods.goodsList[id].price), x + size - 2, y + size, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (gridMode != 3) {
                g.drawString(String.valueOf(player.itemCounts[id]), x + size - 2, y + size, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // 装 marks equipment currently worn.
            if (gridMode == 2 && slotOf(id) != -1) {
                g.drawString("装", x + 2, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(i == cursor ? 0xFFFF00 : 0x808080);
            g.drawRect(x, y, size - 2, size - 2);
        }
        // Six lines from the bottom: the name and up to 4 description lines of the selected cell.
        int y = 320 - 6 * lineHeight;
        g.setColor(0xFFFFFF);
        if (gridIds.length > 0) {
            int id = gridIds[cursor];
            String[] lines;
            if (gridMode == 3) {
                g.drawString(MagicTable.names[id], 10, y, Graphics.TOP | Graphics.LEFT);
                lines = RecordStore2.wrapText(font, MagicTable.describe(id), wrapWidth);
            } else {
                g.drawString(Goods.goodsList[id].name, 10, y, Graphics.TOP | Graphics.LEFT);
                lines = Goods.describe(id, ALL_STATS);
            }
            for (int i = 0; i < lines.length && i < 4; i++) {
                g.drawString(lines[i], 10, y + (i + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawString("银币 " + player.stats[17], 2, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 238, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
