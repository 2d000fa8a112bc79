/*
 * A Form pairing a custom item, which paints the owner chat's screen, with a text field for typing
 * straight into that chat. itemStateChanged watches whether the field holds text and swaps the
 * form's commands on each change. While the field is empty, commands go to the chat; while it
 * holds text, OK sends the text and any command clears the field. showFor must set owner before
 * the form paints or gets commands.
 */
package unnamed;

import javax.microedition.lcdui.*;

import jimm.Jimm;

final class FastTypeItem extends CustomItem implements CommandListener, ItemStateListener {
    final Form form;
    final TextField textField = new TextField(null, null, 1000, TextField.ANY);
    ChatScreen owner;
    private boolean typing;

    FastTypeItem(String title) {
        super(null);
        form = new Form(title, new Item[] {this, textField});
        form.setCommandListener(this);
        form.setItemStateListener(this);
    }

    public void addCommand(Command c) {
        form.addCommand(c);
    }

    /**
     * The item takes the canvas width minus 8 and half its height. The preferred height adds one
     * font line plus 2 for the caption that paintScreen draws.
     */
    protected int getMinContentWidth() {
        return BaseScreen.screenWidth() - 8;
    }

    protected int getMinContentHeight() {
        return BaseScreen.screenHeight() / 2;
    }

    protected int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    protected int getPrefContentHeight(int width) {
        return getMinContentHeight() + Font.getDefaultFont().getHeight() + 2;
    }

    protected void paint(Graphics g, int w, int h) {
        owner.paintScreen(g);
    }

    void showFor(ChatScreen chat) {
        owner = chat;
        form.setTitle(chat.title);
        repaint();
        // The form is a plain Displayable, so setDisplay makes it current directly.
        Jimm.setDisplay(form);
    }

    void activate() {
        showFor(ChatHolder.current);
        Jimm.display.setCurrentItem(textField);
        // Brings the commands into line with any text already in the field.
        itemStateChanged(textField);
    }

    void insert(String text, int position) {
        textField.insert(text, position);
    }

    public void itemStateChanged(Item item) {
        // Acts only when the field goes from empty to filled or back. It removes the menu commands
        // when typing starts, or OK and Cancel when it ends, and adds the owner's pair once the
        // owner has rebuilt it.
        if (typing != textField.size() > 0) {
            typing = !typing;
            form.removeCommand(typing ? UiUtil.cmdMenu : UiUtil.cmdOk);
            form.removeCommand(typing ? ChatScreen.menuCommand : UiUtil.cmdCancel);
            if (typing) {
                owner.updateCommands(true, false);
            } else {
                owner.initCommands();
            }
            form.addCommand(owner.leftCommand);
            form.addCommand(owner.rightCommand);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (!typing) {
            owner.commandAction(c, d);
        } else {
            // Any typing command other than OK discards the text. Either way the field is emptied,
            // and itemStateChanged restores the idle commands.
            if (c == UiUtil.cmdOk) UiUtil.trySend(textField.getString(), owner.session);
            textField.setString("");
            itemStateChanged(textField);
        }
        repaint();
    }
}
