/*
 * Holds tasks loaded from /task.bin as parallel arrays of names, texts and state bytes, where
 * state 1 marks an active task. init must run before any other call. activate and reset set a
 * task's state by name, and save and restore persist the states under the record name "task".
 * getActiveTasks turns the active task texts into display lines.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class TaskTable{
	private static String[] names;
	private static String[] texts;
	/**
	 * One byte per task; getActiveTasks lists only entries equal to 1.
	 */
	public static byte[] states;
	public static void init(){
	    DataInputStream dis =new DataInputStream("".getClass().getResourceAsStream("/task.bin"));
        // The first byte is the task count, followed by a name string and a text string per task;
        // an exception stops loading silently.
        try{
            states = new byte[dis.readByte()];
            names = new String[TaskTable.states.length];
            texts = new String[TaskTable.states.length];
            for (int i = 0; i < TaskTable.states.length; ++i) {
                names[i] = RecordStore2.readString(dis);
                texts[i] = RecordStore2.readString(dis);
            }
            dis.close();
        }catch (Exception ex){
        }
    }
	public static final int indexOf(final String taskName) {
        for (int i = 0; i < TaskTable.names.length; ++i) {
            if (taskName.equals(TaskTable.names[i])) {
                return i;
            }
        }
        return -1;
    }
	public static void save(){
		RecordStore2.readWrite(false, TaskTable.states, "task");
	}
	public static void restore(){
		byte[] b;
        if ((b = RecordStore2.readWrite(true, null, "task")) != null) {
            // Copies only as many bytes as both arrays hold, so a stored record of a different
            // length neither overflows nor fails.
            for (int i = 0; i < b.length && i < TaskTable.states.length; ++i) {
                TaskTable.states[i] = b[i];
            }
        }
    }
    public static void activate(final String taskName) {
        final int idx;
        if ((idx = indexOf(taskName)) != -1) {
            TaskTable.states[idx] = 1;
        }
    }
    public static void reset(final String taskName) {
        final int idx;
        if ((idx = indexOf(taskName)) != -1) {
            TaskTable.states[idx] = 0;
        }
    }
    public static String[] getActiveTasks() {
        final Vector v =new Vector();
        for (int i = 0; i < TaskTable.states.length; ++i) {
            if (TaskTable.states[i] == 1) {
                String text = TaskTable.texts[i];
                int start;
                // "$Gname$" is replaced by a monster's kill count, "$Wname$" by an item count
                if ((start = text.indexOf('$')) != -1) {
                    // Only the first token in a text is replaced. E.g. "Kill $Gwolf$ now" with 7
                    // wolf kills becomes "Kill 7 now"; an unknown name or any other letter gives
                    // 0.
                    final int end = text.indexOf('$', start + 1);
                    final String token = text.substring(start, end + 1);
                    final char c = token.charAt(1);
                    final String name = token.substring(2, token.length() - 1);
                    int n = 0;

                    if (c == 'G') {
                        final int monsterIdx;
                        if ((monsterIdx = Monster.indexOfName(name)) != -1) {
                            n = Monster.killCounts[monsterIdx];
                        }
                    }
                    else if (c == 'W') {
                        final int itemIdx;
                        if ((itemIdx = Goods.indexOf(name)) != -1) {
                            n = GameCanvas.player.itemCounts[itemIdx];
                        }
                    }
                    final StringBuffer sb =new StringBuffer();
                    sb.append(text.substring(0, start));
                    sb.append(n);
                    sb.append(text.substring(end + 1));
                    text = sb.toString();
                }
                // Each text is wrapped to the canvas wrap width, and every line is added in task
                // order.
                final String[] lines = RecordStore2.wrapText(GameCanvas.font, text, GameCanvas.instance.wrapWidth);
                for (int j = 0; j < lines.length; ++j) {
                    v.addElement(lines[j]);
                }
            }
        }
        // With no active tasks a single placeholder line is returned.
        if (v.size() == 0) {
            return new String[] { "没有任务" };
        }
        final String[] result =new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
