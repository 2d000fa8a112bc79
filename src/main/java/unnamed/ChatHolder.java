/*
 * Static slot naming the chat that panels, fast typing and chat switching act on.
 */
package unnamed;

final class ChatHolder {
    static ChatScreen current;
}
