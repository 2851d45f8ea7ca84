/*
 * Realm-storable wrapper holding a single Int, which defaults to -1.
 */
package com.torvirel.cache.RealmPrimitives

import io.realm.RealmObject

open class RealmInt: RealmObject() {
    var realmNumber: Int = -1
}
