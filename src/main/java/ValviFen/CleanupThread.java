/*
 * Waits for the previous thread to finish if it is still alive, ignoring any interruption, then
 * starts the queue's next request and drops both references.
 */
package ValviFen;

final class CleanupThread extends Thread {
	private Thread previousThread;
	private RequestQueue target;

	public CleanupThread(Thread previousThread, RequestQueue target) {
		this.previousThread = previousThread;
		this.target = target;
	}

	public void run() {
		if (previousThread != null && previousThread.isAlive()) {
			try {
				previousThread.join();
			}
			catch (Exception e) {}
		}
		target.startNext();
		target = null;
		previousThread = null;
	}
}
