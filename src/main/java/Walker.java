/**
 * Gives map walkers tile movement on 16-pixel tiles, where a tile's centre is tile*16+8 and
 * directions 0 to 3 move up, down, left and right. canMove unpacks the frame box from a long of
 * four 16-bit fields (x offset, y offset, width, height). It then probes three points along the
 * leading edge, shifted by speed, and blocks the move if any probed tile is negative or outside
 * tileGrid. moveForward moves only when that test passes, while moveBy uses canMove(false), which
 * never blocks. planSteps turns the route entry at routeIndex, packed as (tileY<<16)|tileX, into
 * per-step directions, x first and then y.
 */
public abstract class Walker extends Entity{
	
	public int state=0;
	public int direction=0;
	public int speed=2;
	public Animation frame;
	public int[] route;
	
	public int[] steps;
    public int stepIndex=0;
    public int savedX,savedY;
    
	public int targetX,targetY;
	public int routeIndex;

	public int stepsPerTile=4;
	
	public final void placeAt(int map_x,int map_y,int dir){
		posX=(map_x<<4)+8;
		posY=(map_y<<4)+8;
		this.direction=dir;
	}
	public final boolean canMove(boolean check){
		long rect;
		short px,py,pw,ph;
		int[][] coords=new int[3][2];
		if(frame!=null){
			rect = frame.nextFrameBox();
			px=(short)((rect>>>48)&0xFFFF);
			py=(short)((rect>>>32)&0xFFFF);
			pw=(short)((rect>>>16)&0xFFFF);
			ph=(short)((rect>>>0)&0xFFFF);

			switch(direction){
			case 0:
				coords[0][0]=(posX+px)>>4;
				coords[0][1]=(posY+py-speed)>>4;
				coords[1][0]=(posX+px+(pw>>1))>>4;
				coords[1][1]=coords[0][1];
				coords[2][0]=(posX+px+pw)>>4;
				coords[2][1]=coords[0][1];
				break;
			case 1:
				coords[0][0]=(posX+px)>>4;
				coords[0][1]=(posY+py+ph+ speed)>>4;
				coords[1][0]=(posX+px+(pw>>1))>>4;
				coords[1][1]=coords[0][1];
				coords[2][0]=(posX+px+pw)>>4;
				coords[2][1]=coords[0][1];
				break;
			case 2:
				coords[0][0]=(posX+px-speed)>>4;
				coords[0][1]=(posY+py)>>4;
				coords[1][0]=coords[0][0];
				coords[1][1]=(posY+py+(ph>>1))>>4;
				coords[2][0]=coords[0][0];
				coords[2][1]=(posY+py+ph)>>4;
				break;
			case 3:
				coords[0][0]=(posX+px+pw+speed)>>4;
				coords[0][1]=(posY+py)>>4;
				coords[1][0]=coords[0][0];
				coords[1][1]=(posY+py+(ph>>1))>>4;
				coords[2][0]=coords[0][0];
				coords[2][1]=(posY+py+ph)>>4;
				break;
			}
			if(check){
				for(int i=0;i<3;++i){
					int flag=-1;
					try{
						flag=GameCanvas.map.tileGrid[coords[i][1]][coords[i][0]];
					}catch(RuntimeException e){
					}
					if(flag<0){
						return false;
					}
				}
		    }
		}
		return true;
	}
	/**
	 * Being on the same tile counts as a hit before any box test. If either walker has no
	 * frame, it never collides.
	 */
	public final boolean collidesWith(Walker other){
		if(this.getTileX()==other.getTileX()&&this.getTileY()==other.getTileY()){
			return true;
		}
		if(frame==null){
			return false;
		}
		long rect;
		int px,py,pw,ph;
		rect = frame.nextFrameBox();
		// A signed shift keeps the top field's sign as a negative x offset; the y offset is
		// read as a signed short, as in canMove.
		px=(int)(rect>>48);
		py=(short)((rect>>>32)&0xFFFF);
		pw=(int)((rect>>>16)&0xFFFF);
		ph=(int)((rect>>>0)&0xFFFF);
		int sx=posX+px, sy=posY+py, sw=pw, sh=ph;
		if(other.frame!=null){
			rect = other.frame.nextFrameBox();
			px=(int)(rect>>48);
			py=(short)((rect>>>32)&0xFFFF);
			pw=(int)((rect>>>16)&0xFFFF);
			ph=(int)((rect>>>0)&0xFFFF);
			int ox=other.posX+px, oy=other.posY+py, ow=pw, oh=ph;
			return RecordStore2.intersects(sx, sy, sw, sh, ox, oy, ow, oh);
		}else{
			return false;
		}
	}
	public final boolean moveForward(boolean check,int distance){
		if(canMove(check)){
			switch(direction){
				case 0:
					posY-=distance;
					break;
				case 1:
					posY+=distance;
					break;
				case 2:
					posX-=distance;
					break;
				case 3:
					posX+=distance;
					break;
			}
			return true;
		}
		return false;
	}
	public final void moveBy(int dir,int dist){
		if(canMove(false)){
			switch(dir){
				case 0:
					posY-=dist;
					break;
				case 1:
					posY+=dist;
					break;
				case 2:
					posX-=dist;
					break;
				case 3:
					posX+=dist;
					break;
				default:
					break;
			}
		}
	}
	public void startMoving(){
	}
	public final void planSteps(){
		int targetTileY=route[routeIndex]>>>16;
		int targetTileX=route[routeIndex]&0xFFFF;
		int curTileX=getTileX();
		int curTileY=getTileY();
		int stepCount=(Math.abs(curTileX-targetTileX)+
				Math.abs(curTileY-targetTileY))*stepsPerTile;
		steps=new int[stepCount];
		int si=0;
		if(curTileX!=targetTileX){
			for(int i=0;i<stepsPerTile*Math.abs(curTileX-targetTileX);++i){
				steps[si++]=curTileX<=targetTileX?3:2;
			}
		}
		if(curTileY!=targetTileY){
			for(int i=0;i<stepsPerTile*Math.abs(curTileY-targetTileY);++i){
				steps[si++]=curTileY<=targetTileY?1:0;
			}
		}
		stepIndex=0;
		if(routeIndex<route.length-1){
			routeIndex++;
		}
	}

}
