/*
 * Supplies the RealmString class so the generic parceler can read and write lists of wrapped
 * strings.
 */
package com.torvirel.cache.Parcelers

import com.torvirel.cache.RealmPrimitives.RealmString

object RealmStringRealmListParceler:
    RealmListParceler<RealmString> {
    override val clazz: Class<RealmString> = RealmString::class.java

}
