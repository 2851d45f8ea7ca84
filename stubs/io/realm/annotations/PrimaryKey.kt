// Stand-in for Realm Java (io.realm.annotations.PrimaryKey): marks the field whose value is
// unique in its class; read at run time by the store.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
