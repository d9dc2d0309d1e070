/*
 * Holds one tile map loaded from a resource, together with the camera over it, and paints it in
 * two ways: drawLayer paints either layer tile by tile straight to the screen, while render copies
 * the background layer out of an off-screen wrap-around buffer that is repainted only where the
 * visible tile range moves. loadMap fills the grid and adds map objects, then init resets the
 * camera and repaints the whole buffer, so render relies on a finished loadMap. follow eases the
 * camera toward the player and the draw methods clamp it to the map. save and load keep the map
 * id, camera and player tile position under the record name "map".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    // 相机视口坐标
    public int cameraX;
    /**
     * Top-left pixel of the view in map coordinates; follow can move it past the map edge, and
     * each draw path clamps it back.
     */
    public int cameraY;
    // 视口尺寸
    public int viewWidth;
    public int viewHeight;
    // 地图尺寸（像素）
    public int mapWidth;
    public int mapHeight;
    // 瓦片尺寸（像素）
    public int tileSize;
    // 地图尺寸（行数、列数）
    public int rowCount;
    public int colCount;
    // 瓦片贴图
    public Image tileImage;
    // 瓦片地图数据
    // 低8位：背景层图块序号+1；8-15位：上层图块序号+1
    // 24-27位：背景层绘制变换；30位：上层绘制变换
    public int[][] tileGrid;
    // 缓冲图形对象
    public Image buffer;
    /**
     * The buffer holds background tiles in a grid one tile larger than the view on each axis; tile
     * (col, row) lives in slot (col mod columns, row mod rows).
     */
    public Graphics bufferGraphics;
    // 相机跟随边距
    public int scrollMargin;
    public String mapName;
    // 地图编号
    public int mapId;

    public TileMap() {
        // follow keeps the player scrollMargin pixels from the view edge behind the direction of
        // travel.
        scrollMargin = 120;
        mapName = "NoName";
    }

    /**
     * 【保存】
     */
    public final void save() throws Exception {
        // Six ints in a fixed order; load reads them back in the same order, so both must change
        // together.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // 地图编号
        dataOutputStream.writeInt(mapId);
        // 相机坐标x,y
        dataOutputStream.writeInt(cameraX);
        dataOutputStream.writeInt(cameraY);
        // 玩家所在瓦片坐标与朝向
        dataOutputStream.writeInt(GameCanvas.player.getTileX());
        dataOutputStream.writeInt(GameCanvas.player.getTileY());
        dataOutputStream.writeInt(GameCanvas.player.direction);
        byte[] data = byteArrayOutputStream.toByteArray();
        RecordStore2.readWrite(false, data, "map");
    }

    /**
     * 【载入存档】
     * 
     * @throws Exception
     */
    public static void load() throws Exception {
        // A missing record is reported by throwing a plain Exception.
        byte[] data = RecordStore2.readWrite(true, null, "map");
        if (data == null) {
            throw new Exception();
        }
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

        // Nothing here moves the camera or the player; the values are only stored in savedState,
        // in save order.
        GameCanvas.instance.savedState = new int[] {
            dataInputStream.readInt(), // mapId
            dataInputStream.readInt(), // cameraX
            dataInputStream.readInt(), // cameraY
            dataInputStream.readInt(), // tileX
            dataInputStream.readInt(), // tileY
            dataInputStream.readInt(), // direction 朝向
        };
    }

    // 读取地图之后，初始化相关参数
    private void init() {
        // 相机聚焦(0, 0)
        cameraX = (cameraY = 0);
        
        // 计算地图像素尺寸：列数*16 × 行数*16
        mapWidth = colCount << 4;
        mapHeight = rowCount << 4;
        // 瓦片像素尺寸
        tileSize = 16;
        // 设置可视区域
        viewWidth = 240;
        viewHeight = 320;
        // 初始化cache：立即载入瓦片
        if (buffer == null) {
            // 瓦片缓存：比视口宽度+1个瓦片 和 高度+1个瓦片
            buffer = Image.createImage((viewWidth + tileSize) , (viewHeight + tileSize));
            // The buffer is created for the first map and reused for later ones: 256 by 336
            // pixels, i.e. 16 columns by 21 rows of slots.
            bufferGraphics = buffer.getGraphics();
        }
        // The full repaint is needed because render paints only tiles that newly enter the view.
        refreshCache();
    }

    /**
     * 【读取地图】
     * Load Map
     * 
     * @param mapId 地图编号
     */
    public final void loadMap(int mapId) {
        this.mapId = mapId;
        // A read failure is printed and skipped; init still runs, so the camera and buffer are
        // reset even for a map that did not load.
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                    "/map/" + mapId + ".map"));
            // 小于0时后跟地图名称和贴图路径
            short header = in.readShort();
            // A negative header means a name and a tile image path follow; otherwise mapName and
            // tileImage keep their previous values.
            if (header <0) {
                mapName = RecordStore2.readString(in);
                String sheetPath = RecordStore2.readString(in);
                tileImage = RecordStore2.loadImage("/map/" + sheetPath); // 读入贴图
            }
            // 读入地图大小（列数、行数）
            colCount = in.readShort();
            rowCount = in.readShort();
            // 读入瓦片像素尺寸
            tileSize = in.readByte();
            tileSize = in.readByte();
            // 初始化地图数据
            tileGrid = new int[rowCount][colCount];
            // 读取地图数据
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    // Row-major: each row holds colCount ints in the packed format described on
                    // tileGrid.
                    tileGrid[i][j] = in.readInt();
                }
            }
            // 读取地图对象
            short eventCount = in.readShort();
            for (int i = 0; i < eventCount; i++) {
                byte code = in.readByte();
                byte var = in.readByte();
                short x = in.readShort();
                short y = in.readShort();
                if (code == 25) {
                    // 宝箱
                    if (!GameCanvas.instance.newGameFlow) {
                        GameCanvas.entities.addElement(new Chest(x, y));
                    }
                    continue;
                }
                Tile.addTile(code, x, y, var);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        } 
        // TileMap初始化
        init();
    }

     /**
     * 【绘制地图】
     * Draw Map
     * 
     * @param g
     * @param layer 层级（1-上层 其他-背景层）
     */
    public final void drawLayer(Graphics g, int layer) {
        // Clamps the camera to 0 through map size minus view size; on a map narrower than the view
        // the upper bound is negative, so the camera ends up negative, which is why startCol and
        // startRow are clamped again below.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        
        if (cameraX > mapWidth - viewWidth) {
            cameraX = mapWidth - viewWidth;
        }
        
        if (cameraY > mapHeight - viewHeight) {
            cameraY = mapHeight - viewHeight;
        }
        
        int startCol = cameraX >> 4; // 瓦片X
        int startRow = cameraY >> 4; // 瓦片Y
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        // 16 columns and 21 rows cover the 240 by 320 view plus one partly shown tile on each
        // axis; the loops also stop at the map edge.
        int endCol = startCol + 15 + 1;
        int endRow = startRow + 20 + 1;
        int tileData = 0;
        int sX, sY;
        for (int row = startRow; row < endRow && row < rowCount; row++) {
            sY = (row << 4) - cameraY;
            for (int col = startCol; col < endCol && col < colCount; col++) {
                tileData = tileGrid[row][col];
                if (tileData != 0) {
                    sX = (col << 4) - cameraX;
                    // Upper layer: index from bits 8 to 15 minus 1; shifting the 0x70000000 mask
                    // right by 30 leaves only bit 30 as the transform.
                    if (layer == 1) {
                        // 上层图块
                        int img = ((tileData & 0xff00) >> 8) - 1;
                        int angle = (tileData & 0x70000000) >> 30;
                        // Tiles sit in one row of the tile image, so index n is the 16 by 16
                        // square at x = n*16, y = 0.
                        if (img > -1)
                            RecordStore2.drawRegion(g, tileImage, sX, sY, img << 4, 0, 16,
                                    16, angle);
                    } else {
                        // 背景层图块
                        int angle = (tileData & 0xf000000) >> 24;
                        // Background layer: index from the low byte minus 1, transform from bits
                        // 24 to 27; e.g. 0x0305 draws tile 4 here and tile 2 on the upper layer,
                        // and a stored index of 0 means no tile.
                        int img = (tileData & 0xff) - 1;
                        if (img > -1) {
                            RecordStore2.drawRegion(g, tileImage, sX, sY, img << 4, 0, 16,
                                    16, angle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the background view from the cache: first the tiles that newly came into range, then
     * the view copied out of the wrap-around buffer in up to four pieces.
     */
    public final synchronized void render(Graphics g) {
        // 确保相机坐标不超出边界
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
    
        if (cameraX > mapWidth - viewWidth) cameraX = mapWidth - viewWidth;
        if (cameraY > mapHeight - viewHeight) cameraY = mapHeight - viewHeight;
    
        // 计算需要显示的瓦片范围
        int startCol = cameraX >> 4;
        int startRow = cameraY >> 4;
        int endCol = (cameraX + viewWidth) >> 4;
        int endRow = (cameraY + viewHeight) >> 4;
    
        // 如果摄像机水平移动，进行缓冲区更新
        if (startCol != cachedLeft || endCol != cachedRight) {
            if (endCol > cachedRight) {
                loadTiles(cachedRight + 1, startRow, endCol, endRow);  // 向右加载瓦片
            } else if (startCol < cachedLeft) {
                loadTiles(startCol, startRow, cachedLeft - 1, endRow);  // 向左加载瓦片
            }
            cachedLeft = startCol;  // 更新缓存的左边界
            cachedRight = endCol;  // 更新缓存的右边界
        }
    
        // 如果摄像机垂直移动，进行缓冲区更新
        if (startRow != cachedTop || endRow != cachedBottom) {
            if (endRow > cachedBottom) {
                loadTiles(startCol, cachedBottom + 1, endCol, endRow);  // 向下加载瓦片
            } else if (startRow < cachedTop) {
                loadTiles(startCol, startRow, endCol, cachedTop - 1);  // 向上加载瓦片
            }
            cachedTop = startRow;  // 更新缓存的上边界
            cachedBottom = endRow;  // 更新缓存的下边界
        }
    
        // 计算缓冲区的坐标
        int bufferWidth = buffer.getWidth();
        int bufferHeight = buffer.getHeight();
        // The modulo maps camera pixels to buffer pixels; with width 256, cameraX 100 gives 100
        // and the right edge 340 gives 84.
        int srcOffsetX = cameraX % bufferWidth;
        int srcOffsetY = cameraY % bufferHeight;
        int endOffsetX = (cameraX + viewWidth) % bufferWidth;
        int endOffsetY = (cameraY + viewHeight) % bufferHeight;
    
        // A start offset not past the end offset means the view does not wrap on that axis.
        boolean fitsX = srcOffsetX <= endOffsetX;
        boolean fitsY = srcOffsetY <= endOffsetY;
    
        // 处理边界情况：相机完全在缓冲区内部
        if (fitsX && fitsY) {
            drawPart(g, srcOffsetX, srcOffsetY, viewWidth, viewHeight, 0, 0);
            return;
        }
    
        // 处理边界条件：跨越缓冲区边界
        if (fitsY) {
            // 上下不跨越，左右跨越（水平方向）
            int clipWidth = bufferWidth - srcOffsetX;
            // Horizontal wrap, for cameraX 100: buffer 100..255 goes to screen 0..155, then buffer
            // 0..83 to screen 156..239.
            drawPart(g, srcOffsetX, srcOffsetY, clipWidth, viewHeight, 0, 0);
            drawPart(g, 0, srcOffsetY, endOffsetX, viewHeight, clipWidth, 0);
            return;
        }
    
        if (fitsX) {
            // 左右不跨越，上下跨越（垂直方向）
            int clipHeight = bufferHeight - srcOffsetY;
            drawPart(g, srcOffsetX, srcOffsetY, viewWidth, clipHeight, 0, 0);
            drawPart(g, srcOffsetX, 0, viewWidth, endOffsetY, 0, clipHeight);
            return;
        }
    
        // 上下左右都跨越
        int clipWidth = bufferWidth - srcOffsetX;
        int clipHeight = bufferHeight - srcOffsetY;
        drawPart(g, srcOffsetX, srcOffsetY, clipWidth, clipHeight, 0, 0);
        drawPart(g, 0, srcOffsetY, endOffsetX, clipHeight, clipWidth, 0);
        drawPart(g, srcOffsetX, 0, clipWidth, endOffsetY, 0, clipHeight);
        drawPart(g, 0, 0, endOffsetX, endOffsetY, clipWidth, clipHeight);
    }
    
    // 绘制缓冲区的某一部分
    private void drawPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // The clip limits drawing to the destination rectangle, and the whole buffer is offset so
        // its pixel (srcX, srcY) lands on (destX, destY); the clip stays set after the call.
        g.setClip(destX, destY, width, height);
        g.drawImage(buffer, destX - srcX, destY - srcY, 0);
    }    

    /**
     * 【相机追踪 Camera Track】
     * 相机跟随，动画缓冲
     */
    public final void follow() {
        // Game state 17 freezes the camera.
        if (GameCanvas.instance.state == 17) {
            return;
        }
        // 【逼近（目标-当前）/4】
        switch (GameCanvas.player.direction) {
            case 0: // 0-上
                // Facing up, the target keeps the player viewHeight minus scrollMargin, i.e. 200
                // pixels, below the top edge.
                if (cameraY > GameCanvas.player.posY - (viewHeight - scrollMargin)) {
                    cameraY -= cameraY - (GameCanvas.player.posY - (viewHeight - scrollMargin)) >> 2;
                }
                break;

            case 1: // 1-下
                if (cameraY < GameCanvas.player.posY - scrollMargin) {
                    cameraY += GameCanvas.player.posY - scrollMargin - cameraY >> 2;
                }
                break;

            case 2: // 2-左
                if (cameraX > GameCanvas.player.posX - (viewWidth - scrollMargin)) {
                    cameraX -= cameraX - (GameCanvas.player.posX - (viewWidth - scrollMargin)) >> 2;
                }
                break;

            case 3: // 3-右
                if (cameraX < GameCanvas.player.posX - scrollMargin) {
                    cameraX += GameCanvas.player.posX - scrollMargin - cameraX >> 2;
                }
                break;
        }
    }

   // 缓存区涉及的变量
    public int cachedLeft, cachedRight, cachedTop, cachedBottom;  // 缓存的边界

    /**
     * Sets cachedLeft, cachedRight, cachedTop and cachedBottom to the inclusive tile range now
     * visible and paints that whole range into the buffer.
     */
    private void refreshCache() {
        // 确保相机坐标不超出边界
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
    
        if (cameraX > mapWidth - viewWidth) cameraX = mapWidth - viewWidth;
        if (cameraY > mapHeight - viewHeight) cameraY = mapHeight - viewHeight;
    
        // 计算初始缓存范围
        cachedLeft = cameraX >> 4;
        cachedTop = cameraY >> 4;
        cachedRight = (cameraX + viewWidth) >> 4;
        cachedBottom = (cameraY + viewHeight) >> 4;
    
        // 加载瓦片到缓存区
        loadTiles(cachedLeft, cachedTop, cachedRight, cachedBottom);
    }
    
    /**
     * Paints background tiles of an inclusive range into their wrapped buffer slots, raising
     * negative starts to 0 and skipping cells past the map.
     */
    private void loadTiles(int startCol, int startRow, int endCol, int endRow) {    
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
    
        // With the 256 by 336 buffer the slot grid is 16 by 21, so column 18 lands in slot 2, at x
        // 32.
        int colBound = buffer.getWidth() >> 4;
        int rowBound = buffer.getHeight() >> 4;

        for (int row = startRow; row <= endRow && row < rowCount; row++) {
            for (int col = startCol; col <= endCol && col < colCount; col++) {
                int tileData = tileGrid[row][col];
                // A cell value of 0, or a background index of 0, draws nothing.
                if (tileData != 0) {
                    int angle = (tileData & 0xf000000) >> 24;
                    int img = (tileData & 0xff) - 1;
                    if (img > -1) {
                        int destX = (col % colBound) << 4;
                        int destY = (row % rowBound) << 4;
            
                        // 使用瓦片数据绘制
                        RecordStore2.drawRegion(
                            bufferGraphics,
                            tileImage,
                            destX,
                            destY,
                            img << 4,
                            0,
                            tileSize,
                            tileSize,
                            angle
                        );                            
                    }
                }
            }
        }
    }

}
