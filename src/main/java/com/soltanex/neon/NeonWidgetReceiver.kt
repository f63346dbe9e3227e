/*
 * Routes app-widget broadcasts to background work: option changes, deletions, updates and lambda
 * triggers each become an action object launched through BroadcastWork on the Default dispatcher.
 * onReceive handles locale changes and the Glance debug update by resolving widget IDs and calling
 * onUpdate, checks the extras of ACTION_TRIGGER_LAMBDA, and passes other actions to the base
 * handler. Any exception thrown there other than cancellation is logged instead of escaping the
 * broadcast.
 */
package com.soltanex.neon

import app.vpn.ui.GlanceStateStore

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NeonWidgetReceiver : AppWidgetProvider() {
    private val dispatcher = Dispatchers.Default
    private val glanceState = GlanceStateStore()

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        BroadcastWork.launchOn(
            this,
            dispatcher,
            OptionsChangedAction(this, context, appWidgetId, newOptions, null)
        )
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        BroadcastWork.launchOn(this, dispatcher, DeletedAction(this, context, ids, null))
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                null -> {
                    super.onReceive(context, intent)
                }

                "android.intent.action.LOCALE_CHANGED",
                "androidx.glance.appwidget.action.DEBUG_UPDATE" -> {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    // Built from this class's canonical name; a class without one fails through
                    // error, which the outer catch logs.
                    val componentName =
                        ComponentName(
                            context.packageName,
                            javaClass.canonicalName ?: error("no canonical name")
                        )
                    // IDs carried by the intent win; otherwise every widget bound to this receiver
                    // is updated. A present extra of the wrong type yields null, and the !! then
                    // throws into the logging catch.
                    val appWidgetIds =
                        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                            intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!
                        } else {
                            appWidgetManager.getAppWidgetIds(componentName)
                        }
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }

                "ACTION_TRIGGER_LAMBDA" -> {
                    val actionKey =
                        intent.getStringExtra("EXTRA_ACTION_KEY")
                            ?: error("Intent is missing ActionKey extra")
                    // -1 marks a missing ID; either missing extra throws IllegalStateException,
                    // which is logged, and no trigger is launched.
                    val appWidgetId =
                        intent.getIntExtra("EXTRA_APPWIDGET_ID", -1)

                    check(appWidgetId != -1) {
                        "Intent is missing AppWidgetId extra"
                    }

                    BroadcastWork.launchOn(
                        this@NeonWidgetReceiver,
                        dispatcher,
                        TriggerAction(this@NeonWidgetReceiver, context, appWidgetId, actionKey, null),
                    )
                }

                else -> {
                    super.onReceive(context, intent)
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation is not logged.
        } catch (error: Throwable) {
            Log.e("GlanceAppWidget", "Error in Glance App Widget", error)
        }
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        BroadcastWork.launchOn(this, dispatcher, UpdateAction(this, context, appWidgetIds, null))
    }

    companion object {
        @JvmStatic
        fun updateWidget(
            receiver: NeonWidgetReceiver,
            uiScope: CoroutineScope,
            context: Context,
        ) {
            // Launches on the caller's scope instead of the receiver's dispatcher, so that scope
            // decides the thread and lifetime of the update.
            uiScope.launch(block = DebugUpdateAction(context, receiver, null))
        }
    }
}
