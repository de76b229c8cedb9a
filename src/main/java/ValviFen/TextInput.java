package ValviFen;

/**
 * Multi-tap keypad text entry for the login forms. A digit key cycles through its characters while
 * it is pressed again within a second; another key or the timeout adds the pending character to
 * the text. '#' switches upper/lower case, the right soft key or clear deletes.
 */
public final class TextInput {
	/** Key bits of the digits 0-9, as LoginScreen.keyCodes. */
	private static final int[] KEYS = { 131072, 32768, 2, 65536, 4, 256, 32, 512, 64, 1024 };
	private static final String[] CHARS = { "0", ".,-_&%!?1", "abc2", "def3", "ghi4", "jkl5", "mno6",
			"pqrs7", "tuv8", "wxyz9" };
	private static final int TIMEOUT = 1000;
	private static boolean lowerCase = true;

	private final int maxLength;
	private String text = "";
	/** Index into KEYS of the pending character, -1 when none is pending. */
	private int pendingKey = -1;
	private int pendingIndex;
	private int idle;
	/** Set for the email field: key 1 starts with '@'. */
	private boolean secure;

	public TextInput(int maxLength) {
		this.maxLength = maxLength;
	}

	public final void pressKey(int key) {
		if (key == 4096) {
			lowerCase = !lowerCase;
			return;
		}
		if (key == 8192 || key == 524288) {
			if (pendingKey >= 0) pendingKey = -1;
			else if (text.length() > 0) text = text.substring(0, text.length() - 1);
			return;
		}
		for (int i = 0; i < KEYS.length; i++) {
			if (key != KEYS[i]) continue;
			if (i == pendingKey) {
				pendingIndex = (pendingIndex + 1) % chars(i).length();
			} else {
				commit();
				if (text.length() >= maxLength) return;
				pendingKey = i;
				pendingIndex = 0;
			}
			idle = 0;
			return;
		}
	}

	/** Advances the timer by the elapsed milliseconds; after the timeout the pending character is added. */
	public final void releaseKey(int elapsed) {
		if (pendingKey >= 0 && (idle += elapsed) >= TIMEOUT) commit();
	}

	public final String getText() {
		return text;
	}

	/** The pending character, or ' ' when none is pending. */
	public final char getChar() {
		return pendingKey < 0 ? ' ' : chars(pendingKey).charAt(pendingIndex);
	}

	public final void setText(String text) {
		this.text = text;
		pendingKey = -1;
	}

	public final void setSecure(boolean secure) {
		this.secure = secure;
	}

	public static boolean isLowerCase() {
		return lowerCase;
	}

	private String chars(int key) {
		String c = key == 1 && secure ? "@" + CHARS[1] : CHARS[key];
		return lowerCase ? c : c.toUpperCase();
	}

	private void commit() {
		if (pendingKey >= 0) text += getChar();
		pendingKey = -1;
	}
}
