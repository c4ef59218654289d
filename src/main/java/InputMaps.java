/**
 * Stores key-code arrays with index-aligned action arrays, so key i maps to action i for each
 * input layout. selectLayout passes one pair, together with its key mask, repeat mode and
 * double-tap setting, to GameCanvas.setKeyMap. Modes 2, 3, 5 and 7, and any other unlisted mode,
 * return and leave the current map unchanged. In every layout it can select, 8192 maps to 119 and
 * 4096 to 113, and all except the extended one map 128 to 300.
 */
public final class InputMaps
{
	/**
	 * Both arrays have twelve entries, and several codes are sums of two bits, e.g. 131076 =
	 * 131072 + 4.
	 */
	private static int[] mainKeys = {131076, 2, 8, 32784, 65600, 128, 512, 16416, 1024, 2048, 8192, 4096};
	private static short[] mainActions = {6, 4, 5, 1, 0, 300, 301, 21, 45, 47, 119, 113};
	/**
	 * Nine entries each, matching the main layout for the first five keys and for 8192 and 4096.
	 */
	private static int[] secondaryKeys = {131076, 2, 8, 32784, 65600, 128, 16416, 8192, 4096};
	private static short[] secondaryActions = {6, 4, 5, 11, 12, 300, 8, 119, 113};
	private static int[] cursorKeys;
	private static short[] cursorActions;
	private static int[] dialogKeys;
	private static short[] dialogActions;
	private static int[] confirmKeys;
	private static short[] confirmActions;
	private static int[] selectKeys;
	private static short[] selectActions;
	private static int[] extendedKeys;
	private static short[] extendedActions;

	static
	{
		int[] reservedKeys = {131076, 2, 8, 32784, 65600, 262400, 128, 512, 8192, 4096};
		short[] reservedActions = {15, 17, 16, 14, 13, 18, 20, 19, 119, 113};
		int[] reservedKeys2 = {131076, 2, 8, 32784, 65600, 262400, 128, 8192, 4096};
		short[] reservedActions2 = {25, 30, 31, 24, 23, 28, 300, 119, 113};
		// Two keys map to each of 30 and 31, so the paired codes give the same action.
		cursorKeys = new int[]{128, 2, 32784, 8, 65600, 8192, 4096};
		cursorActions = new short[]{300, 30, 30, 31, 31, 119, 113};
		// Three entries only, so all other keys have no action while this layout is active.
		dialogKeys = new int[]{128, 8192, 4096};
		dialogActions = new short[]{300, 119, 113};
		int[] reservedKeys3 = {128, 16416, 8192, 4096};
		short[] reservedActions3 = {300, 36, 119, 113};
		int[] reservedKeys4 = {128, 16416, 262400, 8192, 4096};
		short[] reservedActions4 = {300, 38, 41, 119, 113};
		confirmKeys = new int[]{128, 16416, 8192, 4096};
		confirmActions = new short[]{300, 39, 119, 113};
		selectKeys = new int[]{128, 16416, 8192, 4096};
		selectActions = new short[]{300, 42, 119, 113};
		// Same key order as the first nine codes of reservedKeys, with 16416 mapped to 44.
		extendedKeys = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 16416, 8192, 4096};
		extendedActions = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 44, 119, 113};
		int[] reservedKeys5 = {131076, 32784, 65600, 262400, 128, 8192, 4096};
		short[] reservedActions5 = {50, 52, 53, 51, 300, 119, 113};
		int[] reservedKeys6 = {16416, 128, 8192, 4096};
		short[] reservedActions6 = {21, 300, 119, 113};
		int[] reservedKeys7 = {16416, 128, 8192, 4096};
		short[] reservedActions7 = {21, 300, 119, 113};
		int[] reservedKeys8 = {32784, 65600, 16416, 128, 8192, 4096};
		short[] reservedActions8 = {61, 62, 60, 300, 119, 113};
	}

	public static void selectLayout(byte mode)
	{
		int[] keys;
		short[] actions;
		int keyMasks;
		byte repeatMode;
		boolean detectDoubleTap;
		switch(mode)
		{
			// Only this layout passes detectDoubleTap as true.
			case 0:
				keys = mainKeys;
				actions = mainActions;
				// Masks are passed on unchanged. Layouts 4 and 9 pass mask 0 and repeat mode 0,
				// and the rest pass repeat mode 2.
				keyMasks = 150190;
				repeatMode = 2;
				detectDoubleTap = true;
				break;
			case 1:
				keys = secondaryKeys;
				actions = secondaryActions;
				keyMasks = 149678;
				repeatMode = 2;
				detectDoubleTap = false;
				break;
			case 2:
				// Returning here skips setKeyMap entirely, so the previous layout stays in force.
				return;
			case 3:
				return;
			case 4:
				keys = cursorKeys;
				actions = cursorActions;
				keyMasks = 0;
				repeatMode = 0;
				detectDoubleTap = false;
				break;
			case 5:
				return;
			case 6:
				keys = dialogKeys;
				actions = dialogActions;
				keyMasks = 2048;
				repeatMode = 2;
				detectDoubleTap = false;
				break;
			case 7:
				return;
			case 8:
				keys = confirmKeys;
				actions = confirmActions;
				keyMasks = 18464;
				repeatMode = 2;
				detectDoubleTap = false;
				break;
			case 9:
				keys = selectKeys;
				actions = selectActions;
				keyMasks = 0;
				repeatMode = 0;
				detectDoubleTap = false;
				break;
			case 10:
				keys = extendedKeys;
				actions = extendedActions;
				keyMasks = 18464;
				repeatMode = 2;
				detectDoubleTap = false;
				break;
			default:
				return;
		}

		// keys and actions must stay the same length, since they are paired by index.
		GameCanvas.setKeyMap(keys, actions, keyMasks, repeatMode, detectDoubleTap);
	}
}
