/*
 * Runs on its own thread: opens a socket to option 2, sends the login, then reads UTF lines
 * without end. Each line goes to receive through callSerially, so receive runs on the UI thread
 * rather than on the reader. send is synchronized so lines from different threads do not
 * interleave. Info and status queries register an InfoAction as pending, and later INFO lines are
 * appended to its form. state is 1 once the login is sent and 0 after any failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import jimm.Jimm;

/** Messenger and connection: a UTF string a command, "COMMAND uin text", to option 2 (host:port). */
final class Protocol implements Runnable {
    int state;
    InfoAction pending;
    private ContactList list;
    DataOutputStream out;

    Protocol(ContactList list) {
        this.list = list;
    }

    Protocol getMessenger() {
        return this;
    }

    Protocol getConnection() {
        return this;
    }

    public void run() {
        try {
            StreamConnection connection = (StreamConnection) Connector.open("socket://" + Options.getString(2));
            DataInputStream in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            // The login line is built from descriptor options 0 and 1.
            send("LOGIN " + Options.getString(0) + " " + Options.getString(1));
            state = 1;
            for (;;) {
                // final so the Runnable below can capture it.
                final String line = in.readUTF();
                Jimm.display.callSerially(new Runnable() {
                    public void run() {
                        receive(line);
                    }
                });
            }
        } catch (Exception e) {
            // Any connect, send or read failure ends the loop.
            state = 0;
        }
    }

    /**
     * Before run opens the stream, out is null; the resulting exception is also rethrown as a
     * JimmException.
     */
    synchronized void send(Object action) throws JimmException {
        try {
            // The wire line is the action's toString, which InfoAction and StatusAction build.
            out.writeUTF(action.toString());
            out.flush();
        } catch (Exception e) {
            throw new JimmException(e.toString());
        }
    }

    void receive(String line) {
        // Splits "COMMAND uin text" at its first two spaces. "MSG 123 hi there" gives command MSG,
        // uin 123 and text "hi there".
        int space = line.indexOf(' ');
        int second = line.indexOf(' ', space + 1);
        String command = line.substring(0, space);
        if (command.equals("INFO")) {
            // Everything after the command becomes one line of the pending form.
            pending.form.append(line.substring(space + 1) + "\n");
            return;
        }
        String uin = line.substring(space + 1, second);
        String text = line.substring(second + 1);
        Contact contact = list.get(uin);
        if (command.equals("CONTACT")) {
            // The contact is added only for an unknown uin, then updated. Its text is
            // "capabilities name": "6 x" gives capabilities 6 (bits 2 and 4) and name x.
            if (null == contact) list.contacts.addElement(contact = new Contact(uin, this));
            second = text.indexOf(' ');
            contact.capabilities = Integer.parseInt(text.substring(0, second));
            contact.name = text.substring(second + 1);
        } else if (command.equals("MSG")) {
            ChatScreen chat = contact.getChat();
            // Marked unread and alerted only when the chat is not on the display.
            if (!chat.isInputShown()) {
                contact.setUnreadType(1);
                contact.setPendingAlert(true);
            }
            chat.appendMessage(contact.name, text, "", TimeUtil.now(false), true, false, null, 0);
        } else if (command.equals("AUTHREQ")) {
            // Sets status flag 4, the contact asking us for authorisation.
            contact.setStatus(0, contact.statusFlags | 4);
            contact.getChat().addMessage("s5", text, null);
        } else {
            // The first character picks the message key and the next two are dropped: "1 ok" gives
            // key "t3" and text "ok".
            contact.getChat().addMessage(text.startsWith("1") ? "t3" : "r2", text.substring(2), null);
        }
        // Every line except INFO rebuilds the contact list.
        list.onResume();
    }

    void requestInfo(boolean own, String uin, String name) {
        ask("c2", "INFO", uin);
    }

    void requestStatus(String uin, String name, boolean show) {
        ask("H0", "STATUS", uin);
    }

    /**
     * Building the InfoAction registers it as pending; sending it writes "KIND uin", such as "INFO
     * 42". The form is shown even if the send failed.
     */
    private void ask(String title, String kind, String uin) {
        InfoAction action = new InfoAction(new InfoRequest(false, this), new String[] {uin, kind});
        try {
            send(action);
        } catch (JimmException e) {
            JimmException.handle(e);
        }
        showInfo(title, action);
    }

    void showInfo(String title, InfoAction action) {
        action.form.setTitle(Lang.get(title));
        action.form.addCommand(UiUtil.cmdCancel);
        // Cancel goes to Jimm.commandAction, which returns to the last screen.
        action.form.setCommandListener(Jimm.midlet);
        Jimm.setDisplay(action.form);
    }

    void openChat(String uin) {
        ChatScreen chat = list.get(uin).getChat();
        // Set before show, so panels and fast typing act on this chat.
        ChatHolder.current = chat;
        chat.show();
    }
}
