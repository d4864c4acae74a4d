package org.cocos2dx.javascript

import app.core.AppActivity2

/**
 * The game activity that SplashLauncher and the /main routes open.
 */
class AppActivity : AppActivity2()
