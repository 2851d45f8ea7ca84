/*
 * Binds the generic RealmList parceler to Podcast so lists of podcasts can be parcelled.
 */
package com.torvirel.cache.Parcelers

import com.torvirel.cache.CacheV2.Tables.Podcast

object PodcastRealmListParceler: RealmListParceler<Podcast> {
    override val clazz: Class<Podcast> = Podcast::class.java
}
