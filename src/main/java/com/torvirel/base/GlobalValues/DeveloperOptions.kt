package com.torvirel.base.GlobalValues

/**
 * Every flag is a plain mutable var, so changes made at runtime take effect on the next read.
 */
object DeveloperOptions {

    var premiumEnabled = false // Enables or Disables whether the app is premium.
    /**
     * When true, CyronixKeys returns the store Flurry and Mixpanel keys. When false, it returns
     * the beta ones.
     */
    var deploymentEndPoint = true // Enables or Disables Analytics Endpoints
    var isMultiLingual: Boolean = true // Determines whether the app has multi linguistic support.

    // Determine whether given social call is enabled:

    var enableFacebook = true
    var enableInstagram = true
    var enableGmail = true

    // Enables or Disables analytics logging:
    var enableAnalyticsLogging = true

    // Determines whether Instabug is enabled:
    var enableInstabug = true

    // Determines whether International Content is to be played
    var enableInternationalContent = true

    // Determines whether podcast localisation is enabled.
    var enablePodcastLocalisation = true

    // Determines whether podcast languages are enabled.
    var enablePodcastLanguage = true

    // Determines whether all features of Cyronix are enabled.
    var enableCyronixFeatures = true


}
