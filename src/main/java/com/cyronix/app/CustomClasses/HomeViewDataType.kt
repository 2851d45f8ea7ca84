package com.cyronix.app.CustomClasses

/**
 * What a home-screen section holds; HomeViewControllerType says how it is drawn.
 */
enum class HomeViewDataType {
    carousel,
    dailyEpisode,
    personalEpisode,
    staticPlaylist,
    customPlaylist,
    category,
    liveEpisode,
    userhistory,
    registerForm,
    premiumForm
}
