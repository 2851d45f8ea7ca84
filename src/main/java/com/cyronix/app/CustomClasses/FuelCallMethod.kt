/*
 * Names the four HTTP verbs that callers can choose from for a request.
 */
package com.cyronix.app.CustomClasses

enum class FuelCallMethod {
    Get,
    Post,
    Put,
    Delete
}
