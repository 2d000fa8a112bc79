/*
 * Reads the bundled replies.txt resource into lines, returning an empty array if reading fails.
 */
package unnamed;

final class QuickReplies {
    static String[] getItems() {
        try {
            return TextParser.readLines(QuickReplies.class.getResourceAsStream("/replies.txt"));
        } catch (Exception e) {
            return new String[0];
        }
    }
}
