// Stand-in for Realm Java (io.realm.annotations.RealmClass): marks a RealmModel class as stored.
package io.realm.annotations

@Target(AnnotationTarget.CLASS)
annotation class RealmClass
