/*
 * Base for screens that are not Displayables of their own but take turns painting on the single
 * CanvasHolder canvas. show runs onResume and the listener's onShow, then display registers the
 * screen with the canvas, rebuilds the canvas's two commands from leftCommand and rightCommand,
 * and makes the canvas current. Soft keys arrive from the canvas and are forwarded to
 * commandHandler, which must be set before the first key. Subclasses override paintContent,
 * handleCommand and the hooks.
 */
package unnamed;

import javax.microedition.lcdui.*;

import jimm.Jimm;

/** A screen on the one canvas: a caption (none in full screen), content and two commands. */
public abstract class BaseScreen {
    Command leftCommand;
    Command rightCommand;
    CommandListener commandHandler;
    ScreenListener listener;
    /**
     * Taken from the canvas when the screen is built. fullScreen still holds its default false at
     * that point, so the caption height is always subtracted from height. For example, a 320-px
     * canvas with a 16-px font gives 320 - 18 = 302.
     */
    int width = screenWidth();
    int height = screenHeight() - getCaptionHeight();
    int topLine;
    int style;
    private final String caption;
    private Icon captionIcon;
    private boolean fullScreen;
    /**
     * Counts outstanding lock calls, so nested lock/unlock pairs balance; isBusy holds until the
     * count is back at zero.
     */
    private int busy;

    BaseScreen(String caption) {
        this.caption = caption;
    }

    static int screenWidth() {
        return activeCanvas().getWidth();
    }

    static int screenHeight() {
        return activeCanvas().getHeight();
    }

    static Canvas activeCanvas() {
        return CanvasHolder.getCanvas();
    }

    public void show() {
        // Drops any open popup, so the canvas's keyPressed reaches this screen instead of the
        // popup.
        ChatScreen.fastTypePopup = null;
        // Runs before display so the screen can rebuild its content (ContactList relists) before
        // the canvas repaints.
        onResume();
        if (listener != null) listener.onShow(this);
        display();
    }

    // Makes this the canvas's screen as it stands
    void display() {
        // Registered before update, because update reads this screen's commands.
        CanvasHolder.screen = this;
        CanvasHolder.getCanvas().update();
        Jimm.display.setCurrent(activeCanvas());
    }

    void onResume() {
    }

    void setTopLine(int line) {
        topLine = line;
    }

    void setCaptionIcon(Icon icon) {
        captionIcon = icon;
        invalidate();
    }

    int getCaptionHeight() {
        // A one-line caption bar: font height plus 2, so 18 px for a 16-px font, and 0 in full
        // screen.
        return fullScreen ? 0 : Font.getDefaultFont().getHeight() + 2;
    }

    void setFullScreen(boolean full) {
        fullScreen = full;
    }

    void setStyle(int face) {
        style = face;
    }

    boolean isBusy() {
        return busy > 0;
    }

    void lock() {
        busy++;
    }

    void unlock() {
        // Repaints so the screen is drawn in its non-busy state once the count drops.
        busy--;
        invalidate();
    }

    void setCommand(Command c, int slot) {
        // Slot 1 is the left command; any other value sets the right.
        if (slot == 1) leftCommand = c;
        else rightCommand = c;
        // Only the screen currently on the canvas pushes the change to the canvas; any other
        // screen picks it up on its next display.
        if (CanvasHolder.screen == this) CanvasHolder.getCanvas().update();
    }

    void setCommandHandler(CommandListener handler) {
        commandHandler = handler;
    }

    void setScreenListener(ScreenListener l) {
        listener = l;
    }

    boolean handleCommand(Command c) {
        return false;
    }

    // Soft keys: 1048576 left, 1048577 right; a right Back or Cancel goes back
    protected boolean handleKey(int keyCode, int type, int softKey) {
        // Any softKey other than 1048576 selects the right command, including the 0 the canvas
        // passes for ordinary keys. Everything except a right Back or Cancel goes to
        // commandHandler, and the key is always reported as handled.
        Command c = softKey == 1048576 ? leftCommand : rightCommand;
        if (c == rightCommand && (c.getCommandType() == Command.BACK || c.getCommandType() == Command.CANCEL)) {
            handleBack();
        } else {
            commandHandler.commandAction(c, activeCanvas());
        }
        return true;
    }

    void handleBack() {
        commandHandler.commandAction(rightCommand, activeCanvas());
    }

    void scrollBy(int lines) {
        // The count travels in the softKey slot, so 1048576 selects the left command and any other
        // count the right.
        handleKey(0, 1, lines);
    }

    public void pointerPressed(int x, int y) {
    }

    boolean isInputShown() {
        // True only while this screen is registered with the canvas and the canvas is the shown
        // Displayable.
        return CanvasHolder.screen == this && activeCanvas().isShown();
    }

    /**
     * Fills the full area, caption included, with colour 2. It draws the caption bar unless in
     * full screen, then gives the area below the caption to paintContent. The caption text starts
     * at x 15 when a 12-px icon sits at 1,1, and otherwise at 2.
     */
    void paintScreen(Graphics g) {
        g.setColor(UiUtil.getColor(2));
        g.fillRect(0, 0, width, getFullHeight());
        int captionHeight = getCaptionHeight();
        if (!fullScreen) {
            g.setColor(UiUtil.getColor(0));
            g.fillRect(0, 0, width, captionHeight);
            g.setColor(UiUtil.getColor(1));
            g.setFont(Font.getDefaultFont());
            if (captionIcon != null) g.drawImage(captionIcon.image, 1, 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(caption, null == captionIcon ? 2 : 15, 1, Graphics.TOP | Graphics.LEFT);
        }
        paintContent(g, 0, captionHeight, width);
    }

    protected void paintContent(Graphics g, int x, int y, int width) {
    }

    int getContentHeight() {
        return height;
    }

    int getFullHeight() {
        // The caption is added back, since height holds only the content area.
        return height + getCaptionHeight();
    }

    public void sizeChanged(int w, int h) {
        // A negative width means use the canvas width; height is stored as the content height
        // exactly as given.
        width = w < 0 ? screenWidth() : w;
        height = h;
    }

    void updateSize() {
    }

    void invalidate() {
        activeCanvas().repaint();
    }
}
