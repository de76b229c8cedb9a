package ValviFen;

/**
 * Sends the ranking requests 310-314 on the shared queue; ReplyHandler brings the replies back to
 * the RequestDispatcher.
 */
public final class StreamController extends ControllerHolder {
	private final RequestDispatcher dispatcher;

	public StreamController(RequestDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Uploads the stats (310), then asks for the player's ranks (311) and the leaders of each
	 * ranking row (314). The body is the values, then the three lists, all '&'-separated; list
	 * entries are '%'-separated and an empty list is an empty field.
	 */
	public final void sendData(PlayerStats stats) {
		try {
			StringBuffer body = new StringBuffer();
			for (int i = 0; i < stats.values.length; i++) {
				body.append(stats.values[i]).append('&');
			}
			for (int i = 0; i < stats.lists.length; i++) {
				body.append(AssetLoader.join(stats.lists[i]));
				if (i < stats.lists.length - 1) body.append('&');
			}
			controller.sendKeyedRequest(310, body.toString().getBytes(), controller.buffer, 0);
			controller.requestWithoutPayload(311, 0);
			controller.requestWithoutPayload(314, 0);
		} catch (Exception e) {
			dispatcher.dispatchSimple(900);
		}
	}

	/** Asks for the TOP table: names and flags (313). */
	public final void stop() {
		controller.requestWithoutPayload(313, 0);
	}

	/** Asks for the player's own place in the TOP table (312). */
	public final void pause() {
		controller.requestWithoutPayload(312, 0);
	}
}
