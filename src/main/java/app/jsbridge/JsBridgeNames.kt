/*
 * String constants for the JavaScript bridge: the interface name and the method names exchanged
 * with web pages. supportedMethods is the set getSupportedMethods reports as supported.
 */
package app.jsbridge

object JsBridgeNames {
    const val bridgeName = "JsBridge"

    const val getSupportMethodList = "jsGetSupportMethodList"
    const val returnValue = "jsReturnValue"
    const val share = "jsShare"
    const val getAppInfo = "jsGetAppInfo"
    const val openBrowser = "jsOpenBrowser"
    const val openNewWebview = "jsOpenNewWebview"
    const val gamePostMessage = "jsGamePostMessage"
    const val closePage = "jsClosePage"
    const val closeAllPage = "jsCloseAllPage"
    const val showToast = "jsShowToast"
    const val setTitle = "jsSetTitle"
    const val register = "jsRegister"
    const val unregister = "jsUnregister"
    const val thirdLogin = "xlThirdLogin"
    /**
     * backPressed, notifyRefresh and visibleChange are defined but not part of supportedMethods.
     */
    const val backPressed = "onBackPressed"
    const val notifyRefresh = "jsNotifyRefresh"
    const val visibleChange = "visibleChange"

    /**
     * JvmField exposes the set as a plain static field to Java callers.
     */
    @JvmField
    val supportedMethods: Set<String> = setOf(
        getSupportMethodList,
        returnValue,
        share,
        getAppInfo,
        openBrowser,
        openNewWebview,
        gamePostMessage,
        closePage,
        closeAllPage,
        showToast,
        setTitle,
        register,
        unregister,
        thirdLogin
    )

    fun getSupportedMethods(): Set<String> = supportedMethods
}
