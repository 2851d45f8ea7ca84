/*
 * Enumerates the directory kinds as lowercase constants, and their declared order fixes each
 * constant's ordinal.
 */
package com.torvirel.cache.CacheV2

enum class DirectoryType {
    analytics,
    recommendedPodcasts,
    parentPodcast,
    history,
    favorite,
    searchEpisode,
    searchPodcast,
    downloads,
    lastPlayedEpisode,
    continuePlayingEpisode,
    personalEpisode,
    dailyEpisode,
    sessionPodcast,
    curatedPlaylist,
    category,
    featured,
    live,
    userCredentials,
    interests,
    subinterests,
    userInterests,
    userSubInterests,
    appSettings,
    tutorials,
    presets,
    logs,
    podcastLocalisations,
    podcastLanguages,
    userAddress,
    notificationItems,
    /**
     * This constant is declared last, so inserting a constant anywhere above it shifts the
     * ordinals of all constants after that point.
     */
    unknown
}
