// Stand-in for Realm Java's migration API (RealmMigration, DynamicRealm, RealmSchema,
// RealmObjectSchema). The store in memory never migrates, so migrate is never called; the schema
// keeps the classes a migration creates, and their field calls only chain.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm {
    val schema = RealmSchema()
}

class RealmSchema {
    private val classes = HashMap<String, RealmObjectSchema>()

    fun create(className: String) = RealmObjectSchema().also { classes[className] = it }

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun remove(className: String) {
        classes.remove(className)
    }
}

class RealmObjectSchema {
    fun addField(fieldName: String, fieldType: Class<*>) = this

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema?) = this

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema?) = this

    fun addPrimaryKey(fieldName: String) = this
}
