/*
 * Widgets are drawn by renderWidget, which builds RemoteViews showing whether MyVpnService reports
 * itself running and wires the status text to a broadcast back to NeonWidgetReceiver that carries
 * TOGGLE_KEY and the widget id. The five action classes are suspend lambdas over a CoroutineScope.
 * Four of them end in renderWidget: for the ids of an update, for one widget whose options
 * changed, after a tap (toggling the service first when the key matches), and for every id the
 * manager holds for the receiver. A removal is only logged. The running flag is read again at each
 * draw.
 */
package com.soltanex.neon

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.soltanex.R
import app.vpn.VpnLogger
import com.soltanex.MyVpnService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Action key of the widget's tap. */
const val TOGGLE_KEY = "toggle"

/** Draws one widget: the connection state, and a tap that comes back as ACTION_TRIGGER_LAMBDA. */
fun renderWidget(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
    val views = RemoteViews(context.packageName, R.layout.neon_widget)
    views.setTextViewText(R.id.widget_status, if (MyVpnService.isRunning) "VPNR: подключено" else "VPNR: отключено")
    val tap = Intent(context, NeonWidgetReceiver::class.java)
        .setAction("ACTION_TRIGGER_LAMBDA")
        .putExtra("EXTRA_ACTION_KEY", TOGGLE_KEY)
        .putExtra("EXTRA_APPWIDGET_ID", appWidgetId)
    // The request code is the widget id, so each widget gets its own PendingIntent. With one
    // shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and every tap would carry the
    // last id drawn.
    views.setOnClickPendingIntent(
        R.id.widget_status,
        PendingIntent.getBroadcast(context, appWidgetId, tap, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
    )
    manager.updateAppWidget(appWidgetId, views)
}

class UpdateAction(
    receiver: NeonWidgetReceiver,
    private val context: Context,
    private val appWidgetIds: IntArray,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val manager = AppWidgetManager.getInstance(context)
        appWidgetIds.forEach { renderWidget(context, manager, it) }
    }
}

class DeletedAction(
    receiver: NeonWidgetReceiver,
    private val context: Context,
    private val appWidgetIds: IntArray,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    // Nothing is kept per widget, so removal only needs noting.
    override suspend fun invoke(scope: CoroutineScope) {
        VpnLogger.logInfo("widget removed: ${appWidgetIds.joinToString()}")
    }
}

class OptionsChangedAction(
    receiver: NeonWidgetReceiver,
    private val context: Context,
    private val appWidgetId: Int,
    newOptions: Bundle,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
    }
}

class TriggerAction(
    receiver: NeonWidgetReceiver,
    private val context: Context,
    private val appWidgetId: Int,
    private val actionKey: String,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only TOGGLE_KEY changes the service. Any other key still redraws, and the redraw reads
        // isRunning again after the toggle call.
        if (actionKey == TOGGLE_KEY) MyVpnService.toggle(context)
        renderWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
    }
}

class DebugUpdateAction(
    private val context: Context,
    receiver: NeonWidgetReceiver,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val manager = AppWidgetManager.getInstance(context)
        // Redraws every instance the manager has placed for NeonWidgetReceiver, not just ids
        // handed in. If none is placed, the array is empty and nothing is drawn.
        manager.getAppWidgetIds(ComponentName(context, NeonWidgetReceiver::class.java)).forEach { renderWidget(context, manager, it) }
    }
}
