package route

/**
 * Called once by UriRouter before its first match, to register routes late.
 */
interface RouterListener {
    fun onRouterReady(router: UriRouter)
}
