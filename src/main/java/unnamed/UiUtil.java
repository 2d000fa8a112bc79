/*
 * Shared pieces for the chat screens: localized commands, the colour table, a one-slot clipboard,
 * and helpers that send messages, open editors and lists, and build the contact menu. Sending
 * writes a protocol line and then echoes it into the contact's chat; colour changes take effect on
 * the next repaint, which applyScheme requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.*;

import jimm.Jimm;

public final class UiUtil {
    static final Command cmdOk = new Command(Lang.get("Ok"), Command.OK, 1);
    static final Command cmdCancel = new Command(Lang.get("Cancel"), Command.CANCEL, 2);
    static final Command cmdMenu = new Command(Lang.get("Menu"), Command.SCREEN, 1);
    static final Command cmdSend = new Command(Lang.get("Send"), Command.OK, 1);
    static final Command cmdSelect = new Command(Lang.get("Select"), Command.ITEM, 1);
    static final Command cmdSave = new Command(Lang.get("Save"), Command.OK, 1);
    static final Command cmdClear = new Command(Lang.get("Clear"), Command.SCREEN, 2);

    // 0 caption, 1 its text, 2 background, 3 text, 4 selection, 5 panel, 6 its text, 7 popup frame,
    // 8 and 9 incoming and own text, 10 and 17 their headers
    private static int[] colors = {0x204080, 0xffffff, 0xffffff, 0, 0xc0d0f0, 0xe0e0e0, 0, 0x404040,
        0x000060, 0x004000, 0x0000c0, 0, 0, 0, 0, 0, 0, 0x008000, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The clipboard shared by copyText and insertionText, empty until something is copied.
     */
    private static String copied = "";

    static int getColor(int index) {
        // Throws for an index past the end of the current table.
        return colors[index];
    }

    static void setSchemeColors(int[] scheme) {
        // Keeps the given array itself, so later changes to it change the colours; nothing
        // repaints until applyScheme.
        colors = scheme;
    }

    static void applyScheme() {
        BaseScreen.activeCanvas().repaint();
    }

    static void initScreen(BaseScreen screen) {
        screen.invalidate();
    }

    static boolean isLiteMode() {
        return !Options.largeScreen;
    }

    static void sendMessage(String text, Contact contact) throws JimmException {
        // The echo into the chat only happens after send returns; when send throws, nothing is
        // shown.
        contact.protocol.send("MSG " + contact.uin + " " + text);
        contact.getChat().appendMessage(Options.getString(1), text, "", TimeUtil.now(false), false, false, null, 0);
    }

    // Sends, or shows why not
    static void trySend(String text, Contact contact) {
        try {
            sendMessage(text, contact);
        } catch (JimmException e) {
            JimmException.handle(e);
        }
    }

    static void writeMessage(Contact contact, String text) {
        Jimm.setLastScreen(contact.getChat());
        new MessageForm((byte) 4, contact.name, text);
    }

    // Form 10001 asks the reason of a denial, 10002 the text of an authorisation request
    static void showInputForm(int form, Contact contact, String prompt, String text) {
        Jimm.setLastScreen(contact.getChat());
        // The form number less 10000 is the form mode, so 10001 gives 1 and 10002 gives 2; prompt
        // and text go through Lang.get.
        new MessageForm((byte) (form - 10000), Lang.get(prompt), Lang.get(text));
    }

    static void showList(String[] items, CommandListener handler, int selected, boolean wrap) {
        // An implicit list with only a cancel command; the handler gets both the selection and
        // cancel.
        List list = new List("", List.IMPLICIT, items, null);
        list.addCommand(cmdCancel);
        list.setCommandListener(handler);
        Jimm.setDisplay(list);
    }

    public static String picked(Displayable list) {
        // Requires a selected entry; with none, getSelectedIndex gives -1 and getString throws.
        return ((List) list).getString(((List) list).getSelectedIndex());
    }

    static void showLinks(String text) {
        Vector links = new Vector();
        for (String link; (link = TextParser.findUrl(text)) != null;) {
            links.addElement(link);
            text = text.substring(text.indexOf(link) + link.length());
        }
        String[] items = new String[links.size()];
        links.copyInto(items);
        showList(items, Jimm.midlet, 0, false);
    }

    static void copyText(String text) {
        copied = text;
    }

    static String insertionText(boolean quote) {
        // Quoting prefixes "> " and adds a newline: copied abc gives "> abc\n".
        return quote ? "> " + copied + "\n" : copied;
    }

    static void buildContactMenu(Contact contact, Menu menu) {
        menu.addItem("ColorScheme", null, (byte) 0);
        menu.addItem("c2", null, (byte) 2);
        menu.addItem("H0", null, (byte) 3);
        // The contact list, not the chat, handles the chosen entries.
        menu.listener = Jimm.getContactList();
    }
}
