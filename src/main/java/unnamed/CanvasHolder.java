/*
 * One lazily created Canvas shared by every BaseScreen; the static screen field names the screen
 * it draws and feeds input to. update swaps the canvas commands for the current screen's pair.
 * Paint, keys, pointer presses and commands are forwarded to that screen, each followed by a
 * repaint. The canvas is its own command listener.
 */
package unnamed;

import javax.microedition.lcdui.*;

final class CanvasHolder extends Canvas implements CommandListener {
    static BaseScreen screen;
    private static CanvasHolder canvas;
    private Command left;
    private Command right;

    static CanvasHolder getCanvas() {
        if (null == canvas) {
            canvas = new CanvasHolder();
            canvas.setCommandListener(canvas);
        }
        return canvas;
    }

    void update() {
        // The previous pair is removed before adding, so commands do not pile up across screens;
        // the right command is optional.
        if (left != null) removeCommand(left);
        if (right != null) removeCommand(right);
        addCommand(left = screen.leftCommand);
        if ((right = screen.rightCommand) != null) addCommand(right);
        repaint();
    }

    protected void paint(Graphics g) {
        screen.paintScreen(g);
    }

    protected void keyPressed(int keyCode) {
        // Captured first because handling the key may switch CanvasHolder.screen; the listener is
        // told about the screen that actually got the key.
        BaseScreen active = screen;
        // An open popup takes every key in place of the screen.
        if (ChatScreen.fastTypePopup != null) {
            ChatScreen.fastTypePopup.keyPressed(keyCode);
        } else {
            active.handleKey(keyCode, 1, 0);
            if (active.listener != null) active.listener.onSoftKey(active, keyCode, 1, getGameAction(keyCode));
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        screen.pointerPressed(x, y);
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        screen.handleCommand(c);
        repaint();
    }
}
