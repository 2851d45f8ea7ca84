// Stand-in for Realm Java (io.realm.RealmQuery): equalTo conditions, ANDed, matched against the
// stored rows' fields by name; the results are the stored rows themselves, in insertion order.
package io.realm

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {

    private val conditions = ArrayList<Pair<String, Any?>>()

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = apply { conditions.add(fieldName to value) }

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply { conditions.add(fieldName to value) }

    fun findAll(): RealmResults<E> {
        val fields = conditions.map { (name, value) -> fieldsOf(clazz).first { it.name == name } to value }
        return RealmResults(realm, realm.rows(clazz).filter { row -> fields.all { (field, value) -> field.get(row) == value } })
    }

    fun findFirst(): E? = findAll().firstOrNull()
}
