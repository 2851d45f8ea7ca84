/*
 * A no-op four-argument callback whose arguments are all non-null.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

val EmptyResultCallback = { _: Boolean, _: String, _: String, _: ArrayList<Pair<Any, Any>> -> }
