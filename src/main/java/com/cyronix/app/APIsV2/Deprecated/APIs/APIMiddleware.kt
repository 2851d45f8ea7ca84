/*
 * Builds JSON request headers, and for authenticated calls adds a bearer token read from the first
 * UserInfoDB record in the default Realm, which is opened and closed within each call.
 */
package com.cyronix.app.APIsV2.Deprecated.APIs

import com.torvirel.cache.CacheV2.Tables.UserInfoDB
import io.realm.Realm

class APIMiddleware {
    companion object {
        private const val partnerID = 0
        private var userDB: UserInfoDB? = null
        private var realm: Realm? = null

        /**
         * Returns a new map on every call, so adding Authorization never alters another caller's
         * headers.
         */
        private fun getHeaders(): MutableMap<String, String> {
            val header: MutableMap<String, String> = mutableMapOf()
            header["Accept"] = "application/json"
            header["Content-Type"] = "application/json"
            header["fa-partner-id"] = partnerID.toString()
            return header
        }

        fun getAuthenticatedHeaders(): Map<String, String> {
            var token: String? = null
            try {
                realm = Realm.getDefaultInstance()
                userDB = realm!!.where(UserInfoDB::class.java).findFirst()
                token = userDB?.accessToken?.toString()
            }catch (e:Exception){e.printStackTrace()}
            finally {
                // Runs even if the query throws, so the instance never stays open.
                realm?.close()
                realm = null
            }

            val header = getHeaders()
            // With no stored token this sends the literal "Bearer null".
            header["Authorization"] = "Bearer " + token

            return header
        }
    }
}
