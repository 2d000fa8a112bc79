package unnamed;

final class MessageInfo {
    // The header length; bit 24 marks a link, bit 25 an incoming message
    final int textIndex;
    final long time;

    MessageInfo(boolean incoming, long time, int headerLen, boolean hasLink) {
        textIndex = headerLen | (hasLink ? 1 << 24 : 0) | (incoming ? 1 << 25 : 0);
        this.time = time;
    }

    boolean hasLink() {
        return (textIndex & 1 << 24) != 0;
    }

    boolean isIncoming() {
        return (textIndex & 1 << 25) != 0;
    }
}
