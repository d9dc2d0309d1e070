import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile extends Entity {

	public static Hashtable imageCache = new Hashtable();

	public int layer2;
	public static void addTile(int cellId, int x, int y, int layer) {
		Integer key = new Integer(cellId);
		Image imgparts;
		if (!imageCache.containsKey(key)) {
			imgparts = RecordStore2.loadImage("/map/cell/"+ cellId);
			imageCache.put(key, imgparts);
		} else {
			imgparts = (Image) imageCache.get(key);
		}
		Tile tile = new Tile(key, x, y + imgparts.getHeight(), layer);
		tile.width = imgparts.getWidth();
		tile.height = imgparts.getHeight();
		GameCanvas.entities.addElement(tile);
	}

	public int width;
	public int height;
	public int screenX;
	public int screenY;
	public Integer cellId;

	private Tile(Integer cellId, int x, int y, int layer) {
		this.posX = x;
		this.posY = y;
		this.layer2 = layer;
		this.cellId = cellId;
	}

	public final void draw(Graphics g) {
		Image imgparts = (Image) imageCache.get(cellId);
		if (imgparts != null) {
			screenX = posX - GameCanvas.map.cameraX;
			screenY = posY - GameCanvas.map.cameraY - height;
			if ((screenX + width <= 0) || (screenY + height <= 0)
					|| (screenX >= 240)
					|| (screenY >= 320)) {
				return;
			}
			RecordStore2.drawRegion(g, imgparts, screenX, screenY, 0, 0, width,
					height, layer2);//绘图

		}
	}

	public final void update() {
	}
}
