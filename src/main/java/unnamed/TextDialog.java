/*
 * Shows the options panel's text in an information alert titled with the chat, which stays until
 * dismissed.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import jimm.Jimm;

final class TextDialog {
    void open(OptionsPanel panel, ChatScreen chat) {
        Alert alert = new Alert(chat.title, panel.getText(), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Jimm.setDisplay(alert);
    }
}
