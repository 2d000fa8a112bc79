/*
 * A text list of menu rows. The codes buffer holds one char per row, mapping row index to byte
 * code. Select passes the code to listener, and any other command closes the menu. close returns
 * to the last screen or to the chat, but only while this menu owns the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import jimm.Jimm;

final class Menu extends TextList {
    MenuListener listener;
    final ChatScreen chat;
    private final boolean backToLast;
    private final StringBuffer codes = new StringBuffer();

    Menu(ChatScreen chat) {
        this(chat, false);
    }

    Menu(ChatScreen chat, boolean backToLast) {
        super(chat.title, false);
        this.chat = chat;
        this.backToLast = backToLast;
        setCommand(UiUtil.cmdSelect, 1);
        setCommand(UiUtil.cmdCancel, 2);
    }

    void addItem(String key, Icon icon, byte code) {
        int index = codes.length();
        codes.append((char) code);
        addText(Lang.get(key), getTextColor(), 0, index);
        endMessage(index);
        // The first row added becomes the selection.
        if (0 == index) setCurrentMessage(0);
    }

    byte code(int index) {
        return (byte) codes.charAt(index);
    }

    void clear() {
        super.clear();
        // Cleared together with the rows so indexes stay aligned.
        codes.setLength(0);
    }

    void close() {
        // When the menu is shown by MenuPopup the canvas holds the chat, not the menu, so this
        // does nothing there.
        if (CanvasHolder.screen == this) Jimm.setDisplay(backToLast ? Jimm.last : chat);
    }

    protected boolean handleItemCommand(Command c, int itemIndex) {
        if (c == UiUtil.cmdSelect) {
            listener.runMenuAction(this, code(itemIndex));
        } else {
            close();
        }
        return true;
    }
}
