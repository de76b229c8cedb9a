/*
 * Eases an integer from start towards end. advance moves a phase from 3072 up to a clamp at 5120
 * and feeds it to MathUtil.sin. The output is start plus range times half that sine shifted up by
 * 2048, over 4096.
 */
package ValviFen;

public final class Interpolator {
	private int start;
	private int range;
	private int progress;
	private int output;

	public Interpolator(int start, int end) {
		this.start = start;
		this.range = end - start;
		progress = 3072;
	}
	public final void advance(int delta) {
		progress = progress + delta;
		progress = progress > 5120 ? 5120:progress;
		// A sine value of 0 gives start + range/2, so easing from 0 to 100 yields 50.
		output = (((MathUtil.sin(progress) >> 1) + 2048) * range >> 12) + start;
	}
	public final void reset(int start, int end) {
		this.start = start;
		range = end - start;
		progress = 3072;
	}
	public final int getValue() {
		return output;
	}
	public final boolean isComplete() {
		if(progress == 5120) {
			return true;
		}
		return false;
	}
}
