// Stand-in for Realm Java (io.realm.RealmList): a plain ArrayList, so Gson builds it through the
// no-argument constructor; the vararg constructor fills it with the given items.
package io.realm

class RealmList<E>() : ArrayList<E>() {

    constructor(vararg items: E) : this() {
        items.forEach { add(it) }
    }
}
