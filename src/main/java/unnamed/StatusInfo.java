package unnamed;

/** The answer to an authorisation request, as the server's line. */
final class StatusInfo {
    final String line;

    StatusInfo(int flag, Contact contact, boolean granted, String reason) {
        line = "AUTHREPLY " + contact.uin + (granted ? " 1 " : " 0 ") + reason;
    }
}
