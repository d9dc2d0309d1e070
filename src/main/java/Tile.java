/*
 * Handles map cell graphics. addTile loads each cell image once into a shared cache and adds a
 * sized tile to the entity list. draw culls tiles outside a 240 by 320 view before drawing.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile extends Entity {

	public static Hashtable imageCache = new Hashtable();

	public int transform;
	public static void addTile(int cellId, int x, int y, int transform) {
		Integer key = new Integer(cellId);
		Image image;
		if (!imageCache.containsKey(key)) {
			image = RecordStore2.loadImage("/map/cell/"+ cellId);
			imageCache.put(key, image);
		} else {
			image = (Image) imageCache.get(key);
		}
		// posY stores the tile's bottom edge, so draw subtracts height again. For example, y 100
		// with a 32-pixel image gives posY 132.
		Tile tile = new Tile(key, x, y + image.getHeight(), transform);
		tile.width = image.getWidth();
		tile.height = image.getHeight();
		GameCanvas.entities.addElement(tile);
	}

	public int width;
	public int height;
	public int screenX;
	public int screenY;
	public Integer cellId;

	private Tile(Integer cellId, int x, int y, int transform) {
		this.posX = x;
		this.posY = y;
		this.transform = transform;
		this.cellId = cellId;
	}

	public final void draw(Graphics g) {
		Image image = (Image) imageCache.get(cellId);
		if (image != null) {
			screenX = posX - GameCanvas.map.cameraX;
			screenY = posY - GameCanvas.map.cameraY - height;
			// Skips drawing when no part of the tile overlaps the screen.
			if ((screenX + width <= 0) || (screenY + height <= 0)
					|| (screenX >= 240)
					|| (screenY >= 320)) {
				return;
			}
			RecordStore2.drawRegion(g, image, screenX, screenY, 0, 0, width,
					height, transform);//绘图

		}
	}

	public final void update() {
	}
}
