/*
 * Holds one line of text drawn as a strip at the canvas bottom, edited in a separate TextBox built
 * for ChatHolder.current. activate marks that chat's panel active, asks it for typing commands and
 * shows the box, with the chat as listener. handleInput either takes the box's text back and
 * reshows the chat, or opens the box. close deactivates the panel and restores the chat's normal
 * commands.
 */
package unnamed;

import javax.microedition.lcdui.*;

import jimm.Jimm;

/** Input mode 2: a line below the chat shown last; it is typed in a text box with the chat's commands. */
final class OptionsPanel {
    /**
     * Static and shared by every panel; setText keeps it true exactly while the text is empty.
     */
    static boolean sendHidden = true;
    private static TemplateStore templates;
    private static boolean predictive = true;
    private String text = "";
    private TextBox box;

    OptionsPanel(ChatScreen chat) {
    }

    static int panelHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    static TemplateStore getTemplates() {
        // Created on first request. If opening fails it stays null, and the next call tries again.
        if (null == templates) {
            try {
                templates = new TemplateStore();
            } catch (Exception e) {
            }
        }
        return templates;
    }

    static String modeLabel() {
        return predictive ? "T9" : "abc";
    }

    void switchMode() {
        predictive = !predictive;
    }

    int inputHeight() {
        // The active strip has two lines: the mode label above the text.
        return 2 * panelHeight();
    }

    void paint(Graphics g) {
        boolean active = ChatHolder.current.panelActive;
        // The strip hugs the canvas bottom: one line (font + 4) when idle, two when active. With a
        // 16-px font on a 320-px canvas that is 20 px at y 300, or 40 px at y 280. The text always
        // goes in the last line.
        int height = active ? inputHeight() : panelHeight();
        int y = BaseScreen.screenHeight() - height;
        g.setColor(UiUtil.getColor(5));
        g.fillRect(0, y, BaseScreen.screenWidth(), height);
        g.setColor(UiUtil.getColor(6));
        g.setFont(Font.getDefaultFont());
        if (active) g.drawString(Lang.get(modeLabel()), 2, y + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, 2, y + height - panelHeight() + 2, Graphics.TOP | Graphics.LEFT);
    }

    void activate() {
        ChatScreen chat = ChatHolder.current;
        chat.panelActive = true;
        chat.updateCommands(true, false);
        // Plain mode adds NON_PREDICTIVE to the constraints.
        box = new TextBox(chat.title, text, 1000, predictive ? TextField.ANY : TextField.ANY | TextField.NON_PREDICTIVE);
        box.addCommand(chat.leftCommand);
        box.addCommand(chat.rightCommand);
        box.setCommandListener(chat);
        Jimm.setDisplay(box);
    }

    // OK while typing takes the text; Select or a press opens the typing
    void handleInput(int x, int y, int item) {
        // A shown box means the user is coming back from typing, so the text is taken; otherwise
        // typing starts.
        if (box != null && box.isShown()) {
            setText(box.getString());
            ChatHolder.current.updateCommands(false, true);
            ChatHolder.current.show();
        } else {
            activate();
        }
    }

    void close() {
        ChatScreen chat = ChatHolder.current;
        chat.panelActive = false;
        chat.initCommands();
        chat.show();
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
        sendHidden = text.length() == 0;
        BaseScreen.activeCanvas().repaint();
    }

    void insertText(String text) {
        setText(this.text + text);
    }
}
