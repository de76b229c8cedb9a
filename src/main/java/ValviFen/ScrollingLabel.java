/*
 * Wraps a string into lines, sizes the box to the content up to the height given at construction,
 * and switches to a scrollable view with a thumb when the wrapped text is taller than that.
 * setText does all layout work and is rerun by setImage, which switches to indented wrapping that
 * leaves room for a face box. scrollUp and scrollDown move scrollOffset between 0 and minus the
 * overflow, and paint draws image and text shifted by that offset inside a clip, then the
 * scrollbar.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

/**
 * 可滚动文字标签组件
 * 当文本内容超出显示区域时，支持垂直滚动查看
 */
public final class ScrollingLabel {
    private String text;                    // 原始文本内容
    private int posX, posY;                 // 标签位置坐标
    private int width, height;              // 当前显示区域的宽高（动态调整）
    private int maxHeight;                  // 最大允许高度（创建时设定，不可超过）
    private int textHeight;                 // 文本实际渲染总高度（用于判断是否需要滚动）
    private String[] lines;                 // 按宽度换行后的文本行数组
    private boolean scrollable;             // 是否可滚动（文本高度 > 显示高度）
    /**
     * Ranges from 0 down to -(textHeight - height); paint adds it to every drawn y so image and
     * text move together.
     */
    int scrollOffset;                       // 当前滚动偏移量（不大于0）
    private int thumbHeight;                // 滚动条滑块高度
    private boolean rightAligned;           // 是否右对齐显示
    int textStyle;                          // 文本渲染样式标记
    private byte[] imageData;               // 关联的图像数据（null 表示纯文本模式）
    private Image[] images;                 // 解码后的图像帧数组
    private int textOffset;                 // 文本的垂直偏移量

    /**
     * 构造函数
     * @param x 标签左上角X坐标
     * @param y 标签左上角Y坐标
     * @param width 显示区域宽度
     * @param height 显示区域高度（初始，后续可能动态调整）
     * @param text 文本内容（可为null）
     */
    public ScrollingLabel(int x, int y, int width, int height, String text) {
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.maxHeight = height;
        this.scrollOffset = 0;
        if (text != null) {
            this.setText(text);
        }
        this.rightAligned = false;  // 默认左对齐
        this.textStyle = 0;          // 默认普通样式
    }

    /**
     * 设置为右对齐显示
     * 绘制时文本靠右边缘排列
     */
    public final void setRightAligned() {
        this.rightAligned = true;
    }

    // ==================== 文本管理 ====================

    /**
     * 获取当前文本内容
     * @return 文本字符串，未设置返回null
     */
    public final String getText() {
        return this.text;
    }

    /**
     * 设置文本内容并计算渲染布局
     * 会根据是否有关联图像决定换行策略
     * @param text 要显示的文本内容
     */
    public final void setText(String text) {
        this.text = text;
        // 无图像时重置文本偏移为0
        if (this.imageData == null) {
            // With an image attached, textOffset keeps the 3 set by setImage.
            this.textOffset = 0;
        }

        if (text != null) {
            // 根据有无图像选择不同的换行方式
            if (this.imageData == null) {
                // 纯文本模式：按宽度换行
                this.lines = AssetLoader.wrapText(text, this.width + 3);
            } else {
                // 图文模式：在指定区域内换行（避开图像占位）
                this.lines = AssetLoader.wrapIndentedText(text, this.width + 3, 1, FaceTables.BOX_WIDTH + 3, FaceTables.BOX_HEIGHT);
            }

            // 计算总高度和显示高度
            this.textHeight = AssetLoader.getTextHeight(this.lines) + this.textOffset;
            // The uncapped height is the line height plus 13 while textHeight adds at most 3, so
            // scrolling only turns on when maxHeight caps this value, e.g. maxHeight 60 with 80
            // pixels of lines gives height 60 and a scrollable label.
            this.height = MathUtil.min(this.maxHeight, AssetLoader.getTextHeight(this.lines) + 13);
            // 图文模式下保证至少有图像的高度
            if (this.imageData != null) {
                this.height = MathUtil.max(this.height, FaceTables.BOX_HEIGHT + 10);
            }

            // 判断是否可滚动
            this.scrollable = this.textHeight > this.height;
            if (this.scrollable) {
                // 滚动模式下重新换行
                if (this.imageData == null) {
                    this.lines = AssetLoader.wrapText(text, this.width + 3);
                } else {
                    // In image mode a scrollable label rewraps 6 pixels narrower, leaving space
                    // for the scrollbar at posX + width; the plain-text rewrap uses the same width
                    // as before.
                    this.lines = AssetLoader.wrapIndentedText(text, this.width - 3, 1, FaceTables.BOX_WIDTH + 3, FaceTables.BOX_HEIGHT);
                }
                this.textHeight = AssetLoader.getTextHeight(this.lines) + this.textOffset;
                // 计算滑块高度（显示区域 / 文本总高度的比例）
                this.thumbHeight = (int) ((float) this.height / (float) this.textHeight * (float) this.height) - 1;
            }
        }
    }

    // ==================== 尺寸查询 ====================

    /**
     * 获取组件总高度
     * @return 总高度 = 内容高度 + 边框宽度 + (可滚动时+6)
     */
    public final int getTotalHeight() {
        return this.height + AssetLoader.getBorderWidth() + (this.scrollable ? 6 : 0);
    }

    /**
     * 获取文本行数
     * @return 行数；纯文本模式 = 实际行数，图文模式 = max(实际行数, 图像高度/行高+1)
     */
    public final int getLineCount() {
        if (this.lines == null) {
            return 0;
        } else {
            // In image mode the count is raised so the lines cover the face box, e.g. a box 40
            // high with 12-pixel lines reports at least 40 / 12 + 1 = 4.
            return this.imageData == null
                ? this.lines.length
                : MathUtil.max(this.lines.length, FaceTables.BOX_HEIGHT / AssetLoader.getLineHeight() + 1);
        }
    }

    // ==================== 图像管理 ====================

    /**
     * 设置关联的图像数据和标题文本
     * @param imageData 原始图像字节数据
     * @param title 图像标题/描述文本
     */
    public final void setImage(byte[] imageData, String title) {
        // imageData and textOffset must be set before the closing setText call, which picks
        // indented wrapping from imageData and only keeps textOffset when imageData is non-null.
        this.imageData = imageData;
        AssetLoader.wrapText(title, this.width - FaceTables.BOX_WIDTH - 2);  // 结果未使用
        this.images = FaceTables.loadFaceImages(imageData);  // 解码为帧数组
        this.textOffset = 3;  // 文本下移3像素
        // If no text was set yet, this call only stores null and computes no layout.
        this.setText(this.text);  // 重新计算布局
    }

    // ==================== 滚动控制 ====================

    /**
     * 减小scrollOffset
     * 仅当文本高度 > 显示高度时有效
     * @param scrollAmount 滚动量（会除以10）
     */
    public final void scrollUp(int scrollAmount) {
        if (this.textHeight > this.height) {
            // Integer division by 10 means amounts below 10 move nothing, e.g. 25 moves 2 pixels.
            this.scrollOffset -= scrollAmount / 10;
            // 限制最小值（不能滚过文本底部）
            if (this.scrollOffset < -(this.textHeight - this.height)) {
                this.scrollOffset = -(this.textHeight - this.height);
            }
        }
    }

    /**
     * 增大scrollOffset
     * @param scrollAmount 滚动量（会除以10）
     */
    public final void scrollDown(int scrollAmount) {
        // There is no textHeight check here; the clamp at 0 alone keeps a non-scrollable label at
        // offset 0 for positive amounts.
        this.scrollOffset += scrollAmount / 10;
        // 限制最大值（不能滚过顶部）
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
    }

    // ==================== 渲染绘制 ====================

    /**
     * 渲染整个标签组件到屏幕
     * 流程：
     * 1. 设置裁剪区域（防止内容溢出）
     * 2. 绘制图像（如果有）
     * 3. 绘制文本行（右对齐/左对齐/图文避让）
     * 4. 恢复全屏裁剪区域
     * 5. 绘制滚动条（如果可滚动）
     */
    public final void paint() {
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        // 设置裁剪区域：x-2, y, width+5, height
        Game.graphics.setClip(this.posX - 2, this.posY, this.width + 5, this.height);

        // 绘制关联图像（如果存在）
        if (this.imageData != null) {
            // The face frame is drawn 2 pixels below the scrolled top, so it scrolls with the
            // text.
            FaceTables.drawFaceFrame(this.images, this.posX, this.posY + this.scrollOffset + 2, 0);
        }

        if (this.lines != null) {
            // 根据对齐方式绘制文本
            if (this.rightAligned) {
                // 右对齐模式
                AssetLoader.drawAnchoredLines(this.lines, this.posX + this.width - 3, this.posY + this.scrollOffset + this.textOffset, this.textStyle, 2);
            } else if (this.imageData == null) {
                // 左对齐模式（无图像）
                AssetLoader.drawLines(this.lines, this.posX + 2, this.posY + this.scrollOffset + this.textOffset, this.textStyle);
            } else {
                // 图文避让模式（绕开图像区域）
                AssetLoader.drawIndentedLines(this.lines, this.posX + 2, this.posY + this.scrollOffset + this.textOffset, this.textStyle, FaceTables.BOX_WIDTH + 3, FaceTables.BOX_HEIGHT);
            }
        }

        // 恢复全屏裁剪
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        // 绘制滚动条（仅可滚动时）
        if (this.scrollable) {
            // 计算滑块Y位置（按滚动偏移量比例映射）
            int thumbPosY = this.posY + 2 - (int) ((float) this.scrollOffset / (float) this.textHeight * (float) (this.height - 7));

            // 滚动条轨道竖线
            Game.graphics.setColor(MenuPainter.colorFrameInner);
            // The track runs from posY + 2 to posY + height - 4, and the thumb moves down it in
            // proportion to the scroll, e.g. height 60, textHeight 80 and offset -20 give
            // thumbPosY = posY + 2 + 13.
            Game.graphics.drawLine(this.posX + this.width, this.posY + 2, this.posX + this.width, this.posY + this.height - 4);

            // 滚动条滑块
            Game.graphics.setColor(-35072);
            // The thumb is 3 pixels wide starting one pixel left of the track; the lines below
            // shade its left column and its middle column, which sits on the track.
            Game.graphics.fillRect(this.posX + this.width - 1, thumbPosY, 3, this.thumbHeight);
            Game.graphics.setColor(-4827904);
            Game.graphics.drawLine(this.posX + this.width - 1, thumbPosY + 1, this.posX + this.width - 1, thumbPosY + this.thumbHeight - 2);
            Game.graphics.drawLine(this.posX + this.width - 1, thumbPosY + this.thumbHeight - 1, this.posX + this.width - 1, thumbPosY + this.thumbHeight - 1);
            Game.graphics.setColor(-11520);
            Game.graphics.drawLine(this.posX + this.width, thumbPosY + 1, this.posX + this.width, thumbPosY + this.thumbHeight - 2);

            // 恢复内框颜色
            Game.graphics.setColor(MenuPainter.colorFrameInner);
        }
    }
}
