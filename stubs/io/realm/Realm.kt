// Stand-in for Realm Java (io.realm.Realm): one shared, thread-safe store in memory per
// configuration name. Rows are kept per class in insertion order; queries hand back the stored
// rows themselves, and executeTransaction rolls every change back when its block throws.
package io.realm

import android.content.Context
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

class Realm private constructor() : java.io.Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    private val tables = LinkedHashMap<Class<*>, MutableList<Any>>()

    /**
     * Runs the block under the store's lock. If it throws, the tables and every stored row's
     * fields are put back as they were before the block, and the exception is rethrown.
     */
    fun executeTransaction(transaction: Transaction) = synchronized(this) {
        val saved = tables.mapValues { (_, rows) -> rows.map { it to deepCopy(it) } }
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            tables.clear()
            for ((clazz, rows) in saved) {
                rows.forEach { (row, copy) -> copyFields(copy, row) }
                tables[clazz] = rows.mapTo(ArrayList()) { it.first }
            }
            throw e
        }
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    fun <E : RealmModel> copyToRealm(realmObject: E): E = synchronized(this) { store(realmObject, false) }

    fun <E : RealmModel> copyToRealm(objects: Iterable<E>): List<E> = synchronized(this) { objects.map { store(it, false) } }

    fun <E : RealmModel> copyToRealmOrUpdate(realmObject: E): E = synchronized(this) { store(realmObject, true) }

    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = synchronized(this) { objects.map { store(it, true) } }

    /** A detached deep copy: changes to it never reach the store. */
    fun <E : RealmModel> copyFromRealm(realmObject: E): E = synchronized(this) { deepCopy(realmObject) }

    fun <E : RealmModel> copyFromRealm(objects: Iterable<E>): List<E> = synchronized(this) { objects.map { deepCopy(it) } }

    /** Nothing to release: every caller shares the one store in memory. */
    override fun close() {}

    fun delete(clazz: Class<out RealmModel>) = synchronized(this) { tables.remove(clazz); Unit }

    fun deleteAll() = synchronized(this) { tables.clear() }

    internal fun <E> rows(clazz: Class<E>): List<E> = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        ArrayList(tables[clazz] ?: emptyList<Any>()) as List<E>
    }

    internal fun deleteRow(row: Any) = synchronized(this) { tables[row.javaClass]?.removeIf { it === row }; Unit }

    /**
     * An object already stored comes back as it is. Otherwise a deep copy is stored, except that a
     * row with the same @PrimaryKey value is overwritten in place on update and refused on insert.
     * Classes without a primary key are always inserted.
     */
    private fun <E : RealmModel> store(realmObject: E, update: Boolean): E {
        val rows = tables.getOrPut(realmObject.javaClass) { ArrayList() }
        if (rows.any { it === realmObject }) return realmObject
        val key = fieldsOf(realmObject.javaClass).firstOrNull { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }
        val existing = if (key == null) null else rows.firstOrNull { key.get(it) == key.get(realmObject) }
        if (existing != null) {
            if (!update) throw IllegalArgumentException("Primary key value already exists: ${key!!.get(realmObject)}")
            copyFields(realmObject, existing)
            @Suppress("UNCHECKED_CAST")
            return existing as E
        }
        return deepCopy(realmObject).also { rows.add(it) }
    }

    companion object {
        private val instances = HashMap<String, Realm>()
        private var defaultConfiguration = RealmConfiguration.Builder().build()

        /** Nothing to set up for a store in memory. */
        fun init(context: Context) {}

        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        fun getDefaultInstance(): Realm = synchronized(instances) {
            instances.getOrPut(defaultConfiguration.name) { Realm() }
        }

        internal fun allInstances(): List<Realm> = synchronized(instances) { instances.values.toList() }
    }
}

private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

/** Every instance field of the class and its superclasses. */
internal fun fieldsOf(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
    generateSequence<Class<*>>(clazz) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) }
        .onEach { it.isAccessible = true }
        .toList()
}

/** A new instance with every field copied; nested models and RealmLists are copied deeply. */
internal fun <E : Any> deepCopy(source: E): E {
    val constructor = source.javaClass.getDeclaredConstructor().apply { isAccessible = true }
    return constructor.newInstance().also { copyFields(source, it) }
}

private fun copyFields(from: Any, to: Any) {
    for (field in fieldsOf(from.javaClass)) field.set(to, copyValue(field.get(from)))
}

private fun copyValue(value: Any?): Any? = when (value) {
    is RealmModel -> deepCopy(value)
    is RealmList<*> -> value.mapTo(RealmList<Any?>()) { copyValue(it) }
    else -> value
}
