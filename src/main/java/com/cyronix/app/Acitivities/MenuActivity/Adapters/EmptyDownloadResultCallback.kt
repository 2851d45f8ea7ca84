/*
 * A no-op four-argument callback whose strings and list may be null.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

val EmptyDownloadResultCallback = { _: Boolean, _: String?, _: String?, _: ArrayList<Pair<Any, Any>>? -> }
