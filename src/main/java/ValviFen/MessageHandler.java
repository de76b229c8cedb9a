/*
 * Receiver with one empty callback per message shape: an index, a code, a flag, a byte, int pairs,
 * blocks with two ints, arrays or text. Subclasses override only the callbacks they need, and the
 * rest ignore the call.
 */
package ValviFen;

public abstract class MessageHandler {
	public void onIndex(int index) {}
	public void onBlock(int first, int second, byte[] block) {}
	public void onCode(int code) {}
	public void onDataBlock(int first, int second, byte[] block) {}
	public void onPair(int first, int second) {}
	public void onFlag(int flag) {}
	public void onAltBlock(int first, int second, byte[] block) {}
	public void onByte(byte value) {}
	public void onPairB(int first, int second) {}
	public void onPairD(int first, int second) {}
	public void onArrays(int first, int second, int[] ints, byte[][] blocks) {}
	public void onPairC(int first, int second) {}
	public void onText(int first, int second, String text) {}
}
