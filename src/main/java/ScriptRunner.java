import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class ScriptRunner {

	private int pc = 0; // 当前执行的指令
	private int jumpTarget; // 需要跳转执行的语句
	private String[] script = null; // 执行脚本内容
	public boolean waiting; // 是否等待玩家操控
	public int[] registers = new int[20];// 存放计算结果，它的索引从零开始
	public int[] counters = new int[10];// 计数器

	private int compareResult; // 比较结果
	public GameCanvas game;

	public ScriptRunner(GameCanvas canvas) {
		game = canvas;
	}

	// 装载脚本
	public final synchronized void load(String res) {
		if (res.indexOf(".scr") == -1) {
			res +=".scr";
		}
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(res));
		try {
			this.script = new String[in.readShort()];
			for (int loop = 0; loop < this.script.length; loop++) {
				this.script[loop] = RecordStore2.readString(in);
			}
			this.pc = 0;
			this.waiting = false;
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 解析操作数的值 B F G H L M N R V
	private int evalOperand(String str) {
		int retVal = 0;
		char kind = str.charAt(0);
		String argu = str.substring(1);
		int idx;
		switch (kind) {//根据不同的语句对象来做相应的功能
		case 'H':
			idx = Hero.indexOfStat(argu);
			if (idx != -1)
				retVal = GameCanvas.player.stats[idx];
			break;
		case 'B':
			idx = Goods.indexOf(argu);
			if (idx != -1)
				retVal = GameCanvas.player.itemCounts[idx];
			break;
		case 'V':
			idx = Integer.parseInt(argu);// 返回计数器的值
			if ((kind >= 0) && (idx < 10)) {
				retVal = this.counters[idx];
			}
			break;
		case 'G':
			idx = Monster.indexOfName(argu);
			if (idx != -1)
				retVal = Monster.killCounts[idx];
			break;
		case 'R':
			idx = Integer.parseInt(argu);
			if ((kind >= 0) && (idx < this.registers.length)) {
				retVal = this.registers[idx];
			}
			break;
		case 'N':
			idx = Npc.findIndex(argu);
			if (idx != -1)
				retVal = Npc.flags[idx];
			break;
		case 'M':
			retVal = GameCanvas.map.mapId; // 返回地图的ID
			break;
		case 'L':
			retVal = (short) Integer.parseInt(argu); //L L123
			break;
		case 'F':
			idx = MagicTable.indexOf(argu);
			if (idx != -1)
				retVal = GameCanvas.player.magicLevels[idx];
			break;
		}
		return retVal;
	}

	// 给对象赋值
	private void assignVar(String str, char op, int value) {
		char kind = str.charAt(0);
		String argu = str.substring(1);
		int idx;
		switch (kind) {
		case 'H':
			if ((idx = Hero.indexOfStat(argu)) != -1) {
				switch (op) {
				case '\r':
					GameCanvas.player.stats[idx] -= 1;
					break;
				case '\f':
					GameCanvas.player.stats[idx] += 1;
					break;
				case '\t':
					GameCanvas.player.stats[idx] = value;
				}
			}
			break;
		case 'D':
			GameCanvas.player.direction = value;
			break;
		case 'B':
			if ((idx = Goods.indexOf(argu)) != -1)
				switch (op) {
				case '\r':
					GameCanvas.player.itemCounts[idx] -= 1;
					break;
				case '\f':
					GameCanvas.player.itemCounts[idx] += 1;
					break;
				case '\t':
					GameCanvas.player.itemCounts[idx] = (byte) value;
					break;
				}
			break;
		case 'V':
			idx = Integer.parseInt(argu);
			if ((kind >= 0) && (idx < this.counters.length)) {
				switch (op) {
				case '\r':
					this.counters[idx] -= 1;
					break;
				case '\f':
					this.counters[idx] += 1;
					break;
				case '\t':
					this.counters[idx] = value;
				}
			}
			break;
		case 'N':
			if ((idx = Npc.findIndex(argu)) != -1)
				switch (op) {
				case '\r':
					Npc.flags[idx] -= 1;
					break;
				case '\f':
					Npc.flags[idx] += 1;
					break;
				case '\t':
					Npc.flags[idx] = (byte) value;
				}
			break;
		case 'G':
			if ((idx = Monster.indexOfName(argu)) != -1)
				switch (op) {
				case '\r':
					Monster.killCounts[idx] -= 1;
					break;
				case '\f':
					Monster.killCounts[idx] += 1;
					break;
				case '\t':
					Monster.killCounts[idx] = (byte) value;
				}
			break;
		case 'R':
			idx = Integer.parseInt(argu);// 寄存器索引
			if ((kind >= 0) && (idx < this.registers.length)) {
				switch (op) {
				case '\r':
					this.registers[idx] -= 1;
					break;
				case '\f':
					this.registers[idx] += 1;
					break;
				case '\t':
					this.registers[idx] = value;
				}
			}
			break;
		case 'F':
			if ((idx = MagicTable.indexOf(argu)) != -1) {
				switch (op) {
				case '\r':
					GameCanvas.player.magicLevels[idx] -= 1;
					break;
				case '\f':
					GameCanvas.player.magicLevels[idx] += 1;
					break;
				case '\t':
					GameCanvas.player.magicLevels[idx] = (byte) value;
				}
			}
			break;
		}
	}

	// 计算表达式
	private void calculate(String str, char op) {
		int value = 0;
		int comma = str.indexOf(',');
		String argu1 = str.substring(1, comma);
		String argu2 = str.substring(comma + 1); // 获得第二个参数
		int value1 = evalOperand(argu1); // 第一个参数解析成值
		int value2 = evalOperand(argu2);
		switch (op) {
		case '\b':
			compareResult = value1 - value2;
			break;
		case '\n':
			this.registers[0] = (value1 + value2);
			break;
		case '\u000E':
			this.registers[2] = (value1 * value2);
			break;
		case '\u000F':
			this.registers[3] = (value1 / value2);
			break;
		case '\u000B':
			this.registers[1] = (value1 - value2);
			break;
		}
	}

	// 执行一条脚本命令
	public final synchronized void step() {
		if (waiting||this.script == null ||this.pc >=this.script.length)
		{
			return;
		}
		String cmd = this.script[this.pc];
		char op = cmd.charAt(0);
		int comma;
		switch (op) {
		case '\n': //+
			calculate(cmd, op);
			this.pc += 1;
			break;
		case ')':
			if (cmd.charAt(1) == '\006') {
				game.checkStartEvent();
			} else if (cmd.charAt(1) == '\003' || cmd.charAt(1) != '\005') {
				game.clearDialog();
			} else {
				game.askWearEquipment();
			}
			this.pc += 1;
			break;
		case '\'':
			this.game.showMainMenu(false);//显示菜单
			this.pc += 1;
			break;
		case '\t': //=
		{
			comma = cmd.indexOf(',');//返回“，”索引
			int value = evalOperand(cmd.substring(comma + 1));
			assignVar(cmd.substring(1, comma), op, value);//分配变量
			this.pc += 1;
		}
		break;
		case '\f':
		case '\r':
			assignVar(cmd.substring(1), op, 0);
			this.pc += 1;
			break;
		case '\b': // 比较
			calculate(cmd, op);
			this.pc += 1;
			break;
		case '\u0002': // 等于时跳转
			jumpTarget = cmd.charAt(1);//第二个字符
			if (this.compareResult == 0) {
				this.pc = jumpTarget;
			} else {
				this.pc += 1;
			}
			break;
		case '\u0003': // 不等于时跳转
			jumpTarget = cmd.charAt(1);
			if (this.compareResult != 0)
			{
				this.pc = jumpTarget;
			} else {
				this.pc += 1;
			}
			break;
		case '\u0004': // 大于时跳转
			jumpTarget = cmd.charAt(1);
			if (this.compareResult > 0) {

				this.pc = jumpTarget;
			} else {
				this.pc += 1;
			}
			break;
		case '\u0005': // 小于时跳转
			jumpTarget = cmd.charAt(1);
			if (this.compareResult < 0) {
				this.pc = jumpTarget;
			} else {
				this.pc += 1;
			}
			break;
		case '\u0006': // 小于等于时跳转
			jumpTarget = cmd.charAt(1);
			if (this.compareResult <= 0) {

				this.pc = jumpTarget;
			} else {
				this.pc += 1;
			}
			break;
		case '\u0007': // 大于等于时跳转
			jumpTarget = cmd.charAt(1);
			if (this.compareResult >= 0) {
				this.pc = jumpTarget;
			} else {
				this.pc += 1;
			}
			break;
		case '\u0001': // 无条件跳转
			this.pc = (cmd.charAt(1)); //跳转到第二个字符
			break;
		case '\u000E': // 乘
			calculate(cmd, op);
			this.pc += 1;
			break;
		case '\u000F': // 除
			calculate(cmd, op);
			this.pc += 1;
			break;
		case '\u0010': // 结果存入R4
			this.registers[4] = RecordStore2.randomInt(cmd.charAt(1), cmd.charAt(2));
			this.pc += 1;
			break;
		case '\0': // 空指令
			this.pc += 1;
			break;
		case '\013': // 减
		{
			calculate(cmd, op);
			this.pc += 1;
		}
		break;
		case '(': // 修改NPC头像
		{
			comma = cmd.lastIndexOf(',');
			String name = cmd.substring(1, comma);
			String img = cmd.substring(comma + 1);
			int idx;
			if ((idx = Npc.findIndex(name)) != -1) {
				Npc.imageNames[idx] = img;
			}
			this.pc += 1;
		}
		break;
		case '\u001C':
			this.game.spawnMonster(cmd.substring(3),
					cmd.charAt(1), cmd.charAt(2));
			this.pc += 1;
			break;
		case '\"':
			GameCanvas.spawnNpc(cmd.substring(4), cmd.charAt(1),
					cmd.charAt(2), cmd.charAt(3));
			this.pc += 1;
			break;
		case '#': {
			this.game.setupShopGrid(cmd.charAt(1), cmd.charAt(2));
			this.pc += 1;
			this.waiting = true;
			break;
		}
		case '$': //出售面板
			this.game.setupSellGrid();
			this.pc += 1;
			this.waiting = true;
			break;
		case '%': //返回
			return;
		case '&':
			this.game.showSprite(cmd.charAt(1),
					cmd.charAt(2), cmd.charAt(3), cmd
					.substring(4));
			this.pc += 1;
			this.waiting = true;
			break;
		case '\u001E': //走动
			GameCanvas.player.moveTo(cmd.charAt(1), cmd.charAt(2));
			this.waiting = true;
			this.pc += 1;
			break;
		case '\u001A': //移除NPC
			GameCanvas.removeNpc(cmd.substring(1));
			this.pc += 1;
			break;
		case '\u001B':
			GameCanvas.setNpcState(cmd.substring(2),
					cmd.charAt(1));
			this.pc += 1;
			break;
		case '\u001D':
			//激活怪物
			if (cmd.substring(1).equals("ALL")) {
				GameCanvas.activateAllMonsters();
			} else {
				GameCanvas.activateMonster(cmd
						.substring(1));
			}
			this.pc += 1;
			break;
		case '\u001F': {
			this.game.showChoiceLines(cmd.substring(1));//选择对话
			this.waiting = true;
			this.pc += 1;
			break;
		}
		case '!':
			this.game.loading = true;
			this.pc += 1;
			break;
		case '+': // 新建连接
			try {
				GameCanvas.midlet.platformRequest("http://"
						+ cmd.substring(1));
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
			}
			this.pc += 1;
			break;
		case '\u0013':
			GameCanvas.setMapPosition(cmd.charAt(1), cmd
					.charAt(2), cmd.charAt(3));
			this.pc += 1;
			break;
		case '\u0018':
			if (cmd.charAt(1) == 'B')
			{
				GameCanvas.player.addItemWithValue(Goods.indexOf(cmd.substring(2)), 500);
				GameCanvas.player.sortSlots();
			}
			else
				TaskTable.activate(cmd.substring(1));
			this.pc += 1;
		break;
		case '\u0019':
			TaskTable.reset(cmd.substring(1));
			this.pc += 1;
			break;
		case '*':
			this.game.showMessage(cmd.substring(1), 1);
			this.pc += 1;
			break;
		case '\u0012':
			String npcName = cmd.substring(2, 2 + cmd.charAt(1));
			char x = cmd.charAt(2 + cmd.charAt(1));
			char y = cmd.charAt(3 + cmd.charAt(1));
			cmd.charAt(4 + cmd.charAt(1));
			GameCanvas.moveNpc(npcName, x, y);
			this.pc += 1;
			break;
		case '\u0011':
			String argu = cmd.substring(1);
			if ((argu.charAt(0) == 'M') && (argu.charAt(1) != 'M'))
			{
				this.game.showMessage(argu.substring(1), 1);
			} else {
				this.game.showTextDialog(argu, false);
			}
			this.pc += 1;
			this.waiting = true;
			break;
		case '\u0015': //滚动文字
			if (cmd.charAt(1) == 'M') {
				this.game.nextState = this.game.state;
				this.game.setState(18);
				this.game.scrollY = (320 - GameCanvas.lineHeight);
			} else {
				this.game.showTimedText(cmd.substring(1), this.game.state, true);
			}
			this.waiting = true;
			this.pc += 1;
			break;
		case '\u0016':
			this.game.showTimedCenter(cmd.substring(1), this.game.state);
			this.waiting = true;
			this.pc += 1;
			break;
		case '\u0014': // 显示文字页面
			this.game.showTextPage(cmd.substring(1),
					this.game.state, "");
			this.waiting = true;
			this.pc += 1;
			break;
		case '\u0017': // 进入地图
			this.game.enterMap(cmd.charAt(1),
					cmd.charAt(2), cmd.charAt(3), cmd
					.charAt(4), cmd.charAt(5), cmd
					.charAt(6));
			this.waiting = true;
			this.pc += 1;
			break;
		case ' ': // 设置游戏状态
			this.game.setState(cmd.charAt(1));
			this.pc += 1;
			break;
		}
	}
}
