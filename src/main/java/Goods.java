/*
 * Loads the item table from a binary resource into static arrays, then serves lookups by name,
 * cached images and wrapped description text. load must run before the other static methods, since
 * each of them reads goodsList. Each record holds a name, an image id, a type, a price and 23
 * signed shorts of stats.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Goods {

	public static Hashtable imageCache = new Hashtable();//用于存放物品图片
	public static Goods[] goodsList;//包含所有的物品数据
	/**
	 * Holds the first goodsList index for each of types 0 to 2, and stays -1 for a type that no
	 * item uses. A type outside 0 to 2 makes load throw at that record, which leaves the later
	 * records unfilled.
	 */
	public static int[] firstIndexByType={-1,-1,-1};
	public String name;//商品名
	public int type; // 物品类型，0-任务物品
	public int price;
	public int imageId;
	public short[] stats = new short[23];
	public static String[] statNames = {"生命", "生命上限", "魔法", "魔法上限",
			"力量", "体力", "体力上限", "敏捷", "幸运", "价格", "价格", "等级", "攻击力", "防御力", };


	//加载数据
	public static void load() {
		DataInputStream in =new DataInputStream("".getClass().getResourceAsStream("/goods/goods.bin"));//读取商品文件

		try {
			Goods.goodsList = new Goods[in.readShort()];//创建物品的数量
			for (int loop = 0; loop < Goods.goodsList.length; loop++) {//读取物品数据
				Goods goods = new Goods();
				goods.name = RecordStore2.readString(in);//读取物品名称
				goods.imageId = in.readShort();//读取物品图片ID
				goods.type = in.readShort();//读取物品类型
				goods.price = in.readShort();//读取物品价格
				if(Goods.firstIndexByType[goods.type]==-1){//获得每种类型第一个索引
					Goods.firstIndexByType[goods.type] = loop;
				}
				for (int loop2 = 0; loop2 < 23; loop2++) {
					goods.stats[loop2] = in.readShort();//读取物品附加属性
				}
				Goods.goodsList[loop] = goods;//把物品存放进goodsList数组
			}
			in.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static int indexOf(String name) {
		for (int loop = 0; loop < Goods.goodsList.length; ++loop) {
			if (Goods.goodsList[loop].name.equals(name)) {//按名称查找物品
				return loop;
			}
		}
		return -1;
	}

	public static Image getImage(int idx) {
		// The cache is keyed by the goodsList index, not the image id, so two items sharing an
		// image each load it once.
		Integer id=new Integer(idx);
		if (Goods.imageCache.containsKey(id)) {
			return (Image) Goods.imageCache.get(id);
		}
		Image img = RecordStore2.loadImage(
				"/goods/" + goodsList[idx].imageId);
		Goods.imageCache.put(id, img);
		return img;
	}

	public static String[] describe(int index, int[] stats) {
		Goods goods = Goods.goodsList[index];
		StringBuffer sb = new StringBuffer();
		if (goods.type != 0) {
			if(index==indexOf("魔力碎片")){
				sb.append("上古遗留的魔法碎片，提供1魔点，升级技能用。 ");
			}else if(index==indexOf("清馨丸")){
				sb.append(" ");
			}else if(index==indexOf("圣水")){
				sb.append("携带可自动满血，累计补6000。 ");
			}else if(index==indexOf("魔法石")){
				sb.append("携带可自动满法力，累计补3000。 ");
			}

			for (int loop = 0; loop < stats.length; ++loop) {
				if (stats[loop] < 9) {
					// Codes below 9 read a pair: the value at code*2, and a flag at code*2+1 that
					// chooses points or percent. For example, code 4 reads stats[8] and stats[9].
					// Codes 9 and up read one value at code+9, so code 11 reads stats[20].
					if (goods.stats[stats[loop] << 1] > 0) {
						sb.append(statNames[stats[loop]]);
						sb.append(':');
						sb.append(goods.stats[(stats[loop] << 1)]);
						if (goods.stats[((stats[loop] << 1) + 1)] == 0) {
							sb.append("点");
						} else {
							sb.append("%");
						}
						sb.append(" ");
					}
				} else if (goods.stats[(9 + stats[loop])] > 0) {
					sb.append(statNames[stats[loop]]);
					sb.append(':');
					sb.append(goods.stats[(9 + stats[loop])]);
					if ((stats[loop] == 9) || (stats[loop] == 10)) {
						sb.append("银币");
					}
					sb.append(" ");
				}
			}
			// Drops the trailing space left after the last appended part.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		} else {
			sb.append("任务物品");
			sb.append(" ");
		}

		return RecordStore2.wrapText(GameCanvas.font, sb.toString(), 120);
	}
}
