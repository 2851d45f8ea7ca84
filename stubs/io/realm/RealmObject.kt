// Stand-in for Realm Java (io.realm.RealmObject): base class of stored models. It has no fields,
// so Gson and the deep copy see only the model's own fields.
package io.realm

abstract class RealmObject : RealmModel {

    /** Removes this row from the store holding it; a detached object is left as it is. */
    fun deleteFromRealm() = Realm.allInstances().forEach { it.deleteRow(this) }
}
