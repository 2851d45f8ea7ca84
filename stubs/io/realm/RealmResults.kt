// Stand-in for Realm Java (io.realm.RealmResults): the rows a query matched, as a read-only list
// that can delete those rows from the store.
package io.realm

class RealmResults<E> internal constructor(private val realm: Realm, private val rows: List<E>) : AbstractList<E>() {

    override val size: Int get() = rows.size

    override fun get(index: Int): E = rows[index]

    fun deleteAllFromRealm() = rows.forEach { realm.deleteRow(it as Any) }
}
