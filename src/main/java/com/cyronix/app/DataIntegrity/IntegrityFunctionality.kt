/*
 * Names the two checks RealTimeIntegrityChecker.checkIntegrity can apply to each value pair.
 */
package com.cyronix.app.DataIntegrity

enum class IntegrityFunctionality {
    isNullOrEmpty, isEqual
}
