package com.torvirel.base.GlobalValues

object CyronixKeys {
    private const val flurryBetaAPIKey = "YOUR_FLURRY_BETA_API_KEY" // Flurry Beta
    private const val flurryStoreAPIKey = "YOUR_FLURRY_STORE_API_KEY" // Flurry Store
    const val googleAPIKey = "YOUR_GOOGLE_API_KEY"
    /**
     * Read by GoogleCalls.findTravelTime for each Distance Matrix request.
     */
    const val googleDestinationMatrixAPIKey = "YOUR_GOOGLE_DISTANCE_MATRIX_API_KEY"// Used For Destination Matrix

    // Mixpanel:

    private const val mixpanelBetaKey = "YOUR_MIXPANEL_BETA_TOKEN"
    private const val mixpanelStoreKey = "YOUR_MIXPANEL_STORE_TOKEN"

    /**
     * The flag is read on every access, so switching deploymentEndPoint later changes the key
     * returned from then on.
     */
    val flurryKey: String get() {
        return if (DeveloperOptions.deploymentEndPoint) { flurryStoreAPIKey } else { flurryBetaAPIKey }
    }
    val mixpanelKey: String get() {
        return if (DeveloperOptions.deploymentEndPoint) { mixpanelStoreKey } else { mixpanelBetaKey }
    }
}
