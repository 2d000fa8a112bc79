/*
 * Keeps text templates in the "tpl" record store and mirrors them in items, loaded at construction
 * in enumeration order. As a listener it serves both a text box, where Clear empties the box and
 * stays while Save stores the text, and a template list, where a pick is added to the options
 * panel while selecting is set. Every command except Clear ends with Jimm.back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import jimm.Jimm;

final class TemplateStore implements CommandListener {
    boolean selecting;
    final Vector items = new Vector();
    private final RecordStore store = RecordStore.openRecordStore("tpl", true);

    TemplateStore() throws Exception {
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            items.addElement(new String(e.nextRecord(), "UTF-8"));
        }
    }

    void add(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        // The record is written first, so a failed write leaves items unchanged.
        store.addRecord(bytes, 0, bytes.length);
        items.addElement(text);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == UiUtil.cmdClear) {
            ((TextBox) d).setString("");
            return;
        }
        try {
            if (c == UiUtil.cmdSave) add(((TextBox) d).getString());
        } catch (Exception e) {
        }
        if (selecting && c == List.SELECT_COMMAND) ChatScreen.optionsPanel.insertText(UiUtil.picked(d));
        Jimm.back();
    }
}
