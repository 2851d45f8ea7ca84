// Stand-in for com.irozon.alertview (AlertView, AlertStyle, AlertActionStyle): shows a title, a
// message and the added actions as buttons of an AppCompat dialog (at most three: first, second,
// third button; both styles look alike here); a tap closes it and runs that action.
package com.irozon.alertview

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.irozon.alertview.objects.AlertAction

enum class AlertStyle { IOS, DIALOG }

enum class AlertActionStyle { DEFAULT }

class AlertView(private val title: String, private val message: String, style: AlertStyle) {
    private val actions = ArrayList<AlertAction>()

    fun addAction(action: AlertAction) {
        actions.add(action)
    }

    fun show(activity: AppCompatActivity) {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        actions.getOrNull(0)?.let { a -> builder.setPositiveButton(a.title) { _, _ -> a.action(a) } }
        actions.getOrNull(1)?.let { a -> builder.setNegativeButton(a.title) { _, _ -> a.action(a) } }
        actions.getOrNull(2)?.let { a -> builder.setNeutralButton(a.title) { _, _ -> a.action(a) } }
        builder.show()
    }
}
