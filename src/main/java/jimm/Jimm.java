/*
 * Starts the app by building the contact list and showing it; creating the list also starts the
 * server connection thread. Keeps the Display and a last-screen slot that other screens navigate
 * through. setDisplay sends a BaseScreen to its own show, which draws on the shared canvas, and
 * any other Displayable straight to the Display. back returns to whatever setLastScreen recorded.
 */
package jimm;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.ContactList;
import unnamed.UiUtil;

/** The MIDlet. As a command listener it goes back, opening a link picked in a list. */
public final class Jimm extends MIDlet implements CommandListener {
    public static Jimm midlet;
    public static Display display;
    public static Object last;
    private static ContactList contactList;

    protected void startApp() {
        // Set first, because ContactList's constructor reads descriptor properties through
        // Options, which calls midlet.getAppProperty.
        midlet = this;
        display = Display.getDisplay(this);
        contactList = new ContactList();
        contactList.show();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static boolean prefersCancel() {
        return false;
    }

    public static void setDisplay(Object screen) {
        if (screen instanceof BaseScreen) {
            ((BaseScreen) screen).show();
        } else {
            display.setCurrent((Displayable) screen);
        }
    }

    public static void setLastScreen(Object screen) {
        last = screen;
    }

    public static void back() {
        setDisplay(last);
    }

    public void commandAction(Command c, Displayable d) {
        // Going back comes before platformRequest, so the previous screen is restored even if the
        // request throws; the exception is dropped.
        back();
        try {
            if (c == List.SELECT_COMMAND) platformRequest(UiUtil.picked(d));
        } catch (Exception e) {
        }
    }

    public static ContactList getContactList() {
        return contactList;
    }
}
