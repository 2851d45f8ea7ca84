// Stand-in for Realm Java (io.realm.RealmConfiguration): the name picks the store in memory. A
// store in memory never has an older schema, so the version, migration and delete-if-needed
// settings are accepted and have nothing to act on.
package io.realm

class RealmConfiguration private constructor(val name: String) {

    class Builder {
        private var name = "default.realm"

        fun name(filename: String) = apply { name = filename }

        fun schemaVersion(schemaVersion: Long) = this

        fun deleteRealmIfMigrationNeeded() = this

        fun migration(migration: RealmMigration) = this

        fun build() = RealmConfiguration(name)
    }
}
