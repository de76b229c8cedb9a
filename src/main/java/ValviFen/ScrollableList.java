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
        // When the next slot is empty, the cursor wraps to the top. cursor + 1 must stay inside
        // the array.
        if (items[column][cursor + 1] != null) {
            ++cursor;
        } else {
            scrollOffset = 0;
            cursor = 0;
        }
        // Rows scrollOffset through scrollOffset + visibleRows are shown, so scrolling starts only
        // past the last visible row.
        if (cursor > scrollOffset + visibleRows) {
            ++scrollOffset;
        }
        layout();
    }

    public final void scrollUp() {
        if (cursor > 0) {
            --cursor;
        } else {
            // With items 0..4 and a null at 5, the loop ends with i = 6, so cursor = 4. With
            // visibleRows 3, scrollOffset goes to 2 and then to 1 below, showing rows 1..4.
            int i = 1;
            while (items[column][i++] != null) ;
            cursor = i - 2;
            scrollOffset = i - 1 - visibleRows;
        }
        if (scrollOffset > 0) --scrollOffset;
        layout();
    }

    public final void drawItems() {
        for (int i = scrollOffset;
             i < items[column].length && items[column][i] != null
             && i < scrollOffset + visibleRows + 1; ++i) {
            drawItem(items[column][i], i);
        }
    }

    protected final void drawItem(Object item, int i) {
        MenuPainter.drawButtonText(item.toString(), x, itemX + (i - scrollOffset) * rowHeight,
                                   headerHeight > 0 ? baseY - 7 : baseY, i == cursor && focused);
    }

    public final int getFirstValue() {
        if (items != null && items[0] != null) return values[0];
        return 0;
    }
}
