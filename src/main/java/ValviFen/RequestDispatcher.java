package ValviFen;

/**
 * Takes the ranking replies 310-314 (parsed by ReplyHandler) to the LoginScreen: the TOP table and
 * the player's place in it, and the profile's ranking rows.
 */
public final class RequestDispatcher {
	private final LoginScreen owner;

	public RequestDispatcher(LoginScreen owner) {
		this.owner = owner;
	}

	/** 310: the uploaded stats were stored; the ranks follow in 311 and 314. */
	public final void dispatchSimple(int status) {
		if (status != 0) fail(status);
	}

	/** 311: the player's rank in each ranking row. */
	public final void dispatchArray(int status, int[] ranks) {
		if (status != 0) fail(status);
		else LoginScreen.ranks = ranks;
	}

	/** 312: the player's own place in the TOP table. */
	public final void dispatchValue(int status, int rank) {
		if (status != 0) fail(status);
		else LoginScreen.setRank(rank);
	}

	/** 313: the TOP table's names and their flag ids. */
	public final void dispatchNames(int status, String[] names, int[] flags) {
		if (status != 0) {
			fail(status);
			return;
		}
		LoginScreen.resetUi(owner);
		LoginScreen.setPlayerIds(flags);
		LoginScreen.setPlayerNames(owner, names);
	}

	/** 314: for each ranking row the leader's name, value and flag id. Ends the upload. */
	public final void dispatchTables(int status, String[] names, int[] values, int[] flags) {
		if (status != 0) {
			fail(status);
			return;
		}
		LoginScreen.resetUi(owner);
		LoginScreen.labels = names;
		LoginScreen.colors = values;
		LoginScreen.levels = flags;
	}

	private void fail(int status) {
		LoginScreen.resetUi(owner);
		LoginScreen.getMenu(owner).show(status == 904 ? StringTable.getString(1)
				: StringTable.getString(3) + "(" + status + ")", false);
		LoginScreen.enableMenu();
	}
}
