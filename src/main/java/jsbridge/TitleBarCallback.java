package jsbridge;

/**
 * Title bar of the screen hosting a web page (WebBrowserActivity). WebFragment shows the page
 * title through it, and the page bridge reaches it as app.jsbridge.ToolbarConfigListener.
 */
public interface TitleBarCallback {
    void setTitle(String title);

    void hideRightButtons();

    void setTitleAndColor(String title, String color);

    /**
     * Redraws the bar after a page changed its config. The bar shows only what setTitle and
     * setTitleAndColor set at once, so by default there is nothing left to redraw.
     */
    default void refreshToolbar() {
    }
}
