/*
 * Draws a Menu as a box over the bottom of its chat instead of giving it the canvas. open sizes
 * the menu, places it, and redisplays the chat, whose canvas then hands this popup its paint,
 * presses and keys. A pick clears ChatScreen.fastTypePopup before the listener runs.
 */
package unnamed;

import javax.microedition.lcdui.*;

final class MenuPopup {
    MenuListener listener;
    private final Menu menu;
    int top;

    MenuPopup(Menu menu) {
        this.menu = menu;
    }

    void open() {
        // A width of canvas minus 16 leaves 8 px on each side, matching paint's x offset. Height
        // is the lines' total, capped at the chat height minus 8: 10 lines of 16 px against a
        // 120-px chat gives 112.
        menu.sizeChanged(BaseScreen.screenWidth() - 16, Math.min(menu.getLineCount() * Font.getDefaultFont().getHeight(), menu.chat.height - 8));
        menu.updateSize();
        // Bottom edge 4 px above the chat's foot. A 140-px chat and a 130-px menu put top at 6.
        top = menu.chat.getFullHeight() - menu.getFullHeight() - 4;
        // At the chat's foot on the canvas, which hands it presses and keys
        menu.chat.display();
    }

    void paint(Graphics g) {
        g.translate(8, top);
        menu.paintScreen(g);
        g.setColor(UiUtil.getColor(7));
        g.drawRect(0, 0, menu.width - 1, menu.getFullHeight() - 1);
        g.translate(-8, -top);
    }

    void pointerPressed(int x, int y) {
        // y is moved into menu coordinates by subtracting top; x is ignored.
        pick(menu.itemAt(y - top));
    }

    void keyPressed(int keyCode) {
        // Fire picks the selected row; other keys go to the menu's own key handling.
        if (BaseScreen.activeCanvas().getGameAction(keyCode) == Canvas.FIRE) {
            pick(menu.getCurrentMessage());
        } else {
            menu.handleKey(keyCode, 1, 0);
        }
    }

    private void pick(int item) {
        ChatScreen.fastTypePopup = null;
        if (item >= 0) listener.runMenuAction(menu, menu.code(item));
    }
}
