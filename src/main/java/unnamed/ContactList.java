/*
 * Holds contacts in arrival order in a Vector that Protocol fills, and rebuilds the visible rows
 * from it on every onResume, which Protocol calls after each received line. A row's index equals
 * its contact's index in the Vector. Choosing a row opens that contact's chat. Menu code 0 sends
 * the colour scheme text to the menu's chat; any other code is passed to the chat.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/** The contacts, "* " before the unread; it starts the protocol and runs the contact menu. */
public final class ContactList extends TextList implements MenuListener {
    final Vector contacts = new Vector();
    final Protocol protocol = new Protocol(this);

    public ContactList() {
        // The title is descriptor text option 1.
        super(Options.getString(1), false);
        setCommand(UiUtil.cmdSelect, 1);
        // The reader thread starts here, so contacts may arrive as soon as the list exists.
        new Thread(protocol).start();
    }

    Contact get(String uin) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.uin.equals(uin)) return contact;
        }
        return null;
    }

    void onResume() {
        // The old selection is clamped into range. For example, row 3 in a list that shrank to 2
        // becomes 1; with no contacts the result is -1.
        int selected = getCurrentMessage();
        clear();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            addText((contact.unreadType != 0 ? "* " : "") + contact.name, getTextColor(), 0, i);
            endMessage(i);
        }
        setCurrentMessage(Math.min(Math.max(selected, 0), contacts.size() - 1));
    }

    protected boolean handleItemCommand(Command c, int itemIndex) {
        // A negative index means no row is selected, so nothing opens.
        if (itemIndex >= 0) ((Contact) contacts.elementAt(itemIndex)).getChat().onStart();
        return true;
    }

    String getAdjacentChat(boolean next) {
        int n = contacts.size();
        // Walks from the current chat's position in either direction, wrapping around, and returns
        // the first other contact that already has a chat. With n = 4 and at = 1, next visits 2,
        // 3, 0 and previous visits 0, 3, 2.
        int at = contacts.indexOf(ChatHolder.current.session);
        for (int i = 1; i < n; i++) {
            Contact contact = (Contact) contacts.elementAt((at + (next ? i : n - i)) % n);
            if (contact.chat != null) return contact.uin;
        }
        return null;
    }

    public void runMenuAction(Menu menu, byte typeIndex) {
        if (typeIndex == 0) {
            menu.close();
            UiUtil.trySend(ChatScreen.buildColorSchemeText(), menu.chat.session);
        } else {
            menu.chat.runMenuAction(menu, typeIndex);
        }
    }
}
