/*
 * Appends one chat line to a per-contact RMS record store, serialised with DataOutputStream. The
 * store is created on first use and closed after each write. Any failure drops the line without a
 * trace.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class History {
    // Store "h" + uin: direction (0 in, 1 out), author, time, text
    static void addRecord(Contact contact, String text, byte direction, String author, long time) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(direction);
            out.writeUTF(author);
            out.writeLong(time);
            out.writeUTF(text);
            RecordStore store = RecordStore.openRecordStore("h" + contact.uin, true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
