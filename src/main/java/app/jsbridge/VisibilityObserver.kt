package app.jsbridge

/**
 * A page bridge as seen by the screen hosting its WebView: visibility changes and the Back key
 * are passed on to the page when it registered for them.
 */
interface VisibilityObserver {
    /** Tells a page registered for "visibleChange" whether it is now shown. */
    fun notifyVisibleChange(isVisible: Boolean)

    /** True when the page registered "onBackPressed". */
    fun hasRegBackPressed(): Boolean

    /** Asks the page about Back; its answer reaches returnCallback. False when the page did not register. */
    fun onBackPressed(returnCallback: ResultCallback): Boolean
}
