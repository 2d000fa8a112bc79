/*
 * Takes Jimm.last as its chat when created, so that chat has to be the recorded last screen; the
 * constructor shows the box at once. Every command first returns to the chat. Cancel then stops;
 * otherwise the text is sent according to kind, and a failed send is reported through
 * JimmException.handle.
 */
package unnamed;

import javax.microedition.lcdui.*;

import jimm.Jimm;

/** A text box for the last chat: a message (4), authorisation request (2), denial (1) or panel text (0). */
final class MessageForm extends TextBox implements CommandListener {
    private final byte kind;
    /**
     * The field initialiser runs before the constructor body; the cast fails if Jimm.last is not a
     * ChatScreen.
     */
    private final ChatScreen chat = (ChatScreen) Jimm.last;

    MessageForm(byte kind, String title, String text) {
        super(title, text, 1000, TextField.ANY);
        this.kind = kind;
        // Only panel text (kind 0) gets OK; all other kinds get Send.
        addCommand(0 == kind ? UiUtil.cmdOk : UiUtil.cmdSend);
        addCommand(UiUtil.cmdCancel);
        setCommandListener(this);
        Jimm.setDisplay(this);
    }

    public void commandAction(Command c, Displayable d) {
        Jimm.setDisplay(chat);
        Contact contact = chat.session;
        if (c == UiUtil.cmdCancel) return;
        try {
            if (4 == kind) {
                UiUtil.sendMessage(getString(), contact);
            } else if (2 == kind) {
                contact.protocol.send("AUTHREQ " + contact.uin + " " + getString());
            } else if (1 == kind) {
                contact.protocol.send(new StatusAction(new StatusInfo(4, contact, false, getString())));
            } else {
                ChatScreen.optionsPanel.setText(getString());
            }
        } catch (JimmException e) {
            JimmException.handle(e);
        }
    }
}
