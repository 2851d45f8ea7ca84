// Stand-in for the Facebook SDK share dialogs (com.facebook.share.widget: ShareDialog,
// MessageDialog): with no Facebook app here, the link goes to Android's share sheet instead.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.share.model.ShareLinkContent

private fun shareLink(activity: Activity, content: ShareLinkContent) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content.contentUrl.toString())
    activity.startActivity(Intent.createChooser(send, null))
}

object ShareDialog {
    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) = shareLink(activity, content)
}

object MessageDialog {
    @JvmStatic
    fun show(activity: Activity, content: ShareLinkContent) = shareLink(activity, content)
}
