// Stand-in for Realm Java's Kotlin extensions (io.realm.kotlin): where<T>() names the class by
// its type argument.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)
