// Stand-in for com.irozon.alertview (AlertAction): one choice of an AlertView, with the code run
// when it is tapped.
package com.irozon.alertview.objects

import com.irozon.alertview.AlertActionStyle

class AlertAction(val title: String, val style: AlertActionStyle, val action: (AlertAction) -> Unit)
