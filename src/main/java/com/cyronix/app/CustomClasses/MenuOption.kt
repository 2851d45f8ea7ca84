/*
 * A plain enum with no fields: each value names one action, and the sleep durations and share
 * targets exist only in the value names.
 */
package com.cyronix.app.CustomClasses

/**
 * Actions offered by the episode, podcast, playlist, sleep-timer, share and language menus.
 */
enum class MenuOption {
    like,
    follow,
    goToPodcast,
    addToQueue,
    downloadEpisode,
    deleteEpisode,
    shareEpisode,
    /**
     * The minutes are part of these names only; no number is stored with the value.
     */
    fiveMinSleep,
    tenMinSleep,
    fifteenMinSleep,
    thirtyMinSleep,
    sixtyMinSleep,
    endSleepTimer,
    sharePodcast,
    sharePodcastWithView,
    addToPlaylist,
    sharePlayist,
    sharePlaylistWithView,
    editPlaylist,
    deletePlaylist,
    shareInstagram,
    shareFacebook,
    shareMessenger,
    shareTwitter,
    shareWhatsapp,
    shareMessage,
    copyLink,
    shareMore,
    englishLang,
    arabicLang
}
