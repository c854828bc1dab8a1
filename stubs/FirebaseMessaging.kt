// Stand-in for com.google.firebase.messaging.FirebaseMessaging: the push service is not rebuilt. Its token
// is made on the device, once, from random bits.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * This task is complete at once, unlike Firebase's.
     */
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
