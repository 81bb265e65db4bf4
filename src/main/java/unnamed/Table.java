/*
 * Lays out a table tag's rows as a grid of cell nodes made on demand, and paints their
 * backgrounds, borders and a focus frame. The constructor sizes the grid from the tag (rows from
 * its children, columns from the longest row) and sets every setting array to -1, meaning unset.
 * Setters then fill in table, row, column and cell values, and getCell hands out the node for a
 * slot's content. layout first fixes column widths into colX, then lays out each row's cells to
 * find its height, records rowY and moves each cell by its alignment. paint reads colX and rowY
 * from the last layout, so layout must run before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of cells (table/tr/td). Column widths: given ones, no-wrap ones as wide as their widest
 * cell, the rest share what is left. Cell settings win over row, row over column, column over table.
 * A clickable table takes focus as a whole and activates its first link.
 */
public final class Table extends LayoutNode implements Selectable {

    /**
     * Measuring width for no-wrap columns, large enough that the cell's width does not limit its
     * content while its reach is taken.
     */
    private static final int BIG = 10000;

    private final int rows;
    private final int cols;
    /**
     * Slot row * cols + col stays null until getCell asks for it; layout skips null slots, but
     * paint still draws their backgrounds and borders.
     */
    private final LayoutNode[] cells;
    private final int bg;
    private final int align;
    private final int valign;
    private int padX = 1;
    private int padY = 1;
    private int margin;
    private int border = 0;
    private int borderColor = 0x808080;
    private int minColWidth;
    private boolean noWrap;
    private boolean clickable;
    /**
     * Only the value 1 is read: paint then draws the extra focus frame.
     */
    private int selType;
    // per cell (row * cols + col), per row, per column; -1 = not set
    private final int[] cellAlign;
    private final int[] cellVAlign;
    private final int[] cellBg;
    private final int[] cellBorder;
    private final int[] cellBorderColor;
    private final int[] rowAlign;
    private final int[] rowVAlign;
    private final int[] rowBg;
    private final int[] rowBorder;
    private final int[] rowBorderColor;
    private final int[] rowHeight;
    private final int[] colBg;
    private final int[] colMinWidth;
    private final int[] colNoWrap;
    private final int[] colWidth;
    /**
     * Column edges measured from the left inner margin: column c runs from colX[c] to colX[c + 1],
     * so colX[cols] is the width of all columns.
     */
    private final int[] colX;
    /**
     * Row edges measured from the table's top, so rowY[0] equals margin and rowY[rows] is where
     * the bottom margin starts.
     */
    private final int[] rowY;

    public Table(HtmlTag tag, int bgcolor, int align, int valign, Viewport viewport) {
        super(viewport);
        HtmlTag[] trs = tag.getChildren();
        // A table tag with no children gives zero rows and zero columns, so every array is empty.
        rows = trs == null ? 0 : trs.length;
        int n = 0;
        for (int r = 0; r < rows; r++) {
            HtmlTag[] tds = trs[r].getChildren();
            // Rows with fewer cells leave their last slots empty.
            n = Math.max(n, tds == null ? 0 : tds.length);
        }
        cols = n;
        cells = new LayoutNode[rows * cols];
        bg = bgcolor;
        this.align = align;
        this.valign = valign;
        cellAlign = unset(rows * cols);
        cellVAlign = unset(rows * cols);
        cellBg = unset(rows * cols);
        cellBorder = unset(rows * cols);
        cellBorderColor = unset(rows * cols);
        rowAlign = unset(rows);
        rowVAlign = unset(rows);
        rowBg = unset(rows);
        rowBorder = unset(rows);
        rowBorderColor = unset(rows);
        rowHeight = unset(rows);
        colBg = unset(cols);
        colMinWidth = unset(cols);
        colNoWrap = unset(cols);
        colWidth = unset(cols);
        colX = new int[cols + 1];
        rowY = new int[rows + 1];
    }

    private static int[] unset(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = -1;
        }
        return a;
    }

    /**
     * Returns the first value that is set; callers pass the cell value, then the row value, then
     * the column or table default.
     */
    private static int pick(int a, int b, int c) {
        return a != -1 ? a : b != -1 ? b : c;
    }

    /** The cell's node, made on first use. */
    public final LayoutNode getCell(int col, int row) {
        int i = row * cols + col;
        // The node is added as a child only once, so a second call for the same slot returns the
        // same node.
        if (cells[i] == null) {
            cells[i] = new LayoutNode(viewport);
            addChild(cells[i]);
        }
        return cells[i];
    }

    public int getAvailWidth() {
        // Content room inside the table's margins and one cell's horizontal padding.
        return super.getAvailWidth() - 2 * margin - 2 * padX;
    }

    public void layout(int x, int y, int maxW) {
        // A percent width wins over a fixed width, which wins over all of maxW.
        int w = percent > 0 ? maxW * percent / 100 : width > 0 ? width : maxW;
        int[] cw = new int[cols];
        // Room for the columns after both margins; fixed and no-wrap widths are taken off it, and
        // auto columns share what remains.
        int rest = w - 2 * margin;
        int autos = 0;
        for (int c = 0; c < cols; c++) {
            if (colWidth[c] > 0) {
                cw[c] = colWidth[c];
            } else if (noWrap || colNoWrap[c] == 1) {
                for (int r = 0; r < rows; r++) {
                    LayoutNode cell = cells[r * cols + c];
                    if (cell != null) {
                        cell.setWidth(BIG);
                        cell.layout(0, 0, 0);
                        cw[c] = Math.min(Math.max(cw[c], used(cell) + 2 * padX), w - 2 * margin);
                    }
                }
            } else {
                autos++;
                // No subtraction here: auto widths come from rest once all other columns are
                // counted.
                continue;
            }
            rest -= cw[c];
        }
        for (int c = 0; c < cols; c++) {
            if (colWidth[c] <= 0 && !noWrap && colNoWrap[c] != 1) {
                // With w 200, margin 5, column 0 fixed at 50 and columns 1 and 2 auto, rest is 190
                // - 50 = 140 and each auto column gets 70, or more if a minimum is larger. This
                // branch runs only for auto columns, so autos is never zero here.
                cw[c] = Math.max(Math.max(rest / autos, minColWidth), colMinWidth[c]);
            }
            colX[c + 1] = colX[c] + cw[c];
        }
        int cy = margin;
        for (int r = 0; r < rows; r++) {
            rowY[r] = cy;
            // An unset row height is -1 and counts as 0; a set one is a minimum that taller cells
            // can raise.
            int rh = Math.max(0, rowHeight[r]);
            for (int c = 0; c < cols; c++) {
                LayoutNode cell = cells[r * cols + c];
                if (cell != null) {
                    // Second layout at the final inner width, at least 1 pixel even when padding
                    // uses up the column.
                    cell.setWidth(Math.max(1, cw[c] - 2 * padX));
                    cell.layout(0, 0, 0);
                    // The row height is the tallest cell plus vertical padding, so every cell of a
                    // row is measured before any is placed.
                    rh = Math.max(rh, cell.getHeight() + 2 * padY);
                }
            }
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                LayoutNode cell = cells[i];
                if (cell != null) {
                    int ha = pick(cellAlign[i], rowAlign[r], align);
                    int va = pick(cellVAlign[i], rowVAlign[r], valign);
                    // Alignment 0 keeps left or top, 1 centres, 2 moves to the far side. With
                    // column 70, padX 1 and content reaching 40, the free 28 pixels give dx 14 for
                    // 1 and 28 for 2.
                    int dx = (cw[c] - 2 * padX - used(cell)) * ha / 2;
                    int dy = (rh - 2 * padY - cell.getHeight()) * va / 2;
                    // Cells were laid out at the origin and are then moved to their place.
                    cell.move(x + margin + colX[c] + padX + dx, y + cy + padY + dy);
                }
            }
            cy += rh;
        }
        rowY[rows] = cy;
        // The width is at least w and grows when minimum widths overflow it; the height adds the
        // bottom margin.
        rect.setBounds(x, y, Math.max(w, colX[cols] + 2 * margin), cy + margin);
    }

    /** How far the cell's content reaches to the right. */
    private static int used(LayoutNode cell) {
        int right = 0;
        for (int i = 0; i < cell.childCount; i++) {
            // Measured from the cell's own x, which holds after the cell was laid out at the
            // origin.
            right = Math.max(right, cell.children[i].rect.getRight() - cell.rect.getX());
        }
        return right;
    }

    public void paint(Graphics g) {
        int x = rect.getX() + margin;
        // rowY already includes the top margin, so only x adds it.
        int y = rect.getY();
        if (bg != -1) {
            Rect.fillRect(g, rect.getX(), y, rect.getWidth(), rect.getHeight(), bg);
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = r * cols + c;
                int cx = x + colX[c];
                int cy = y + rowY[r];
                int w = colX[c + 1] - colX[c];
                int h = rowY[r + 1] - rowY[r];
                // The background falls back from cell to row to column, not to the table colour
                // filled above.
                int color = pick(cellBg[i], rowBg[r], colBg[c]);
                if (color != -1) {
                    Rect.fillRect(g, cx, cy, w, h, color);
                }
                // Borders are stored as 1 or 0, so a row or cell can turn off the table's border;
                // only -1 passes the choice on.
                if (pick(cellBorder[i], rowBorder[r], border) == 1) {
                    g.setColor(pick(cellBorderColor[i], rowBorderColor[r], borderColor));
                    g.drawRect(cx, cy, w - 1, h - 1);
                }
            }
        }
        if (hasFocus && selType == 1) {
            g.setColor(Resources2.highlightColor);
            g.drawRect(rect.getX() + 1, y + 1, rect.getWidth() - 3, rect.getHeight() - 3);
        }
        paintFocus(g);
        // Cells paint after the backgrounds and borders, on top of them.
        super.paint(g);
    }

    public void activate() {
        // Activation hands the whole table to the viewport as one target.
        viewport.follow(this);
    }

    public final boolean isClickable() {
        return clickable;
    }

    public final void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /** 1: a double frame marks the focused table. */
    public final void setSelType(int type) {
        selType = type;
    }

    public final void setBorder(boolean on) {
        border = on ? 1 : 0;
    }

    public final void setBorderColor(int color) {
        borderColor = color;
    }

    public final void setMargin(int margin) {
        this.margin = margin;
    }

    public final void setPadding(int pad) {
        padX = padY = pad;
    }

    public final void setPaddingX(int pad) {
        padX = pad;
    }

    public final void setPaddingY(int pad) {
        padY = pad;
    }

    public final void setMinColWidth(int w) {
        minColWidth = w;
    }

    public final void setNoWrap(boolean on) {
        noWrap = on;
    }

    public final void setColBgColor(int col, int color) {
        colBg[col] = color;
    }

    public final void setColMinWidth(int col, int w) {
        colMinWidth[col] = w;
    }

    public final void setColNoWrap(int col, boolean on) {
        // Stored as 1 or 0; only 1 makes the column no-wrap, and a table-wide no-wrap still
        // applies over 0.
        colNoWrap[col] = on ? 1 : 0;
    }

    public final void setColWidth(int col, int w) {
        // A width above 0 fixes the column; 0 or less leaves it to no-wrap or auto sizing.
        colWidth[col] = w;
    }

    public final void setRowBgColor(int row, int color) {
        rowBg[row] = color;
    }

    public final void setRowAlign(int row, int a) {
        rowAlign[row] = a;
    }

    public final void setRowVAlign(int row, int a) {
        rowVAlign[row] = a;
    }

    public final void setRowHeight(int row, int h) {
        // A minimum height in pixels.
        rowHeight[row] = h;
    }

    public final void setRowBorder(int row, boolean on) {
        rowBorder[row] = on ? 1 : 0;
    }

    public final void setRowBorderColor(int row, int color) {
        rowBorderColor[row] = color;
    }

    public final void setCellBgColor(int col, int row, int color) {
        // Cell setters take the column first, as getCell does, and index the slot as row * cols +
        // col.
        cellBg[row * cols + col] = color;
    }

    public final void setCellAlign(int col, int row, int a) {
        cellAlign[row * cols + col] = a;
    }

    public final void setCellVAlign(int col, int row, int a) {
        cellVAlign[row * cols + col] = a;
    }

    public final void setCellBorder(int col, int row, boolean on) {
        cellBorder[row * cols + col] = on ? 1 : 0;
    }

    public final void setCellBorderColor(int col, int row, int color) {
        cellBorderColor[row * cols + col] = color;
    }
}
