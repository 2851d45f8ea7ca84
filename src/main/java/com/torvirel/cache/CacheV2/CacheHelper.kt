/*
 * Converts a plain string array into a Realm list of RealmString wrappers, one per element.
 */
package com.torvirel.cache.CacheV2

import com.torvirel.cache.RealmPrimitives.RealmString
import io.realm.RealmList

object CacheHelper {
    fun convertArrayToRealmStringList(array: Array<String>): RealmList<RealmString> {
        val result = RealmList<RealmString>()
        // Keeps the array's order, and an empty array gives an empty list.
        for(item in array){
            val string = RealmString()
            string.realmString = item
            result.add(string)
        }
        return result
    }
}
