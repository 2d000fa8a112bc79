/*
 * Hooks for screen events: show calls onShow, and canvas key presses call onSoftKey.
 */
package unnamed;

interface ScreenListener {
    void onShow(BaseScreen parent);

    void onHide(BaseScreen parent);

    void onSoftKey(BaseScreen parent, int keyCode, int type, int softKey);
}
