/*
 * Adds styled text to a list as given, and opens the panel's text in an editor that returns to the
 * chat.
 */
package unnamed;

import jimm.Jimm;

final class TextFormatter {
    static void addFormatted(TextList list, String text, int fontStyle, int color, int messageIndex) {
        list.addText(text, color, fontStyle, messageIndex);
    }

    static void openEditor(OptionsPanel panel, ChatScreen chat) {
        Jimm.setLastScreen(chat);
        new MessageForm((byte) 0, chat.title, panel.getText());
    }
}
