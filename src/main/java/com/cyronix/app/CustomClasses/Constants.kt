package com.cyronix.app.CustomClasses

// Keys shared by the screens for intent extras, bundle arguments and InterAppDataContainer.
const val KEY_PROVIDER = "providerChosen"
const val KEY_PLAYLIST = "playlistChosen"
const val selectedCategoryKey = "selectedCategory"
const val profileDataTypeKey = "profileDataType"
const val searchEpisodesKey = "searchEpisodes"
const val searchPodcastsKey = "searchPodcasts"

/**
 * RecyclerView view type of headers and "see all" footers; rows keep the default type 0.
 */
const val KEY_FOOTER_VIEW = 1
