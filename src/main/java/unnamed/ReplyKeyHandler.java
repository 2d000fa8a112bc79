/*
 * Behaves exactly like ReplySelectHandler, under its own type.
 */
package unnamed;

final class ReplyKeyHandler extends ReplySelectHandler {
    ReplyKeyHandler(ChatScreen chat) {
        super(chat);
    }
}
