/*
 * Copies a list without repeats, keeping each item's first occurrence in its original order; each
 * insert scans the result built so far.
 */
package com.torvirel.base

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel

internal object BaseHelper {

     /**
      * For example, [3, 1, 3, 2] becomes [3, 1, 2].
      */
     fun <T> removeDuplicates(list: ArrayList<T>): ArrayList<T>{
        val set = ArrayList<T>()
        for (item in list){
            if (!set.contains(item))
                set.add(item)
        }

        return set
    }

    fun <T: RealmModel> removeRealmDuplicates(list: RealmList<T>): RealmList<T>{
        val set = RealmList<T>()
        // use closes the opened Realm when the block ends, even if it throws.
        Realm.getDefaultInstance().use {
            val originalSet = list.distinct()
            for (item in originalSet){
                if (!set.contains(item))
                    set.add(item)
            }
        }
        return set
    }

}
