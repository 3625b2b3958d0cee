/*
 * Keeps quest progress in static tables shared by the whole game: quest texts, integer flags per
 * quest, and a list of the quest indices in progress. addEvent and removeEvent change the list and
 * a row's first flag together, and reset zeroes every flag and empties the list.
 */
package pluto;

import java.util.Vector;

public class EventState {
	/**
	 * Each row is a title followed by description lines; an empty second entry means the row
	 * carries a title only.
	 */
	static String[][] questTexts = {
		{ "\u7ea2\u8d4c\u574a", "\u963f\u707f\u53c8\u5077\u5077\u53bb\u8d4c\u94b1", "\u4e86\uff0c\u53bb\u627e\u4ed6\u56de\u6765\u3002", "\u7ea2\u8d4c\u574a\u5c31\u5728\u5b9d\u829d\u6797", "\u897f\u8fb9\u7684\u5929\u5b9d\u8def\u3002" },
		{ "\u8d4c\u573a\u6253\u624b", "\u6253\u8d25\u8d4c\u573a\u6253\u624b" },
		{ "\u8fd4\u56de\u5b9d\u829d\u6797", "\u548c\u963f\u707f\u4e00\u8d77\u56de\u5230\u5b9d", "\u829d\u6797\u627e\u9ec4\u9e92\u82f1" },
		{ "\u8fce\u63a5\u5341\u4e09\u59e8", "\u53bb\u4e1c\u8fb9\u7684\u706b\u8f66\u7ad9\u63a5", "\u5341\u4e09\u59e8\u3002" },
		{ "\u56de\u5bb6", "\u548c\u5341\u4e09\u59e8\u56de\u5b9d\u829d\u6797" },
		{ "\u62a5\u5b98", "\u548c\u5341\u4e09\u59e8\u4e00\u8d77\u53bb\u5317", "\u8fb9\u7684\u674e\u5e9c\u62a5\u5b98\u3002" },
		{ "\u674e\u5e9c\u5bb6\u5974", "\u6253\u8d25\u674e\u5e9c\u5bb6\u5974" },
		{ "\u786c\u95ef\u674e\u5e9c", "\u8fdb\u5165\u540e\u82b1\u56ed\u627e\u53bf\u4ee4", "\u674e\u5e7f\u6587\u7406\u8bba\u3002" },
		{ "\u5978\u81e3\u5f53\u9053", "\u53bb\u4e1c\u8fb9\u7684\u8d75\u5e9c\u627e\u8d75", "\u9738\u5929\u62a5\u4ec7\u3002" },
		{ "\u4e5e\u4e10", "" },
		{ "\u60e9\u6212\u6b79\u5f92", "\u5e2e\u52a9\u5356\u8336\u8001\u4eba\u6559\u8bad", "\u4e94\u4e2a\u6df7\u6df7\uff0c\u4e94\u4e2a\u5c0f", "\u5077\u3002" },
		{ "\u5546\u4eba", "" },
		{ "\u6253\u62b1\u4e0d\u5e73", "\u6253\u8d25\u4e94\u540d\u8859\u5f79\uff0c\u4e94\u540d\u6355\u5feb" },
		{ "\u52ab\u532a", "\u6253\u8d25\u90ca\u5916\u52ab\u532a" }
	};
	/**
	 * Indexed like questTexts; entries 10 and 12 hold three counters. Value 1 means active and 3
	 * means finished.
	 */
	static int[][] stateFlags = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0, 0, 0 }, { 0 }, { 0, 0, 0 },
		{ 0 }, { 0 } };
	/**
	 * Holds Integer boxes in the order quests were added; calling addEvent twice with one index
	 * stores two copies.
	 */
	static Vector activeEvents = new Vector();

	public EventState() {
	}

	public static void reset() {
		activeEvents.removeAllElements();
		for (int i = 0; i < stateFlags.length; i++) {
			for (int j = 0; j < stateFlags[i].length; j++) {
				stateFlags[i][j] = 0;
			}
		}
	}

	public static void addEvent(int dataIndex) {
		// The Integer is appended before the array is indexed, so an index outside stateFlags
		// throws after the list has already grown.
		activeEvents.addElement(new Integer(dataIndex));
		stateFlags[dataIndex][0] = 1;
	}

	public static void removeEvent(int dataIndex) {
		// removeElement matches by equals and drops only the first copy; the flag becomes 3 even
		// if the index was never added.
		activeEvents.removeElement(new Integer(dataIndex));
		stateFlags[dataIndex][0] = 3;
	}
}
