/*
 * Shows a bordered, initially unfocused list with no title. It steps a selection through the
 * current page's entries, wrapping at either end, and draws only the window of rows that starts at
 * scroll.
 */
package ValviFen;

public final class ScrollableList extends BaseMenu {
    public ScrollableList(int x, int y, int width, int height) {
        super(x, y, width, height, null, "");
        focused = false;
        this.x = x;
    }

    public final void draw() {
        drawItems();
        drawFrame();
    }

    protected final void onActivate() {}

    public final void scrollDown() {
        // This needs an array slot after selected. A null next entry wraps the selection to the
        // first item.
        if (pages[page][selected + 1] != null) {
            ++selected;
        } else {
            scroll = 0;
            selected = 0;
        }
        if (selected > scroll + visibleCount) {
            ++scroll;
        }
        updateScroll();
    }

    public final void scrollUp() {
        if (selected > 0) {
            --selected;
        } else {
            // When wrapping from the top, the loop leaves i one past the first null slot. With
            // items 0 to 4 and visibleCount 3, selected becomes 4 and scroll becomes 2, then 1
            // after the decrement below.
            int i = 1;
            while (pages[page][i++] != null) ;
            selected = i - 2;
            scroll = i - 1 - visibleCount;
        }
        if (scroll > 0) --scroll;
        updateScroll();
    }

    public final void drawItems() {
        for (int i = scroll;
             i < pages[page].length && pages[page][i] != null
             && i < scroll + visibleCount + 1; ++i) {
            drawItem(pages[page][i], i);
        }
    }

    protected final void drawItem(Object item, int i) {
        MenuPainter.drawButtonText(item.toString(), x, contentTop + (i - scroll) * lineHeight,
                                   scrollBarWidth > 0 ? width - 7 : width, i == selected && focused);
    }

    public final int getFirstValue() {
        if (pages != null && pages[0] != null) return counts[0];
        return 0;
    }
}
