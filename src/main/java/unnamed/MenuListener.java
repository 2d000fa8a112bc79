/*
 * Receives the byte code of a picked row, along with the menu it came from.
 */
package unnamed;

interface MenuListener {
    void runMenuAction(Menu menu, byte typeIndex);
}
