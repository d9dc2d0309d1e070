/*
 * Holds per-type NPC tables read from a binary resource (names, sprite, portrait and script names)
 * plus one saved byte flag per type, and creates NPC instances placed on a 16-pixel tile grid.
 * loadTables must run before spawning or lookup, since findIndex scans names. Each update advances
 * the sprite and loads the type's dialogue script once per contact, when the player touches the
 * NPC while facing direction 0 with state below 2.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Walker {

	public static String[] names;
	public static String[] spriteNames;     // 对话者 贴图
	public static String[] imageNames;      // 对话者 头像
	public static String[] scriptNames;     // 对话脚本
	public static byte[] flags;
	private Npc() {
	}

	private static void initFlags() {
		flags = new byte[names.length];
	}

	public static void saveFlags() {
		RecordStore2.readWrite(false, flags, "npc");
	}

	/**
	 * Copies only as many bytes as both arrays hold, so a shorter or longer stored array leaves
	 * the rest as it was. When the read returns null, flags is replaced by a new all-zero array.
	 */
	public static void loadFlags() {
		byte[] temp;
		if ((temp = RecordStore2.readWrite(true, flags, "npc")) != null) {
			for (int loop = 0; loop < temp.length && loop < flags.length; loop++) {
				flags[loop] = temp[loop];
			}
		} else {
			initFlags();
		}
	}

	public static void loadTables() {
		DataInputStream in = new DataInputStream("".getClass()
				.getResourceAsStream("/npc/npc.bin"));
		try {
			flags = new byte[in.readByte()];
			names = new String[flags.length];
			spriteNames = new String[flags.length];
			imageNames = new String[flags.length];
			scriptNames = new String[flags.length];
			for (int loop = 0; loop < flags.length; ++loop) {
				names[loop] = RecordStore2.readString(in);
				spriteNames[loop] = RecordStore2.readString(in);
				imageNames[loop] = RecordStore2.readString(in);
				scriptNames[loop] = RecordStore2.readString(in);
			}
			in.close();

		} catch (Exception ex) {
		}
	}

	public static Npc spawnNamed(String name, int x, int y, int dir) {
		int idx = findIndex(name);
		return spawn(idx, x, y, dir);
	}

	private static Npc spawn(int idx, int x, int y, int dir) {
		Npc npc;
		if (idx <= -1 || idx >= names.length) {
			return null;
		}
		npc = new Npc();
		npc.typeId = idx;
		npc.direction = (npc.state = dir);
		// Converts tile coordinates to the pixel centre of the tile: tile 3 gives 3*16+8 = 56.
		npc.posX = (x << 4) + 8;
		npc.posY = (y << 4) + 8;
		npc.sprite = new SpriteSheet("/npc/" + spriteNames[idx]);
		return npc;
	}

	// 查找 对象
	public final static int findIndex(String name) {
		for (int loop = 0; loop < names.length; ++loop) {
			if (name.equals(names[loop])) {
				return loop;
			}
		}
		return -1;
	}

	public final static Image loadIcon(String name) {
		int idx = findIndex(name);
		if (idx == -1) {
			return RecordStore2.loadImage("/npc/hero.png");
		} else {
			return RecordStore2.loadImage("/npc/" + imageNames[idx]);
		}
	}

	public final void draw(Graphics g) {
		int ex = this.posX - GameCanvas.map.cameraX;
		int ey = this.posY - GameCanvas.map.cameraY;
		this.sprite.drawAnimation(this.state, g, ex, ey);
	}
	public int extra;
	public SpriteSheet sprite;
	public boolean talked = false;

	public final void update() {
		this.sprite.advance(this.state, 1);
		this.frame = this.sprite.getAnimation(0);
		// talked resets whenever contact ends, so walking away and back triggers the script again.
		if ((GameCanvas.player.direction != 0) || (!collidesWith(GameCanvas.player))
				|| (GameCanvas.player.state >= 2)) {
			talked = false;
		} else if (!talked) {
			GameCanvas.instance.script.load("/npc/" + scriptNames[typeId]);
			talked = true;
		}
	}

	// 移除
	public final void remove() {
		GameCanvas.entities.removeElement(this);
		GameCanvas.entityIndex--;
		// Also evicts this sprite's entry from the shared SpriteSheet cache, which is keyed by its
		// path.
		SpriteSheet.imageCache.remove(this.sprite.path);
	}
}
