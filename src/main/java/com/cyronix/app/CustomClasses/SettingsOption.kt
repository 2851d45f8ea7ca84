package com.cyronix.app.CustomClasses

/**
 * Rows of the settings screens.
 */
enum class SettingsOption {
    account,
    prefrences,
    notifications,
    about,
    share,
    join,
    signout,
    interests
}
