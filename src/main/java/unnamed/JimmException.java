/*
 * Checked error for failed protocol sends; handle shows its message in an Alert titled by the
 * "error" key.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import jimm.Jimm;

final class JimmException extends Exception {
    JimmException(String message) {
        super(message);
    }

    static void handle(JimmException e) {
        Jimm.setDisplay(new Alert(Lang.get("error"), e.getMessage(), null, AlertType.ERROR));
    }
}
