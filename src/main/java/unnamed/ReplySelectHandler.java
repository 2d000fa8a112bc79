/*
 * Listener for a reply list: any command returns to the chat, and a selected entry is sent to the
 * chat's session.
 */
package unnamed;

import javax.microedition.lcdui.*;

class ReplySelectHandler implements CommandListener {
    private final ChatScreen chat;

    ReplySelectHandler(ChatScreen chat) {
        this.chat = chat;
    }

    public void commandAction(Command c, Displayable d) {
        chat.show();
        if (c == List.SELECT_COMMAND) UiUtil.trySend(UiUtil.picked(d), chat.session);
    }
}
