package ValviFen;

/**
 * A boxed list menu with pages of rows, one page shown at a time and, for a titled menu, one tab
 * per page. Rows scroll..scroll + visibleCount are drawn, the last of them possibly only in part.
 */
public class BaseMenu {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * One array of rows per page, and the number of rows each holds.
     */
    public Object[][] pages;
    public int[] counts;

    public int page;
    public int selected;
    public int scroll;
    public int visibleCount;

    /**
     * Screen y of row 0 when scroll is 0, and the left edge of the row content.
     */
    public int contentTop;
    public int contentLeft;
    public int lineHeight;
    public int titleHeight;
    /**
     * 0 while every row fits; rows are narrowed by it while the scroll bar is shown.
     */
    public int scrollBarWidth;

    public String caption;
    public String[] tabIcons;
    public boolean tabsVisible;
    public boolean focused;

    public BaseMenu(int x, int y, int width, int height, String[] tabs, String title) {
        this.x = x;
        this.y = y;
        this.width = width;
        // The box ends above the soft key bar (MenuPainter.drawSoftkeys, the bottom 17 pixels).
        this.height = height - 17;
        pages = new Object[tabs == null || tabs.length == 0 ? 1 : tabs.length][];
        counts = new int[pages.length];
        tabIcons = tabs;
        tabsVisible = tabs != null;
        caption = title;
        focused = true;
        lineHeight = rowHeight();
        titleHeight = headerHeight();
        contentLeft = x + 7;
        contentTop = tabsVisible ? y + 14 + titleHeight : y + 2;
    }

    /**
     * Height of one row.
     */
    public int rowHeight() {
        return AssetLoader.getLineHeight() + 2;
    }

    /**
     * Height of the tab strip.
     */
    public int headerHeight() {
        return AssetLoader.getLineHeight() + 4;
    }

    public final void setRowHeight(int h) {
        lineHeight = h;
    }

    public final void setPageItems(int index, Object[] rows) {
        pages[index] = rows;
        counts[index] = rows == null ? 0 : rows.length;
    }

    public final void showPage(int index) {
        page = index;
        selected = 0;
        scroll = 0;
        updateScroll();
    }

    public final int getPage() {
        return page;
    }

    /**
     * The selected row, or null when the page is empty.
     */
    public final Object getSelected() {
        if (pages[page] == null || selected < 0 || selected >= pages[page].length) {
            return null;
        }
        return pages[page][selected];
    }

    public final int getSelectedRow() {
        return selected;
    }

    /**
     * Fits visibleCount to the rows that fit above the bottom bar, keeps the selected row in view
     * and sets the scroll bar width.
     */
    public void updateScroll() {
        int count = counts[page];
        int fit = (y + height - (tabsVisible ? 16 : 0) - contentTop) / lineHeight;
        visibleCount = count < fit ? count : fit - 1;
        if (selected > scroll + visibleCount) {
            scroll = selected - visibleCount;
        }
        if (selected < scroll) {
            scroll = selected;
        }
        if (scroll > count - visibleCount - 1) {
            scroll = count - visibleCount - 1;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        scrollBarWidth = count > visibleCount + 1 ? 6 : 0;
    }

    public void moveUp() {
        if (selected > 0) {
            --selected;
            if (selected < scroll) {
                --scroll;
            }
        }
    }

    public void moveDown() {
        if (selected < counts[page] - 1) {
            ++selected;
            if (selected > scroll + visibleCount) {
                ++scroll;
            }
        }
    }

    public void moveLeft() {
        if (page > 0) {
            showPage(page - 1);
        }
    }

    public void moveRight() {
        if (page < pages.length - 1) {
            showPage(page + 1);
        }
    }

    public void drawFrame() {
        Game.graphics.setColor(focused ? MenuPainter.colorHighlight : MenuPainter.colorFrameInner);
        Game.graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws the bar beside the rows and a thumb for the part in view, when not all rows fit.
     */
    public void drawScrollBar() {
        if (scrollBarWidth == 0) {
            return;
        }
        int barX = x + width - 4 - scrollBarWidth;
        int track = (visibleCount + 1) * lineHeight;
        int thumb = track * (visibleCount + 1) / counts[page];
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        Game.graphics.drawLine(barX + 3, contentTop, barX + 3, contentTop + track - 1);
        Game.graphics.setColor(-35072);
        Game.graphics.fillRect(barX + 2, contentTop + track * scroll / counts[page], 3, thumb);
    }

    /**
     * One tab label per page across the top, the current one highlighted.
     */
    protected void drawTabs() {
        if (!tabsVisible || tabIcons.length == 0) {
            return;
        }
        int w = width / tabIcons.length;
        for (int i = 0; i < tabIcons.length; ++i) {
            AssetLoader.drawTextAnchored(tabIcons[i], x + i * w + w / 2, y + 15, page == i ? 2 : 1, 24);
        }
    }
}
