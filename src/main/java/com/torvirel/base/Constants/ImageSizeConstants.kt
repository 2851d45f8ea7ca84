/*
 * Defines float sizes for images in list items, category chips, headers, banners, playlists,
 * providers, podcast details and search results. A single value serves a square image, while WIDTH
 * and HEIGHT pairs describe rectangles.
 */
package com.torvirel.base.Constants

internal val IMAGE_SIZE_ITEM_EPISODE = 45f

    internal val IMAGE_SIZE_PODCAST_CATEGORY = 40f
    /**
     * A selected category image is 65, larger than the 40 used when it is not selected.
     */
    internal val IMAGE_SIZE_PODCAST_CATEGORY_SELECTED = 65f


internal val IMAGE_SIZE_HEADER_SMALL = 100f
internal val IMAGE_SIZE_HEADER_LARGE = 1080f

internal val IMAGE_SIZE_BIG_RECTANGLE = 1080f

internal val IMAGE_SIZE_HUGE_RECTANGLE_WIDTH = 1080f
/**
 * This gives a 1080 by 255 rectangle, about 4.2 times as wide as it is tall.
 */
internal val IMAGE_SIZE_HUGE_RECTANGLE_HEIGHT = 255f

internal val IMAGE_SIZE_PLAYLIST_WIDTH = 1080f
internal val IMAGE_SIZE_PLAYLIST_HEIGHT = 150f

internal val IMAGE_SIZE_SMALL_RECTANGLE_WIDTH = 200f
internal val IMAGE_SIZE_SMALL_RECTANGLE_HEIGHT = 120f


internal val IMAGE_SIZE_PROVIDER = 106f

internal val IMAGE_SIZE_PODCAST_DETAIL = 120f
    internal val IMAGE_SIZE_PODCAST_TOP_IMAGE_WIDTH = 1080f
    /**
     * This gives 1080 by 225, a width-to-height ratio of 4.8.
     */
    internal val IMAGE_SIZE_PODCAST_TOP_IMAGE_HEIGHT = 225f

internal val IMAGE_SIZE_SMALL_SQUARE = 130f

internal val IMAGE_SIZE_SEARCH_RESULT = 55f
