/*
 * Lays out messages made of texts and icons into lines that fit the screen width, paints the
 * visible lines with the selected message highlighted, and maps taps and keys to the selection.
 * Each added part is kept in parts and cut into runs, pieces placed at an x and a line, by a
 * cursor (line, x) that add advances one part at a time and updateSize rebuilds from scratch.
 * Painting fixes how many lines fit and clamps the scroll, and tapping and key handling then use
 * that count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.*;

/** Messages (or items) of texts and icons that wrap to the width; one is selected. */
class TextList extends BaseScreen {
    /**
     * Every added part in order, kept so layout can be redone; getMessageText reads from here, not
     * from runs.
     */
    Vector parts = new Vector();
    /**
     * Laid-out pieces in layout order, so all runs of one line sit together and a message's first
     * run is on its first line.
     */
    Vector runs = new Vector();
    int fontSize = Font.SIZE_MEDIUM;
    /**
     * Selected message index, -1 for none.
     */
    int current = -1;
    /**
     * One more than the highest message index added, the upper bound for key navigation.
     */
    int count;
    /**
     * Line total (lines), lines that fit as found by the last paint (visible, at least 1), and the
     * layout cursor: line and x in pixels.
     */
    int lines;
    int visible = 1;
    int line;
    int x;

    TextList(String caption, boolean fullScreen) {
        super(caption);
        setFullScreen(fullScreen);
    }

    // A text, an icon, or with neither the end of a line
    private static final class Part {
        Object item;
        /**
         * x and line are set only on runs; entries of parts keep them at 0.
         */
        int color, fontStyle, message, x, line;

        Part(Object item, int color, int fontStyle, int message) {
            this.item = item;
            this.color = color;
            this.fontStyle = fontStyle;
            this.message = message;
        }
    }

    void setFontSize(int size) {
        fontSize = size;
        updateSize();
    }

    private Font font(int fontStyle) {
        return Font.getFont(style, fontStyle, fontSize);
    }

    void addText(String text, int color, int fontStyle, int messageIndex) {
        add(new Part(text, color, fontStyle, messageIndex));
    }

    void addIcon(Icon icon, int messageIndex, long sequenceNo) {
        add(new Part(icon, 0, 0, messageIndex));
    }

    void endMessage(int messageIndex) {
        add(new Part(null, 0, 0, messageIndex));
    }

    /**
     * Lays out only the new part from the current cursor, so appending needs no full relayout.
     */
    private void add(Part part) {
        parts.addElement(part);
        count = Math.max(count, part.message + 1);
        layOut(part);
        invalidate();
    }

    void clear() {
        parts.removeAllElements();
        count = topLine = 0;
        current = -1;
        // The relayout also empties runs and resets the cursor, so with no parts lines ends at 0.
        updateSize();
    }

    /**
     * Rebuilds all runs from parts; needed whenever the width or the font size changes, as
     * setFontSize does.
     */
    void updateSize() {
        runs.removeAllElements();
        lines = line = x = 0;
        for (int i = 0; i < parts.size(); i++) {
            layOut((Part) parts.elementAt(i));
        }
    }

    /**
     * Breaks only after something was placed on the line, so repeated breaks give no empty lines;
     * lines itself only grows when a run is placed.
     */
    private void newLine() {
        if (x > 0) {
            line++;
            x = 0;
        }
    }

    /**
     * Copies colour, style and message from the source part, places the piece at the cursor and
     * advances x by the given width.
     */
    private void run(Object item, Part part, int itemWidth) {
        Part run = new Part(item, part.color, part.fontStyle, part.message);
        run.x = x;
        run.line = line;
        runs.addElement(run);
        x += itemWidth;
        lines = line + 1;
    }

    /**
     * Each message starts on a fresh line: an end marker, the very first part, or a part whose
     * message differs from the last run's breaks first. Icons take a fixed 14 pixels.
     */
    private void layOut(Part part) {
        if (null == part.item || runs.isEmpty() || ((Part) runs.lastElement()).message != part.message) {
            newLine();
        }
        if (part.item instanceof Icon) {
            run(part.item, part, 14);
        } else if (part.item != null) {
            String text = (String) part.item;
            Font font = font(part.fontStyle);
            for (int i = 0, n = text.length(); i < n;) {
                int j = i;
                // Extends j while the text from i through j still fits after x, stopping at a
                // newline. Example: width 50, x 0, 10-pixel letters, text "aaa bbb": j stops at 5,
                // the last space is at 3, so the run is "aaa " and "bbb" goes on the next line.
                while (j < n && text.charAt(j) != '\n' && x + font.substringWidth(text, i, j + 1 - i) <= width) {
                    j++;
                }
                if (j < n && text.charAt(j) != '\n') {
                    // Full: break after the last space, or start the word on a new line
                    int space = text.lastIndexOf(' ', j);
                    if (space >= i) {
                        j = space + 1;
                    } else if (x > 0) {
                        newLine();
                        continue;
                    } else if (j == i) {
                        j++;
                    }
                }
                if (j > i) run(text.substring(i, j), part, font.substringWidth(text, i, j - i));
                if (j < n) newLine();
                // A newline is skipped once its break is made; since newLine does nothing at x 0,
                // consecutive newlines give no blank line.
                i = (j < n && text.charAt(j) == '\n') ? j + 1 : j;
            }
        }
    }

    /**
     * Concatenates the text parts of one message, leaving out icons and end markers; a message
     * with no text gives "", and an offset beyond the length throws.
     */
    String getMessageText(int offset, boolean plain, int messageIndex) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            Part part = (Part) parts.elementAt(i);
            if (part.message == messageIndex && part.item instanceof String) text.append(part.item);
        }
        return text.toString().substring(offset);
    }

    String getItemText(int offset, boolean plain) {
        // null when nothing is selected.
        return current < 0 ? null : getMessageText(offset, plain, current);
    }

    int getCurrentMessage() {
        return current;
    }

    void setCurrentMessage(int messageIndex) {
        current = messageIndex;
        invalidate();
    }

    int getLineCount() {
        return lines;
    }

    int getTextColor() {
        return UiUtil.getColor(3);
    }

    protected void paintContent(Graphics g, int x, int y, int width) {
        // The -1 never matches a message index, so the selection is always highlighted here.
        paintItems(g, x, y + getContentHeight(), this.width, height, -1);
    }

    // Below the caption and above y
    boolean paintItems(Graphics g, int x, int y, int width, int height, int inactiveItem) {
        return paintItemsShifted(g, x, y, width, height, inactiveItem, 0);
    }

    /**
     * Fits as many lines as lie between the caption bottom and the lower of y minus shift and top
     * plus height, at least one. Example: caption 20, line height 15, y 200, shift 0, height 300
     * gives (200 - 20) / 15 = 12.
     */
    boolean paintItemsShifted(Graphics g, int x, int y, int width, int height, int inactiveItem, int shift) {
        int top = getCaptionHeight();
        int lineHeight = font(0).getHeight();
        visible = Math.max(1, (Math.min(y - shift, top + height) - top) / lineHeight);
        // Clamps scrolling so the last page is full; with fewer lines than fit it falls back to 0.
        topLine = Math.max(0, Math.min(topLine, lines - visible));
        for (int i = 0, shownLine = -1; i < runs.size(); i++) {
            Part run = (Part) runs.elementAt(i);
            int lineY = top + (run.line - topLine) * lineHeight;
            if (run.line < topLine || run.line >= topLine + visible) continue;
            // The highlight is filled once per line, before that line's first run, so the line's
            // runs draw over it; it is skipped when the selected message is the inactive one.
            if (run.line != shownLine && run.message == current && current != inactiveItem) {
                g.setColor(UiUtil.getColor(4));
                g.fillRect(x, lineY, width, lineHeight);
            }
            shownLine = run.line;
            if (run.item instanceof Icon) {
                g.drawImage(((Icon) run.item).image, x + run.x, lineY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(run.color);
                g.setFont(font(run.fontStyle));
                g.drawString((String) run.item, x + run.x, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // True when anything is laid out.
        return lines > 0;
    }

    int itemAt(int y) {
        y -= getCaptionHeight();
        int line = y < 0 ? visible : y / font(0).getHeight();
        return line < visible ? messageOn(topLine + line, true) : -1;
    }

    // The message on a line, or the first line of a message
    int messageOn(int at, boolean byLine) {
        for (int i = 0; i < runs.size(); i++) {
            Part run = (Part) runs.elementAt(i);
            // Runs are in layout order, so the first match is the first run of the line, or the
            // message's first line.
            if ((byLine ? run.line : run.message) == at) return byLine ? run.message : run.line;
        }
        return -1;
    }

    public void pointerPressed(int x, int y) {
        int item = itemAt(y);
        // A tap on the selected message selects it, on another message only moves the selection,
        // and off any message does nothing.
        if (item == current) {
            select();
        } else if (item >= 0) {
            setCurrentMessage(item);
        }
    }

    protected boolean handleKey(int keyCode, int type, int repeats) {
        // Key code 0 carries a step count in repeats; counts from 1048576 up go to the base screen
        // instead.
        if (keyCode == 0 && repeats >= 1048576) return super.handleKey(keyCode, type, repeats);
        if (keyCode == 0) {
            // Example: count 5, current 3, repeats 4 gives min(4, 7) = 4. The view then jumps so
            // the message's first line is on top when that line is out of view.
            setCurrentMessage(Math.max(0, Math.min(count - 1, current + repeats)));
            int first = messageOn(current, false);
            if (first < topLine || first >= topLine + visible) topLine = first;
            return true;
        }
        int action = activeCanvas().getGameAction(keyCode);
        if (action == Canvas.FIRE) select();
        if (action == Canvas.UP || action == Canvas.DOWN) scrollBy(action == Canvas.UP ? -1 : 1);
        // Consumed for any game action, even ones this list does not act on.
        return action != 0;
    }

    boolean handleCommand(Command c) {
        return handleItemCommand(c, current);
    }

    private void select() {
        // When no subclass handles the select command, the listener is told the list is done; this
        // base returns false, so here that always happens when a listener is set.
        if (!handleItemCommand(UiUtil.cmdSelect, current) && listener != null) listener.onHide(this);
    }

    protected boolean handleItemCommand(Command c, int itemIndex) {
        return false;
    }
}
