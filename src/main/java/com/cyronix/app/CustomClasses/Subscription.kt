package com.cyronix.app.CustomClasses

/**
 * One membership option as the premium screen shows it.
 */
data class Subscription(
    val mainText: String,
    val secondaryText: String,
    val tertiaryText: String,
    val priceText: String
)
