package com.cyronix.app.CustomClasses

/**
 * Tabs of the profile screen. ProfileDataFragment receives the ordinal, so the order is the tab
 * order and the first value is the default.
 */
enum class ProfileDataType {
    followedEpisodes,
    customPlaylist
}
