/*
 * One roster entry keyed by uin and tied to the Protocol that created it. getChat builds the chat
 * screen lazily on first use and reuses it afterwards. capabilities, statusFlags and flags are bit
 * sets tested with the has methods, and a nonzero unreadType marks the contact as unread in the
 * list.
 */
package unnamed;

final class Contact {
    final String uin;
    String name;
    final Protocol protocol;
    boolean pendingAlert;
    // 2 asks for authorisation, 4 has authorised us
    int capabilities;
    // 4 asks us for authorisation
    int statusFlags;
    // 128 logs to the history
    int flags;
    int unreadType;
    ChatScreen chat;

    Contact(String uin, Protocol protocol) {
        this.uin = uin;
        this.protocol = protocol;
    }

    ChatScreen getChat() {
        if (null == chat) chat = new ChatScreen(name, this);
        return chat;
    }

    void setPendingAlert(boolean pending) {
        pendingAlert = pending;
    }

    void clearUnread() {
        unreadType = 0;
    }

    void setUnreadType(int type) {
        unreadType = type;
    }

    boolean hasCapability(int capability) {
        return (capabilities & capability) != 0;
    }

    boolean hasStatusFlag(int flag) {
        return (statusFlags & flag) != 0;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    void setStatus(int status, int statusFlags) {
        this.statusFlags = statusFlags;
    }
}
