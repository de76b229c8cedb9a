/*
 * Finds a path with the fewest hops between two items by breadth-first search. Each call builds
 * fresh nodes with edges to an item's alternates, keeping only those whose id GameState marks
 * unlocked. Each node's next records the node it was reached from.
 */
package ValviFen;

import java.util.Vector;

public final class PathFinder {
	public PathFinder() {
	}

	public final int[] findPath(ItemInfo[] items, int src, int dest) {
		ListNode[] nodes = new ListNode[items.length];

		for (int i = 0; i < items.length; i++) {
			nodes[i] = new ListNode(i);
		}

		for (int k = 0; k < items.length; k++) {
			int[] alternates = items[k].getAlternates();
			if (alternates != null) {
				for (int j = 0; j < alternates.length; j++) {
					if (GameState.getUnlocked()[items[alternates[j]].getId()])
						nodes[k].items.addElement(nodes[alternates[j]]);
				}
			}
		}

		ListNode start = nodes[src], end = nodes[dest];

		ListNode destination = null;
		Vector open = new Vector(), closed = new Vector();
		open.addElement(start);
		// Clearing start's link is what stops buildPath at the start node.
		start.next = null;

		// breadth-first search from start to end
		while (true) {
			if (open.isEmpty()) {
				destination = null;
				break;
			}
			ListNode current = (ListNode) open.firstElement();
			open.removeElementAt(0);

			if (current == end) {
				destination = end;
				break;
			}

			closed.addElement(current);

			for (int k = 0; k < current.items.size(); k++) {
				ListNode node = (ListNode) (current.items.elementAt(k));
				if (!(closed.contains(node) || open.contains(node))) {
					node.next = (current);
					open.addElement(node);
				}
			}
		}
		// buildPath leaves out the start, so src is put back first: 0 to 2 to 5 gives 0, 2, 5. If
		// src equals dest, or there is no route, the result is null.
		Vector path = destination != null ? buildPath(destination) : null;
		int[] indices = null;
		if (path != null && path.size() > 0) {
			indices = new int[path.size() + 1];
			indices[0] = src;
			for (int k = 1; k < indices.length; k++) {
				indices[k] = ((ListNode) path.elementAt(k - 1)).index;
			}
		}
		return indices;
	}

	private static Vector buildPath(ListNode dest) {
		Vector path = new Vector();
		while (dest.next != null) {
			path.insertElementAt(dest, 0);
			dest = dest.next;
		}
		return path;
	}

}
