/*
 * An alert action handler that opens the custom playlists screen from the adapter's context,
 * whichever action was chosen.
 */
package com.cyronix.app.Acitivities.MenuActivity.Adapters

import android.content.Intent
import com.cyronix.app.Acitivities.CustomPlaylistsActivities.CustomPlaylistV2Activity
import com.irozon.alertview.objects.AlertAction

class OpenPlaylistsAction(private val adapter: MenuAdapter) : Function1<AlertAction, Unit> {
    override fun invoke(action: AlertAction) {
        val intent = Intent(adapter.context!!, CustomPlaylistV2Activity::class.java)
        adapter.context!!.startActivity(intent)
    }
}
