/*
 * Carries the search flag and the Protocol to send through; InfoAction reads both.
 */
package unnamed;

final class InfoRequest {
    final boolean search;
    final Protocol connection;

    InfoRequest(boolean search, Protocol connection) {
        this.search = search;
        this.connection = connection;
    }
}
