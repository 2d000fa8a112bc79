package unnamed;

import javax.microedition.lcdui.Form;

/** Its text is the request line (fields: uin, INFO or STATUS); the answers gather in its form. */
final class InfoAction {
    final Form form = new Form("");
    private final InfoRequest request;
    private final String[] fields;

    InfoAction(InfoRequest request, String[] fields) {
        this.request = request;
        this.fields = fields;
        request.connection.pending = this;
    }

    public String toString() {
        return (request.search ? "SEARCH" : fields[1]) + " " + fields[0];
    }
}
