/*
 * Singly linked node carrying an integer index, its successor and a growable item list.
 */
package ValviFen;

import java.util.Vector;

final class ListNode {
    int index;
    ListNode next;
    Vector items;
    
    public ListNode(int index) {
        this.index = index;
        this.next = null;
        items = new Vector<>();
    }
}
