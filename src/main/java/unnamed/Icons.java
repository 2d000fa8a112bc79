package unnamed;

/** The art is missing: every icon is a blank placeholder. */
final class Icons {
    static final Icons images = new Icons();
    Icon get(int index) {
        return new Icon();
    }
}
