/*
 * Wraps a StatusInfo so Protocol.send writes its prepared line.
 */
package unnamed;

final class StatusAction {
    private final StatusInfo info;

    StatusAction(StatusInfo info) {
        this.info = info;
    }

    public String toString() {
        return info.line;
    }
}
