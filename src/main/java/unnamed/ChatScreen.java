/*
 * Shows one contact's conversation as a scrolling text list and adds one of two optional input
 * modes, picked by Options.getInt(4): a shared fast-type box (mode 1) or an options panel drawn
 * under the list (mode 2). Incoming, outgoing and system text goes through appendMessage, which
 * builds a header, adds formatted text to the list and records a MessageInfo in messages at the
 * same index as messageCount. Soft keys and the chat menu arrive at commandAction, which builds a
 * Menu whose byte codes are carried out later in runMenuAction. Negative codes belong to the panel
 * menu and the others to the chat menu. The input widgets, the popup and the menu command are
 * static, so every chat screen shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import jimm.Jimm;

public final class ChatScreen extends TextList implements ScreenListener, MenuListener, CommandListener {
    /**
     * Shared by all chats; it is set while a menu popup is open over the fast-type box and cleared
     * in onResume. While it is set it draws on top of the chat and takes pointer presses.
     */
    public static MenuPopup fastTypePopup;
    /**
     * Shared by all chats. initOptionsPanel sets it to null when it creates the panel, and
     * initTextInput clears the panel when it creates the box, so creating one mode drops the
     * other.
     */
    public static FastTypeItem fastTypeBox;
    /**
     * Created lazily by the first ChatScreen and then reused by every later one, so it is built
     * from the first screen width seen.
     */
    static Command menuCommand;
    public static OptionsPanel optionsPanel;
    /**
     * True while the options panel has input focus. It changes the soft-key handling in
     * commandAction, the painting offset in paintItems and the pointer routing.
     */
    public boolean panelActive;

    /**
     * Holds one MessageInfo per appended message, in append order, so an index from
     * getCurrentMessage can be used directly with elementAt.
     */
    Vector messages = new Vector();

    public Ticker ticker;
    public Contact session;

    public String title;
    public String statusText = "";

    /**
     * Index the next appended message will get. It always equals messages.size() after
     * appendMessage returns.
     */
    private int messageCount = 0;

    public ChatScreen(String title, Contact session) {
        super(title, false);

        if (null == menuCommand) {
            // On a screen 128 pixels wide or less, the menu command is the shared cancel command
            // rather than a new one.
            if (CanvasHolder.getCanvas().getWidth() <= 128) {
                // Small screens reuse the cancel command
                menuCommand = UiUtil.cmdCancel;
            } else {
                // Priority 2. The command type follows Jimm.prefersCancel, so the platform maps it
                // to the cancel or the back key.
                menuCommand = new Command(
                        Lang.get("i0"),
                        (Jimm.prefersCancel()) ? Command.CANCEL : Command.BACK, 2);
            }
        }

        // Save our title
        this.title = title;

        // Select the input mode from the options
        int textInputType = Options.getInt(4);

        // Mode 1 uses the fast-type box and mode 2 uses the options panel. Any other value sets up
        // neither, so text is entered through UiUtil.writeMessage.
        if (textInputType == 1) {
            initTextInput();
        } else if (textInputType == 2) {
            initOptionsPanel();
        }

        setStyle(0);

        // Font size from the options
        int fontSize = Options.getInt(9);
        // Only 0, 1 and 2 are mapped. Any other stored value keeps the font size TextList already
        // had.
        switch (fontSize) {
            case 0:
                setFontSize(Font.SIZE_SMALL);
                break;
            case 1:
                setFontSize(Font.SIZE_MEDIUM);
                break;
            case 2:
                setFontSize(Font.SIZE_LARGE);
                break;
        }

        // Save the session reference
        this.session = session;
        UiUtil.initScreen(this);
        setScreenListener(this);
        initCommands();
    }

    /**
     * Reuses the shared box if it exists, so only the resize runs on later calls. The list takes
     * the box's minimum content size.
     */
    public final void initTextInput() {
        if (null == fastTypeBox) {
            optionsPanel = null;
            panelActive = false;
            fastTypeBox = new FastTypeItem(title);
            fastTypeBox.addCommand(UiUtil.cmdMenu);
            fastTypeBox.addCommand(menuCommand);
        }
        // This resize runs even when the box already existed, so each chat screen takes its size
        // from the current box.
        sizeChanged(fastTypeBox.getMinContentWidth(), fastTypeBox.getMinContentHeight());
    }

    public final void initOptionsPanel() {
        if (null == optionsPanel) {
            fastTypeBox = null;
            optionsPanel = new OptionsPanel(this);
        }
        // A width of -1 is passed through to TextList.sizeChanged. The height is what remains
        // below the caption once the panel is taken off. For example, a 320-pixel screen with a
        // 20-pixel caption and an 80-pixel panel leaves 220.
        sizeChanged(-1, BaseScreen.screenHeight() - getCaptionHeight() - OptionsPanel.panelHeight());
    }

    public final void initCommands() {
        setCommand(UiUtil.cmdMenu, 1);
        setCommand(menuCommand, 2);
        setCommandHandler(this);
    }

    public final int getContentHeight() {
        // With no panel the list uses the full height. With a panel the caption height is added
        // back to TextList's own content height.
        return (null == optionsPanel) ? getFullHeight() : super.getContentHeight() + getCaptionHeight();
    }

    /**
     * Typing takes precedence over an active panel, which takes precedence over the plain list. In
     * the panel case Send goes on slot 1 and Menu moves to slot 2.
     */
    public final void updateCommands(boolean isTyping, boolean isPanelActive) {
        if (isTyping) {
            setCommand(UiUtil.cmdOk, 1);
            setCommand(UiUtil.cmdCancel, 2);
        } else if (isPanelActive) {
            setCommand(UiUtil.cmdMenu, 2);
            setCommand(UiUtil.cmdSend, 1);
        } else {
            setCommand(UiUtil.cmdMenu, 1);
            setCommand(UiUtil.cmdSelect, 2);
        }

        setCommandHandler(this);
    }

    public final boolean isInputShown() {
        if (fastTypeBox != null) {
            // The box is shared by all chats, so it counts as shown for this chat only while its
            // form is visible and this screen owns it.
            return fastTypeBox.form.isShown() && (fastTypeBox.owner == this);
        }
        return super.isInputShown();
    }

    public final void handleBack() {
        if (isBusy())
            return;

        // With a fast-type box, Back opens the box for this chat instead of leaving the screen.
        if (fastTypeBox != null) {
            fastTypeBox.showFor(this);
        } else {
            super.handleBack();
        }
    }

    /**
     * Clears any leftover popup so it is not painted again. In mode 2 it switches to full screen
     * and always re-runs initOptionsPanel so the panel height is recomputed.
     */
    public final void onResume() {
        ChatScreen.fastTypePopup = null;
        int textInputType = Options.getInt(4);
        if (textInputType == 1) {
            if (null == fastTypeBox) {
                initTextInput();
            }
        } else if (textInputType == 2) {
            setFullScreen(true);
            initOptionsPanel();
        }
    }

    /**
     * Painting order matters: background, then the list, then the panel, then the popup, so each
     * later layer covers the earlier ones.
     */
    public final void paintScreen(Graphics g) {
        // Fill the canvas with the background color
        g.setColor(UiUtil.getColor(2));
        g.fillRect(0, 0, BaseScreen.screenWidth(), BaseScreen.screenHeight());

        // Draw the chat
        super.paintScreen(g);

        // Draw options panel if on
        if (null != optionsPanel) {
            optionsPanel.paint(g);
        }

        // Draw the fast type popup if any
        if (ChatScreen.fastTypePopup != null) ChatScreen.fastTypePopup.paint(g);
    }

    protected final void paintContent(Graphics g, int x, int y, int width) {
        // When a panel exists, content is painted with width 0.
        super.paintContent(g, x, y, (null == optionsPanel) ? width : 0);
    }

    /**
     * When the panel is active, items are painted from the screen bottom and shifted up by the
     * panel's input height. When a panel exists but is inactive they still start at the screen
     * bottom.
     */
    public final boolean paintItems(Graphics g, int x, int y, int width, int height, int inactiveItem) {
        if (panelActive) {
            return super.paintItemsShifted(g, x, BaseScreen.screenHeight(), width, height, inactiveItem, optionsPanel.inputHeight());
        }

        return (null == optionsPanel) ? super.paintItems(g, x, y, width, height, inactiveItem)
                : super.paintItems(g, x, BaseScreen.screenHeight(), width, height, inactiveItem);
    }

    // Soft key commands are passed on as special key actions
    final boolean handleCommand(Command c) {
        // Each soft command becomes a distinct key code sent through TextList.handleKey with type
        // 1, so the list treats it like a key press. Any other command returns false so the caller
        // can handle it.
        if (leftCommand == c) {
            super.handleKey(0, 1, 1048576);
            return true;
        } else if (rightCommand == c) {
            super.handleKey(0, 1, 1048577);
            return true;
        }

        return false;
    }

    public final void scrollBy(int viewEntryDif) {
        // keyCode 0 with type 1 goes to TextList.handleKey, with the scroll amount passed in the
        // repeats argument.
        super.handleKey(0, 1, viewEntryDif);
    }

    protected final boolean handleItemCommand(Command c, int itemIndex) {
        // While the panel is active, Select is consumed for every item except index 3. For index 3
        // it returns false and is not handled here.
        if (panelActive && c == UiUtil.cmdSelect) {
            return itemIndex != 3;
        }
        return super.handleItemCommand(c, itemIndex);
    }

    public final void sizeChanged(int w, int h) {
        // The order is the list's own resize, then updateSize, then invalidate, so the repaint
        // uses the new layout.
        super.sizeChanged(w, h);
        updateSize();
        invalidate();
    }

    public final void commandAction(Command c, Displayable d) {
        // Any command counts as the user having seen the chat, so a pending alert is cleared
        // before the command is routed.
        if (session.pendingAlert) {
            session.setPendingAlert(false);
        }

        // While the panel has focus, every command in this branch acts on the panel. Menu opens a
        // full-screen panel menu, whose codes are all negative.
        if (panelActive && (null != optionsPanel)) {
            if (c == UiUtil.cmdCancel) {
                optionsPanel.close();
            } else if (c == UiUtil.cmdSelect) {
                optionsPanel.handleInput(-8, 1, 0);
            } else if (c == UiUtil.cmdMenu) {
                Menu panelMenu = new Menu(this);
                if (!OptionsPanel.sendHidden) {
                    // The send entry (-10) is left out while OptionsPanel.sendHidden is set.
                    panelMenu.addItem("r0", null, (byte) -10);
                }
                panelMenu.addItem("L3", null, (byte) -5);
                panelMenu.addItem("P0", null, (byte) -1);
                panelMenu.addItem("FastType", null, (byte) -6);
                if (!UiUtil.isLiteMode()) {
                    panelMenu.addItem("V4", null, (byte) -8);
                    panelMenu.addItem("d5", null, (byte) -9);
                }
                panelMenu.addItem("P6", null, (byte) -12);
                panelMenu.addItem("w2", null, (byte) -4);
                panelMenu.addItem("l4", null, (byte) -7);
                panelMenu.addItem("K6", null, (byte) -11);
                panelMenu.addItem("B1", null, (byte) -3);
                panelMenu.addItem("l0", null, (byte) -2);
                panelMenu.listener = this;
                Jimm.setDisplay(panelMenu);
            } else if (c == UiUtil.cmdSend) {
                try {
                    // The text and the panel are cleared only if sending did not throw. On a
                    // JimmException the typed text stays in the panel.
                    UiUtil.sendMessage(optionsPanel.getText(), session);
                    optionsPanel.setText("");
                    optionsPanel.close();
                } catch (JimmException e) {
                    JimmException.handle(e);
                }
            } else if (c == UiUtil.cmdOk) {
                optionsPanel.handleInput(0, 1, 8);
            }
        } else if (c == menuCommand) {
            // Leaving the chat clears its unread marker before the contact list is shown.
            session.clearUnread();

            // Return to the contact list
            Jimm.getContactList().show();
        } else if (c == UiUtil.cmdMenu) {
            Menu menu = new Menu(this);
            menu.addItem("y2", null, (byte) 0);
            // Entry 7 needs capability 2. Entry 6 below is offered for capability 4 or 16 only
            // when capability 2 is absent, so at most one of the two appears.
            if (session.hasCapability(2)) menu.addItem("s5", null, (byte) 7);

            if (session.hasStatusFlag(4)) {
                menu.addItem("t3", null, (byte) 10);
                menu.addItem("r2", null, (byte) 11);
            }
            menu.addItem("c2", null, (byte) 2);

            if (!UiUtil.isLiteMode()) {
                menu.addItem("H0", null, (byte) 3);
                menu.addItem("V4", null, (byte) 5);
                menu.addItem("d5", null, (byte) 4);
            }

            if ((session.hasCapability(4) || session.hasCapability(16))
                    && !session.hasCapability(2)) {
                menu.addItem("G0", null, (byte) 6);
            }

            // The entries from here on depend on the selected message, and getCurrentMessage
            // returns -1 when none is selected.
            int selectedIndex = getCurrentMessage();
            if (selectedIndex != -1) {
                // Only the low 24 bits of textIndex are used as the item index for getItemText.
                String text = getItemText(
                        ((MessageInfo) messages.elementAt(selectedIndex)).textIndex & 0x00ffffff, false);
                // A message holding the colour-scheme marker, as produced by buildColorSchemeText,
                // gets entry 12, which applies that scheme.
                if (text.indexOf("%COLOR%SCHEME%") != -1) {
                    menu.addItem("01", null, (byte) 12);
                }
            }
            // Entry "9" shows for a selected message when history logging is off for this
            // contact, or when the message has time 0 and no link.
            boolean canSave = selectedIndex != -1 && !Options.getBoolean(31)
                && !session.hasFlag(128);
            // The second condition is true only when a message is selected, has no link and has
            // time 0. It is ORed with the first, so either one is enough.
            canSave |= !(selectedIndex == -1
                    || ((MessageInfo) messages.elementAt(selectedIndex)).hasLink() ||
                    ((MessageInfo) messages.elementAt(selectedIndex)).time != 0);

            if (canSave) {
                menu.addItem("9", null, (byte) 8);
            }

            if (selectedIndex != -1
                    && ((MessageInfo) messages.elementAt(selectedIndex)).hasLink()) {
                menu.addItem("r3", null, (byte) 9);
            }

            menu.addItem("o2", null, (byte) 1);
            menu.listener = this;

            // Display the menu list
            if (fastTypeBox != null) {
                // With the fast-type box present, the menu opens as a popup drawn over the chat
                // (see paintScreen) instead of replacing the display.
                fastTypePopup = new MenuPopup(menu);
                fastTypePopup.listener = menu.listener;
                fastTypePopup.open();
            } else {
                Jimm.setDisplay(menu);
            }
        }
    }

    /**
     * Entries 0, 1 and 9 leave the menu open because they show another screen or list from it.
     * Every other code closes it first.
     */
    public final void runMenuAction(final Menu menu, byte typeIndex) {
        if (typeIndex != 0
                && typeIndex != 1
                && typeIndex != 9) {
            menu.close();
        }
        switch (typeIndex) {
            case 0:
                Menu contactMenu = new Menu(this, true);
                UiUtil.buildContactMenu(session, contactMenu);
                // The screen to return to is the fast-type form when it exists, so leaving the
                // contact menu goes back to typing.
                Jimm.setLastScreen(fastTypeBox != null ? fastTypeBox.form : this);
                if (fastTypeBox != null) {
                    fastTypePopup = new MenuPopup(contactMenu);
                    fastTypePopup.listener = contactMenu.listener;
                    fastTypePopup.open();
                } else {
                    Jimm.setDisplay(contactMenu);
                }
                break;
            case 1:
                UiUtil.showList(QuickReplies.getItems(),
                        new ReplySelectHandler(this), 0, true);
                break;
            case 2:
                session.protocol.getMessenger().requestInfo(false, session.uin, session.name);
                break;
            case 3:
                session.protocol.getMessenger().requestStatus(session.uin, session.name, true);
                break;
            case 4:
            case 5:
                if (optionsPanel != null) {
                    // Entry 4 passes true and entry 5 passes false to UiUtil.insertionText. The
                    // result goes to whichever input mode exists, and with no input widget a new
                    // message is started with it.
                    optionsPanel.insertText(UiUtil.insertionText(typeIndex == 4));
                    panelActive = true;
                    optionsPanel.activate();
                } else if (fastTypeBox != null) {
                    // The text is inserted at the box's current caret position and not appended.
                    fastTypeBox.insert(UiUtil.insertionText(typeIndex == 4), fastTypeBox.textField.getCaretPosition());
                    fastTypeBox.activate();
                } else {
                    UiUtil.writeMessage(session, UiUtil.insertionText(typeIndex == 4));
                }
                break;
            case -34:
                Jimm.setLastScreen(this);
                TemplateStore templates = OptionsPanel.getTemplates();
                // selecting false tells the template store that this text box adds a new template.
                // -36 sets it true to pick an existing one.
                templates.selecting = false;
                // Create the text box
                final TextBox tb = new TextBox("", "", 450, TextField.ANY);
                tb.addCommand(UiUtil.cmdCancel);
                tb.addCommand(UiUtil.cmdSave);
                tb.addCommand(UiUtil.cmdClear);
                tb.setCommandListener(templates);
                // Display the text input form
                Jimm.setDisplay(tb);
                break;
            case -36:
                Jimm.setLastScreen(this);
                TemplateStore picker = OptionsPanel.getTemplates();
                picker.selecting = true;
                // The store's items are copied into an array because UiUtil.showList takes a
                // String array.
                String[] texts = new String[picker.items.size()];
                picker.items.copyInto(texts);
                UiUtil.showList(texts, picker, 0, false);
                break;
            case -35:
                TemplateStore store = OptionsPanel.getTemplates();
                // Any exception from creating or starting the browser is ignored, so the menu just
                // closes. The browser starts at "/" in import mode and is given the template
                // store.
                try {
                    FileBrowser browser = new FileBrowser();
                    browser.store = store;
                    browser.importing = true;
                    Jimm.setLastScreen(ChatHolder.current);
                    browser.browse("/");
                } catch (Exception ignored) {
                }
                break;
            case -11:
                new TextDialog().open(
                        optionsPanel, this);
                break;
            case -6:
                // The open menu is refilled in place between lock and unlock. Setting the chat as
                // display and then the menu puts the rebuilt menu back on top of the chat.
                menu.lock();
                menu.clear();

                menu.addItem(Lang.get(OptionsPanel.modeLabel()), null, (byte) -33);
                // The template entries (-34, -36, -35) are added only when the panel has a
                // template store.
                if (OptionsPanel.getTemplates() != null) {
                    menu.addItem("G0", null, (byte) -34);
                    menu.addItem("z2", null, (byte) -36);
                    menu.addItem("l", null, (byte) -35);
                }

                menu.unlock();
                Jimm.setDisplay(this);
                Jimm.setDisplay(menu);
                break;
            case -33:
                optionsPanel.switchMode();
                break;
            case -5:
                TextFormatter.openEditor(optionsPanel, this);
                break;
            case -1:
                Jimm.setLastScreen(this);
                // Opens a message form pre-filled with the panel text and addressed with the
                // contact name, after recording this chat as the screen to return to.
                new MessageForm((byte) 4, session.name, optionsPanel.getText());
                break;
            case -4:
                // -4 and -12 use TextConverter in opposite directions (revert and convert) and
                // write the result back into the panel.
                optionsPanel.setText(new TextConverter().revert(optionsPanel.getText()));
                break;
            case -3:
                optionsPanel.setText("");
                break;
            case -7:
                UiUtil.copyText(optionsPanel.getText());
                break;
            case -12:
                optionsPanel.setText(new TextConverter().convert(optionsPanel.getText()));
                break;
            case -2:
                optionsPanel.close();
                break;
            case -10:
                try {
                    UiUtil.sendMessage(optionsPanel.getText(), session);
                    optionsPanel.setText("");
                    optionsPanel.close();
                } catch (JimmException e) {
                    JimmException.handle(e);
                }
                break;
            case -9:
            case -8:
                // In lite mode these entries are never added to the menu, and this check also
                // stops the insert if one arrives.
                if (!UiUtil.isLiteMode()) {
                    optionsPanel.insertText(UiUtil.insertionText(typeIndex == -9));
                }
                break;
            case 6:
                InfoRequest request = new InfoRequest(true, session.protocol.getConnection());
                // The request gets a 10-slot field array in which only the first slot, the contact
                // uin, is filled.
                String[] infoFields = new String[10];
                infoFields[0] = session.uin;
                InfoAction infoTask = new InfoAction(request, infoFields);
                try {
                    session.protocol.getConnection().send(infoTask);
                } catch (JimmException e) {
                    JimmException.handle(e);
                }
                // The info screen is shown even if sending failed, because the exception is
                // handled and execution continues.
                session.protocol.showInfo("Y7", infoTask);
                break;
            case 7:
                UiUtil.showInputForm(10002,
                        session, "s5", "X4");
                break;
            case 8:
                // The menu offers entry 8 only when a message is selected, so the index used here
                // is not -1 when chosen from the menu.
                int selected = getCurrentMessage();
                MessageInfo ri =
                        (MessageInfo) messages.
                        elementAt(selected);
                String text = getItemText(ri.textIndex & 0x00ffffff, false);
                if (text == null) return;
                // Messages with time 0 are stored with a "<distxtr>" prefix. The direction byte is
                // 0 for incoming and 1 for outgoing, and the sender is the contact name or the
                // string from Options.getString(1).
                History.addRecord(session, (ri.time == 0) ? "<distxtr>" + text : text, ri.isIncoming() ? (byte) 0 : (byte) 1, (ri.isIncoming() ? session.name : Options.getString(1)), ri.time);
                break;
            case 9:
                UiUtil.showLinks(getItemText(0, false));
                break;
            case 10:
                // The local status is changed first. The status packet goes out after it, and the
                // caption icon is refreshed even if sending failed.
                session.setStatus(5, 0);
                try {
                    session.protocol.getConnection().send(new StatusAction(new StatusInfo(4, session, true, "")));
                } catch (JimmException e) {
                    JimmException.handle(e);
                }
                updateStatusIcon();
                break;
            case 11:
                session.setStatus(5, 0);
                UiUtil.showInputForm(10001, session, "e5", null);
                updateStatusIcon();
                break;
            case 12:
                int mi = getCurrentMessage();
                String msg = getItemText(((MessageInfo) messages.elementAt(mi)).textIndex & 0x00ffffff, false);
                if (msg == null) return;
                // Skips the marker and the one character after it (the newline written by
                // buildColorSchemeText), so msg starts at the first hex value.
                msg = msg.substring(msg.indexOf("%COLOR%SCHEME%") +
                        "%COLOR%SCHEME%".length() + 1, msg.length());
                try {
                    int[] colors = new int[27];
                    // Each value is 6 hex digits with one separator character between values, so
                    // value i starts at i*7. For example, value 2 is read from 14 to 20, and all
                    // 27 need 188 characters.
                    for (int i = 0, pos = 0; i < colors.length; i++) {
                        if (i > 0) {
                            pos++;
                        }
                        colors[i] = Integer.parseInt(msg.substring(pos, pos + 6), 16);
                        pos += 6;
                    }
                    // The scheme is applied only if all 27 values parse. A short or malformed text
                    // is ignored and the colours stay unchanged.
                    UiUtil.setSchemeColors(colors);
                    UiUtil.applyScheme();
                } catch (Exception ignored) {
                }
                // Runs whether or not parsing worked, and flags a large screen when the active
                // canvas is taller than 64 pixels.
                Options.setLargeScreen(BaseScreen.activeCanvas().getHeight() > 64);
                break;
            default:
                break;
        }
    }

    /**
     * appendMessage passes need=true for the header and false for the body. own is isNewMessage,
     * which picks one of the two colours in each pair.
     */
    static int pickTextColor(boolean own, boolean need)
    {
        int textColor;

        if (need) {
            textColor = own ? UiUtil.getColor(10)
                            : UiUtil.getColor(17);
        } else {
            textColor = own ? UiUtil.getColor(8)
                            : UiUtil.getColor(9);
        }

        return textColor;
    }

    public final void pointerPressed(int x, int y) {
        // Presses go to the active panel first, then to an open popup, and only otherwise to the
        // list. The panel also gets the index of the item under x.
        if (panelActive && (null != optionsPanel)) {
            optionsPanel.handleInput(x, y, itemAt(x));
        } else if (ChatScreen.fastTypePopup != null) {
            ChatScreen.fastTypePopup.pointerPressed(x, y);
        } else {
            super.pointerPressed(x, y);
        }
    }

    protected final boolean handleKey(int keyCode, int type, int repeats) {
        switch (keyCode) {
            // The star, 0 and pound keys are swallowed here so the list does not act on them.
            // Their chat actions are in onSoftKey.
            case Canvas.KEY_POUND: case Canvas.KEY_NUM0: case Canvas.KEY_STAR: {
                return true;
            }
        }
        return super.handleKey(keyCode, type, repeats);
    }

    public final void onShow(BaseScreen parent) {
    }


    /**
     * Hiding the chat hands focus to the input. The fast-type box is activated if present;
     * otherwise the panel is activated unless it already is; with neither, a new empty message is
     * started.
     */
    public final void onHide(BaseScreen parent) {
        if (fastTypeBox != null) {
            fastTypeBox.activate();
        } else if (null != optionsPanel) {
            if (!panelActive) {
                panelActive = true;
                optionsPanel.activate();
            }
        } else {
            UiUtil.writeMessage(session, null);
        }
    }

    public final void onSoftKey(BaseScreen parent, int keyCode, int type, int softKey) {
        // Only type 1 events act. The key cases return early, so the soft-key switch below runs
        // only for keys not handled here.
        if (type == 1) {
            switch (keyCode) {
                case Canvas.KEY_STAR:
                {
                    session.protocol.getMessenger().requestInfo(false, session.uin, session.name);
                    return;
                }
                case Canvas.KEY_NUM0: {
                    session.protocol.getMessenger().requestStatus(session.uin, session.name, true);
                    return;
                }
                case Canvas.KEY_POUND: {
                    // In lite mode pound does nothing. Otherwise the same insertion target order
                    // as menu entry 5 applies: panel, then fast-type box, then a new message.
                    if (!UiUtil.isLiteMode()) {
                        if (optionsPanel != null) {
                            optionsPanel.insertText(UiUtil.insertionText(false));
                            panelActive = true;
                            optionsPanel.activate();
                            return;
                        }
                        if (fastTypeBox != null) {
                            fastTypeBox.insert(UiUtil.insertionText(false), fastTypeBox.textField.getCaretPosition());
                            fastTypeBox.activate();
                            return;
                        }
                        UiUtil.writeMessage(session, UiUtil.insertionText(false));
                    }
                    return;
                }
                case -8: {
                    UiUtil.showList(QuickReplies.getItems(),
                            new ReplyKeyHandler(this), 0, true);
                    return;
                }
            }
        }

        try {
            if (type != 1) {
                return;
            }
            switch (softKey) {
                // Soft keys 5 and 2 open the neighbouring chat in either direction. Any exception,
                // such as no neighbour, is ignored.
                case 5: {
                    String text = Jimm.getContactList().getAdjacentChat(true);
                    session.protocol.getMessenger().openChat(text);
                    break;
                }
                case 2: {
                    String text = Jimm.getContactList().getAdjacentChat(false);
                    session.protocol.getMessenger().openChat(text);
                    break;
                }
            }
        } catch (Exception ee) {
        }
    }

    public final synchronized void addMessage(
            String title, String msg, Icon icon) {
        // The title is a language key and is translated before it is joined to msg with a space.
        title = Lang.get(title);
        addSystemMessage(title + " " + msg, icon);
    }

    public final synchronized void addSystemMessage(
            String msg, Icon icon) {
        // The chat is marked unread with type 3 only when its input is not on screen.
        if (!isInputShown()) {
            session.setUnreadType(3);
        }

        long now = TimeUtil.now(false);
        msg = Lang.get(msg);
        String title = Lang.get("F4");

        // Log message
        if (Options.getBoolean(31)
                || session.hasFlag(128)) {
            History.addRecord(session, msg,
                    (byte) 0, title, now);
        }

        // Add message to display
        appendMessage(title, msg, "", now, true, false, icon, 0);
    }

    /**
     * Append a message to the chat screen.
     * @param from Who sent the message.
     * @param msg The message itself.
     * @param url The attached URL (if any).
     * @param time The timestamp, 0 for a system message.
     */
    public final void appendMessage(
            String from, String msg, String url,
            long time,
            boolean isNewMessage, boolean grMessage,
            Icon icon, long sequenceNo) {
        // The list stays locked until the scroll update below is done, so a repaint never shows
        // half-appended text.
        lock();

        final boolean systemMessage = 0 == time;
        final boolean details = Options.getBoolean(5);
        int type = 0;
        String msgHdr;
        StringBuffer messageTimestamp = new StringBuffer();
        if (icon != null) {
            // The icon is attached to the index the new message will get, before its text is
            // added.
            addIcon(icon, messageCount, sequenceNo);
        }
        // Build the message header
        if (!systemMessage) {
            // Options.getBoolean(8) takes precedence: the header is only an arrow, "-> " for new
            // messages and "<- " for others, with no time.
            if (Options.getBoolean(8)) {
                messageTimestamp.append(isNewMessage ? "-> " : "<- ");
            } else if (details) {
                messageTimestamp.append(from).
                        append(" (").
                        append(TimeUtil.format(!grMessage, false, time)).
                        append("): ");
            } else {
                messageTimestamp.append("(").append(TimeUtil.format(!grMessage, false, time)).append("): ");
            }
        } else {
            // Just append the sender name
            messageTimestamp.append(from).append(" ");
        }

        msgHdr = messageTimestamp.toString();

        synchronized (messages) {
            StringBuffer message = new StringBuffer(msgHdr);
            int messageHeaderLen = 0;
            // Append the message header (if any)
            if (message.length() != 0) {
                // The newline after the header is added only in the detailed form, so the body
                // starts on its own line there.
                if (!systemMessage && !Options.getBoolean(8)
                        && details) {
                    message.append('\n');
                }

                // The header is added plain for normal messages but formatted for system ones,
                // since formatted equals systemMessage here.
                appendText(message.toString(), pickTextColor(isNewMessage, true), messageCount, 1, systemMessage);
                // Header length is kept only for normal messages and goes into MessageInfo. System
                // messages store 0.
                messageHeaderLen = systemMessage ? 0 : getMessageText(0, false, messageCount).length();
            }

            // Append the attached URL (if any)
            if (url != null && url.length() > 0) {
                // The URL line is drawn in a fixed green (0xff00), independent of the colour
                // scheme.
                addText(
                        Lang.get("url") + ": " + url,
                        0xff00, 0, messageCount);
            }

            int color = systemMessage ? getTextColor() : pickTextColor(isNewMessage, false);
            int scheme = 0;
            // Option values 1 and 2 map to schemes 1 and 2, and value 3 maps to scheme 4. Anything
            // else keeps scheme 0.
            switch (Options.getInt(8)) {
                case 1:
                    scheme = 1;
                    break;
                case 2:
                    scheme = 2;
                    break;
                case 3:
                    scheme = 4;
            }

            // The body is always added formatted, so this call also ends the message through
            // endMessage.
            appendText(msg, color, messageCount, scheme, true);

            boolean hasLink = TextParser.findUrl(msg) != null;
            messages.addElement(new MessageInfo(isNewMessage, time, messageHeaderLen, hasLink));

        }
        messageCount++;

        // Scroll the display, if needed
        int selectedIndex = getCurrentMessage();
        // Outgoing messages always scroll to the end. Incoming ones scroll only if the selection
        // is on one of the last two entries. For example, with 10 entries selection 8 or 9 follows
        // the new message and selection 7 stays.
        if (!isNewMessage || (selectedIndex >= messages.size() - 2)) {
            // Move to the last message
            setTopLine(getLineCount() - 1);
            setCurrentMessage((messageCount - 1));
        }

        unlock();

        // Keep the fast type box in sync
        if (fastTypeBox != null) {
            // The shared box is shown for this chat again after each append, which also makes it
            // owned by this screen for isInputShown.
            fastTypeBox.showFor(this);
        }
    }

    private void appendText(final String text, int color, final int messageIndex, final int scheme, final boolean formatted) {
        // Only the formatted path ends the message, so a plain header stays open for the body
        // added next.
        if (formatted) {
            TextFormatter.addFormatted(this, text, scheme, color, messageIndex);
        } else {
            addText(text, color, scheme, messageIndex);
        }

        if (formatted) {
            endMessage(messageIndex);
        }
    }

    /**
     * Produces the marker, a newline and 27 six-digit hex colours separated by newlines, which is
     * the layout case 12 parses back.
     */
    public static String buildColorSchemeText() {
        StringBuffer output;
        String newline = "\n";

        output = new StringBuffer("%COLOR%SCHEME%" + newline);
        for (int i = 0; i < 27; i++) {
            if (i > 0) {
                output.append(newline);
            }
            output.append(
                    Integer.toHexString(0x01000000 | UiUtil.getColor(i)).substring(1));
        }

        return output.toString();
    }


    public final void updateStatusIcon() {
        // State 0 clears the caption icon. Any other state shows image 14.
        if (session.protocol.state == 0) {
            setCaptionIcon(null);
        } else {
            setCaptionIcon(Icons.images.get(14));
        }
    }


    /**
     * Opens the chat with the messenger, then registers this screen as the last screen and as
     * ChatHolder.current before showing it.
     */
    public final void onStart() {
        session.protocol.getMessenger().openChat(session.uin);

        setCommandHandler(this);
        Jimm.setLastScreen(this);
        ChatHolder.current = this;
        super.show();
    }
}
