/*
 * Lists six object kinds as lowercase enum constants.
 */
package com.torvirel.cache.CacheV2

enum class ObjectType {
    episode,
    podcast,
    playlist,
    category,
    search,
    order
}
