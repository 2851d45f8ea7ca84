// Stand-in for Firebase Instance ID (com.google.firebase.iid: FirebaseInstanceId,
// InstanceIdResult): the instance id and its messaging token are made locally, once per run.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor() {
    private val result = UUID.randomUUID().toString().let { InstanceIdResult(it, "local-token:$it") }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
