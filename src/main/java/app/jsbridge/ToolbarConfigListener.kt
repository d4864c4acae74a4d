package app.jsbridge

/**
 * The page-title host (WebBrowserActivity) under the name the page bridge uses.
 */
typealias ToolbarConfigListener = jsbridge.TitleBarCallback
