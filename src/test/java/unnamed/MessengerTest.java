/*
 * End-to-end tests that run the client MIDlet in a headless emulator as uin 1001, the stub server
 * as a child process on port 5191, and peer 1002 as a plain socket speaking the same
 * length-prefixed UTF lines. Setup signs the peer in first and then starts the client, so the
 * server hands each side the other as a contact before any test runs. Tests run in name order and
 * share static state: the server, the peer's streams, the Contact bob, option values and added
 * contacts carry over. Helpers pause 400 ms so the emulator settles, then drive screens through
 * commands, keys and taps and read back text, menus and record stores.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import jimm.Jimm;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Alice in the headless emulator, the server stand-in, and Bob on a raw socket
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest {
    /**
     * Started once in start and destroyed in stop.
     */
    static Process server;
    static DataInputStream bobIn;
    static DataOutputStream bobOut;
    /**
     * The client's contact for 1002, known only after the server's CONTACT line has been
     * processed.
     */
    static Contact bob;

    @BeforeClass
    public static void start() throws Exception {
        // Headless so no window opens; user.home under target keeps the emulator's record stores
        // and file system, which d3 writes into, in the build folder.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", new File("target").getAbsolutePath());
        // Launches the single-file server straight from source with the java launcher; inheritIO
        // mixes its output with the test's.
        server = new ProcessBuilder("java", "stubs/Server.java", "5191").inheritIO().start();
        Socket socket = null;
        // Retries every 200 ms while the server starts; the hundredth refused attempt fails the
        // setup, after about 20 seconds.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("localhost", 5191);
            } catch (IOException e) {
                assertTrue(i < 99);
                Thread.sleep(200);
            }
        }
        // A 9-second read timeout turns an expected line that never comes into an exception rather
        // than a hang.
        socket.setSoTimeout(9000);
        bobIn = new DataInputStream(socket.getInputStream());
        bobOut = new DataOutputStream(socket.getOutputStream());
        // The peer signs in first, so when the client logs in the server tells the peer of 1001
        // with capability 2, not yet authorised, as checked below.
        bobOut.writeUTF("LOGIN 1002 Bob");
        set("s2", "localhost:5191");
        // The option s2 set just before points the client at the local server; the emulator loads
        // client.jad properties and its file-system implementation.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "client.jad", "jimm.Jimm"});
        assertEquals("CONTACT 1001 2 Alice", bobReads());
        // The wait lets the client process the contact for 1002 before bob is looked up.
        shown();
        bob = Jimm.getContactList().get("1002");
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    static void set(String option, String value) {
        // Written straight into the static option table and never reset, so later tests see the
        // value unless they set it again.
        Options.values.put(option, value);
    }

    static void bobSays(String line) throws Exception {
        bobOut.writeUTF(line);
        // The wait gives the client time to handle the relayed line before any assertion.
        shown();
    }

    static String bobReads() throws IOException {
        // Blocks until the server relays a line or the socket timeout fires.
        return bobIn.readUTF();
    }

    static Object shown() throws Exception {
        // A fixed pause for the emulator's event thread; every driving helper waits here first.
        Thread.sleep(400);
        return Jimm.display.getCurrent();
    }

    // As a soft key does, on what is shown
    static void command(Command c) throws Exception {
        // Goes through the emulator's display access, so the current displayable's listener
        // handles it as it would a soft key.
        MIDletBridge.getMIDletAccess(Jimm.midlet).getDisplayAccess().commandAction(c, (Displayable) shown());
    }

    static void key(int keyCode) throws Exception {
        shown();
        // Only the canvas gets the key, so this drives canvas screens, not text boxes or lists.
        CanvasHolder.getCanvas().keyPressed(keyCode);
    }

    // A new chat with Bob in the input mode, shown. The waits let the emulator take each screen.
    static ChatScreen chat(String mode) throws Exception {
        set("i4", mode);
        // Clearing the shared fast-type box, panel and bob's chat keeps what an earlier test left
        // out of the new chat.
        ChatScreen.fastTypeBox = null;
        ChatScreen.optionsPanel = null;
        bob.chat = null;
        bob.getChat().onStart();
        shown();
        return bob.chat;
    }

    static String items(TextList list) {
        String items = "";
        // Stops at the first index whose text is empty, which getMessageText gives past the last
        // message. Example: a list holding "* Bob" gives "* Bob,".
        for (int i = 0; list.getMessageText(0, false, i).length() > 0; i++) {
            items += list.getMessageText(0, false, i) + ",";
        }
        return items;
    }

    static String menu(ChatScreen chat) throws Exception {
        shown();
        // The menu opens on cmdMenu and becomes the canvas screen read below.
        chat.commandAction(UiUtil.cmdMenu, null);
        shown();
        return items((Menu) CanvasHolder.screen);
    }

    static void run(ChatScreen chat, int action) throws Exception {
        menu(chat);
        // The action byte is run on the open menu directly, as choosing that entry would.
        chat.runMenuAction((Menu) CanvasHolder.screen, (byte) action);
    }

    static String add(ChatScreen chat, String text, long time, boolean incoming) {
        chat.appendMessage(incoming ? "Bob" : "Alice", text, "", time, incoming, false, null, 0);
        // Returns the newly added message's text as the chat built it, header included.
        return chat.getMessageText(0, false, chat.messages.size() - 1);
    }

    static String text() throws Exception {
        // Reads the first string item of a form or the content of a text box, whichever is shown.
        return shown() instanceof Form ? ((StringItem) ((Form) shown()).get(0)).getText() : ((TextBox) shown()).getString();
    }

    @Test
    public void a1StartsOnTheContactList() throws Exception {
        assertSame(CanvasHolder.getCanvas(), shown());
        assertSame(Jimm.getContactList(), CanvasHolder.screen);
    }

    @Test
    public void a2MessagesShowAsAppendMessageBuildsThem() throws Exception {
        ChatScreen chat = chat("0");
        // The time header expected for 1000 ms in the local zone.
        String time = "(" + TimeUtil.format(true, false, 1000) + "): ";
        set("b5", "1");
        chat.appendMessage("Bob", "hi www.x.org", "http://u", 1000, true, false, null, 0);
        // With b5 set, the text holds sender, time header, a newline and the link field before the
        // body, and the message reports a link.
        assertEquals("Bob " + time + "\nurl: http://uhi www.x.org", chat.getItemText(0, false));
        assertTrue(((MessageInfo) chat.messages.elementAt(0)).hasLink());
        set("b5", "0");
        // With b5 cleared an incoming message shows only the time header.
        assertEquals(time + "x", add(chat, "x", 1000, true));
        set("b8", "1");
        // With b8 set an own message shows "<- " before its text.
        assertEquals("<- y", add(chat, "y", 1000, false));
        assertEquals(3, ((MessageInfo) chat.messages.elementAt(2)).textIndex & 0xffffff);
        set("b8", "0");
        // With time 0 no time is shown, only the sender.
        assertEquals("Bob z", add(chat, "z", 0, true));
        // The view follows own and recent messages, wraps, moves with the keys, and sizes by option 9
        int lines = 0;
        // The size option i9 goes 2 then 1; each pass must wrap five long messages to at least ten
        // lines and differ in line count from the previous size.
        for (int size = 2; size > 0; size--) {
            set("i9", "" + size);
            chat = chat("0");
            for (int i = 0; i < 5; i++) {
                add(chat, "a long line that has to wrap on this small screen", 1000, false);
            }
            // Own messages move the selection to the newest.
            assertEquals(4, chat.getCurrentMessage());
            assertTrue(chat.getLineCount() >= 10 && chat.getLineCount() != lines);
            lines = chat.getLineCount();
            // With an older message selected an incoming one leaves the selection, and key -2
            // steps it to 1; with the newest selected an incoming one moves it to the new message.
            chat.setCurrentMessage(0);
            add(chat, "in", 1000, true);
            key(-2);
            assertEquals(1, chat.getCurrentMessage());
            chat.setCurrentMessage(5);
            add(chat, "in", 1000, true);
            assertEquals(6, chat.getCurrentMessage());
        }
    }

    static RecordStore history() throws Exception {
        // History store for 1002, created if absent.
        return RecordStore.openRecordStore("h1002", true);
    }

    @Test
    public void a4SystemMessagesMarkUnreadAndGoToHistoryByOption31OrFlag128() throws Exception {
        ChatScreen chat = chat("0");
        Jimm.getContactList().show();
        // Only the store's growth is counted, since earlier tests may have saved records.
        int records = history().getNumRecords();
        chat.addMessage("t3", "ok", null);
        assertEquals(3, bob.unreadType);
        set("b31", "1");
        // Of three system messages only those with b31 set or flag 128 are stored, so the store
        // grows by two.
        chat.addSystemMessage("x", null);
        set("b31", "0");
        bob.flags = 128;
        chat.addSystemMessage("x", null);
        bob.flags = 0;
        chat.addSystemMessage("x", null);
        assertEquals(records + 2, history().getNumRecords());
    }

    @Test
    public void a5PaintsCaptionIconAndMessagesInEachMode() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            ChatScreen chat = chat("" + mode);
            add(chat, "hello", 1000, false);
            chat.updateStatusIcon();
            // Paints into a 176-by-176 offscreen image so single pixels can be read back.
            Image image = Image.createImage(176, 176);
            chat.paintScreen(image.getGraphics());
            int[] pixels = new int[2];
            // The blank caption icon (mode 2 has none), and the selected message above the panel
            image.getRGB(pixels, 0, 1, 5, 5, 1, 1);
            image.getRGB(pixels, 1, 1, 150, chat.getCaptionHeight() + 5, 1, 1);
            assertEquals(mode == 2 ? UiUtil.getColor(4) : 0xffffff, pixels[0] & 0xffffff);
            assertEquals(UiUtil.getColor(4), pixels[1] & 0xffffff);
        }
    }

    @Test
    public void a6ColourSchemeInAMessageAppliesFromTheMenu() throws Exception {
        ChatScreen chat = chat("0");
        String scheme = ChatScreen.buildColorSchemeText();
        // The header "%COLOR%SCHEME%\n" is 15 characters and each of the 27 colours is six hex
        // digits and a newline, the last newline dropped: 15 + 189 - 1 = 203.
        assertTrue(scheme.startsWith("%COLOR%SCHEME%\n204080\nffffff\n") && scheme.length() == 15 + 27 * 7 - 1);
        // An incoming copy with the first colour changed to 00ff00; selecting it adds the 01 entry
        // to the menu, and action 12 applies it.
        add(chat, scheme.replace("204080", "00ff00"), 1000, true);
        chat.setCurrentMessage(0);
        assertTrue(menu(chat).contains("01,"));
        run(chat, 12);
        assertEquals(0x00ff00, UiUtil.getColor(0));
        // A scheme with a bad value and too few colours leaves colour 0 as it was.
        add(chat, "%COLOR%SCHEME%\n0000ff\nzz", 1000, false);
        run(chat, 12);
        assertEquals(0x00ff00, UiUtil.getColor(0));
    }

    @Test
    public void b1ListsPeersAndOpensAChat() throws Exception {
        Jimm.getContactList().show();
        assertEquals("* Bob,", items(Jimm.getContactList()));
        // Key -5 on the list opens the chat with 1002.
        key(-5);
        assertSame(bob.chat, CanvasHolder.screen);
    }

    @Test
    public void b2SendsFromTheTextBoxAndReceives() throws Exception {
        ChatScreen chat = chat("0");
        // In mode 0 key -5 opens the text box.
        key(-5);
        ((TextBox) shown()).setString("hi bob");
        command(UiUtil.cmdSend);
        // The server relays the client's MSG to the peer with the sender's uin.
        assertEquals("MSG 1001 hi bob", bobReads());
        assertTrue(chat.getItemText(0, false).endsWith("): hi bob"));
        // With the list shown, the peer's reply still lands in the chat and marks the contact
        // alerted with unread type 1.
        Jimm.getContactList().show();
        bobSays("MSG 1001 hello alice");
        assertTrue(chat.getItemText(0, false).endsWith("hello alice"));
        assertTrue(bob.pendingAlert && bob.unreadType == 1);
    }

    @Test
    public void b3BackClearsUnreadAndShowsTheList() throws Exception {
        chat("0");
        // The chat's menu command returns to the list, where the entry is now plain Bob.
        command(ChatScreen.menuCommand);
        assertSame(Jimm.getContactList(), CanvasHolder.screen);
        assertEquals("Bob,", items(Jimm.getContactList()));
    }

    @Test
    public void b4LeftAndRightSwitchOpenChats() throws Exception {
        ChatScreen chat = chat("0");
        key(-4);
        assertSame(chat, CanvasHolder.screen);
        // A contact added only locally, without the server; it stays in the list for later tests.
        Contact contact = new Contact("1003", bob.protocol);
        contact.name = "Carol";
        Jimm.getContactList().contacts.addElement(contact);
        ChatScreen carol = contact.getChat();
        // With one chat open -4 stays put; once a second chat exists -4 moves to it and -3 back.
        key(-4);
        assertSame(carol, CanvasHolder.screen);
        key(-3);
        assertSame(chat, CanvasHolder.screen);
    }

    @Test
    public void b5InfoAndStatusAreAskedOfTheServer() throws Exception {
        chat("0");
        // Key codes 42 and 48 are the star and 0 keys; the server answers INFO with uin, name and
        // online state, and STATUS without the name.
        key(42);
        assertEquals("1002 Bob online\n", text());
        key(48);
        assertEquals("1002 online\n", text());
    }

    @Test
    public void b6AuthorisationIsAskedGrantedAndDenied() throws Exception {
        ChatScreen chat = chat("0");
        // Before any authorisation the chat menu has these seven entries.
        assertEquals("y2,s5,c2,H0,V4,d5,o2,", menu(chat));
        // Action 7 opens the request form; sending relays AUTHREQ with the form's text.
        run(chat, 7);
        command(UiUtil.cmdSend);
        assertEquals("AUTHREQ 1001 X4", bobReads());
        bobSays("AUTHREQ 1001 let me");
        // A request from the peer adds entries to the menu.
        assertTrue(menu(chat).startsWith("y2,s5,t3,r2,"));
        // Granting with action 10 makes the server record it and send the peer a CONTACT line with
        // capability 4 before relaying the reply with 1 and an empty reason.
        run(chat, 10);
        assertEquals("CONTACT 1001 4 Alice", bobReads());
        assertEquals("AUTHREPLY 1001 1 ", bobReads());
        // The grant gives the peer rights, not 1001, so bob still lacks flag 4.
        assertFalse(bob.hasStatusFlag(4));
        bobSays("AUTHREQ 1001 again");
        // Action 11 denies with the reason typed in the text box.
        run(chat, 11);
        ((TextBox) shown()).setString("no");
        command(UiUtil.cmdSend);
        assertEquals("AUTHREPLY 1001 0 no", bobReads());
        // The peer's grant is announced in the chat.
        bobSays("AUTHREPLY 1001 1 welcome");
        assertTrue(chat.getItemText(0, false).endsWith("t3 welcome"));
    }

    @Test
    public void b7AddsByUinAfterAuthorisation() throws Exception {
        ChatScreen chat = chat("0");
        // The menu offers G0; action 6 shows a form with the uin and name the server holds.
        assertTrue(menu(chat).contains("G0,"));
        run(chat, 6);
        assertEquals("Y7", ((Form) shown()).getTitle());
        assertEquals("1002 Bob\n", text());
    }

    @Test
    public void b8SavesTheSelectedMessageToHistory() throws Exception {
        ChatScreen chat = chat("0");
        bobSays("MSG 1001 keep this");
        run(chat, 8);
        RecordStore store = history();
        // RMS record IDs are never reused, so the next ID less one is the record just added; its
        // layout is a type byte, sender, a long, then the text.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        assertEquals(0, record.readByte());
        assertEquals("Bob", record.readUTF());
        record.readLong();
        assertEquals("keep this", record.readUTF());
    }

    @Test
    public void b9ContactMenuSendsTheColourSchemeAndGoesBack() throws Exception {
        ChatScreen chat = chat("0");
        // Action 0 opens the contact menu with the three entries buildContactMenu adds; selecting
        // the first sends the colour scheme as a message, and cancel returns to the chat.
        run(chat, 0);
        assertEquals("ColorScheme,c2,H0,", items((Menu) CanvasHolder.screen));
        command(UiUtil.cmdSelect);
        assertTrue(bobReads().startsWith("MSG 1001 %COLOR%SCHEME%\n"));
        run(chat, 0);
        command(UiUtil.cmdCancel);
        assertSame(chat, CanvasHolder.screen);
    }

    @Test
    public void c1ChatMenuLeavesSomeEntriesOutInLiteMode() throws Exception {
        ChatScreen chat = chat("2");
        assertTrue(menu(chat).contains(",H0,V4,d5,"));
        // largeScreen is static, so it is restored for later tests.
        Options.largeScreen = false;
        assertFalse(menu(chat).contains("H0"));
        Options.largeScreen = true;
    }

    @Test
    public void c2FastTypeBoxSendsAndShowsTheMenuAsAPopup() throws Exception {
        ChatScreen chat = chat("1");
        key(-5);
        FastTypeItem box = ChatScreen.fastTypeBox;
        // itemStateChanged is called by hand, as a real edit would trigger it.
        box.textField.setString("typed");
        box.itemStateChanged(box.textField);
        command(UiUtil.cmdOk);
        assertEquals("MSG 1001 typed", bobReads());
        command(UiUtil.cmdMenu);
        // A press on y2 opens the contact menu, FIRE runs its first entry
        CanvasHolder.getCanvas().pointerPressed(9, ChatScreen.fastTypePopup.top + 20);
        key(-5);
        assertTrue(bobReads().startsWith("MSG 1001 %COLOR"));
        // Running an entry closes the popup; opening it again and then showing the chat closes it
        // as well.
        assertNull(ChatScreen.fastTypePopup);
        command(UiUtil.cmdMenu);
        chat.show();
        assertNull(ChatScreen.fastTypePopup);
    }

    @Test
    public void c3QuickRepliesAreSent() throws Exception {
        ChatScreen chat = chat("0");
        // Key -8 opens the quick replies; selecting the first sends Ok and returns to the chat.
        key(-8);
        command(List.SELECT_COMMAND);
        assertEquals("MSG 1001 Ok", bobReads());
        assertSame(chat, CanvasHolder.screen);
    }

    @Test
    public void c4PastesAndQuotesIntoEachInput() throws Exception {
        UiUtil.copyText("abc");
        // Action 4 in mode 0 inserts the clipboard quoted, action 5 in mode 2 as is, and key 35,
        // the # key, appends it to the fast-type field.
        run(chat("0"), 4);
        assertEquals("> abc\n", text());
        run(chat("2"), 5);
        assertEquals("abc", text());
        chat("1").fastTypeBox.textField.setString("12");
        key(35);
        assertEquals("12abc", ChatScreen.fastTypeBox.textField.getString());
    }

    @Test
    public void c5ListsTheLinksOfTheSelectedMessage() throws Exception {
        ChatScreen chat = chat("0");
        add(chat, "see http://a.b and www.c.d", 1000, true);
        run(chat, 9);
        assertEquals("www.c.d", ((List) shown()).getString(1));
    }

    static ChatScreen typed(String text) throws Exception {
        // In mode 2 what is typed in the box goes into the panel after Ok.
        ChatScreen chat = chat("2");
        key(-5);
        ((TextBox) shown()).setString(text);
        command(UiUtil.cmdOk);
        return chat;
    }

    @Test
    public void d1PanelTypesSendsAndCloses() throws Exception {
        ChatScreen chat = typed("panel text");
        // With the protocol's stream removed the first send cannot go out and the panel stays
        // open; the second, with the stream back, sends, empties and closes it.
        DataOutputStream out = bob.protocol.out;
        bob.protocol.out = null;
        command(UiUtil.cmdSend);
        bob.protocol.out = out;
        assertTrue(chat.panelActive);
        chat.commandAction(UiUtil.cmdSend, null);
        assertEquals("MSG 1001 panel text", bobReads());
        assertEquals("", ChatScreen.optionsPanel.getText());
        assertFalse(chat.panelActive);
    }

    @Test
    public void d2PanelMenuChangesTheText() throws Exception {
        ChatScreen chat = typed("qwe");
        // The panel menu while the panel holds qwe.
        assertEquals("r0,L3,P0,FastType,V4,d5,P6,w2,l4,K6,B1,l0,", menu(chat));
        // -12 turns the text into йцу and -4 brings qwe back, as the copy made by -7 shows.
        run(chat, -12);
        assertEquals("йцу", ChatScreen.optionsPanel.getText());
        run(chat, -4);
        run(chat, -7);
        assertEquals("qwe", UiUtil.insertionText(false));
        // -5 edits the text in a box, -1 with send sends the edit, -3 takes r0 off the menu and -2
        // closes the panel.
        run(chat, -5);
        ((TextBox) shown()).setString("edited");
        command(UiUtil.cmdOk);
        run(chat, -1);
        command(UiUtil.cmdSend);
        assertEquals("MSG 1001 edited", bobReads());
        run(chat, -3);
        assertFalse(menu(chat).contains("r0"));
        run(chat, -2);
        assertFalse(chat.panelActive);
    }

    @Test
    public void d3FastTypeMenuSwitchesModeAndKeepsAndImportsTemplates() throws Exception {
        ChatScreen chat = typed("");
        // -6 opens the fast-type menu; -33 switches the input mode and -34 saves a template typed
        // in a box.
        run(chat, -6);
        Menu menu = (Menu) CanvasHolder.screen;
        assertEquals("T9,G0,z2,l,", items(menu));
        chat.runMenuAction(menu, (byte) -33);
        assertEquals("abc", OptionsPanel.modeLabel());
        chat.runMenuAction(menu, (byte) -34);
        ((TextBox) shown()).setString("template");
        command(UiUtil.cmdSave);
        // The file sits in root c of the emulator's file system under the user.home set in start;
        // readLines turns it into line one and line two.
        new File("target/.microemulator/filesystem/c").mkdirs();
        FileWriter file = new FileWriter("target/.microemulator/filesystem/c/t.txt");
        file.write("line one\nline two\n");
        file.close();
        // -35 browses to the file through two list selections and imports it.
        chat.runMenuAction(menu, (byte) -35);
        command(List.SELECT_COMMAND);
        command(List.SELECT_COMMAND);
        // -36 lists the templates; index 2, after the saved template and line one, is line two.
        chat.runMenuAction(menu, (byte) -36);
        ((List) shown()).setSelectedIndex(2, true);
        command(List.SELECT_COMMAND);
        assertEquals("line two", ChatScreen.optionsPanel.getText());
    }
}
