/*
 * Runs one action on target and argument, chosen by caseId, after casting both to the types that
 * case expects, so a wrong pairing fails with ClassCastException when run rather than when built.
 * Most cases forward to a single call. The larger ones start a quick-connect VPN session for a
 * chosen profile, read a process's output into a shared reference, and build and upload a crash
 * report. The crash case reads the tracer's configuration, log, tag and drop stores, moves pending
 * drops into a sending state, and rolls them back when the upload fails with IOException.
 */
package app.dispatch

import activity.ActivityResultCallback
import activity.ActivityResultHost
import activity.ActivityResultRequest
import actions.ValueChangeAction
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.util.Log
import android.util.LongSparseArray
import android.webkit.WebResourceError
import beans.UploadBeans
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraParametersCallback
import com.vk.id.captcha.c.f_2
import com.vk.id.captcha.web.VKCaptchaWebViewActivity
import com.vk.id.captcha.web.e_2
import com.vk.id.captcha.web.g_2
import com.soltanex.InternalDualFixtureActivity
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import compress.Gzip
import crash.CrashHandler
import crash.LogFormats
import dropstore.Drop
import dropstore.DropsLoaded
import dropstore.DropsPending
import dropstore.DropsSending
import executor.ScopedRunner
import androidx.core.content.res.ResourcesCompat
import http.BytesBody
import http.MultipartBody
import http.TextBody
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import multipart.MultipartBuilder
import net.HttpRequest
import org.json.JSONArray
import org.json.JSONObject
import platform.ReportDefaults
import sparse.LongSparseDispatcher
import sparse.LongSparseOwner
import tracing.InitCallback
import ui.ActivityRunnable
import app.vpn.DualEndpoint
import app.vpn.SuccessResult
import app.vpn.TunnelConfigs
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import java.io.IOException
import java.util.Date
import java.util.IdentityHashMap

/**
 * Runnable that performs one of several actions, selected by [caseId], on [target] and [argument].
 */
class SwitchRunnable(
    val caseId: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {
    override fun run() {
        // Every caseId not listed here, including negative ones, falls into the else branch, which
        // treats target as a font callback.
        when (caseId) {
            0 -> {
                // Only the casts check these values; the call gets them as they are.
                f_2.a(
                    target as ValueChangeAction,
                    argument as ArrayList<String>
                )
            }
            1 -> {
                VKCaptchaWebViewActivity.k(target as VKCaptchaWebViewActivity, argument as String)
            }
            2 -> {
                e_2.b(target as JSONObject, argument as e_2)
            }
            3 -> {
                g_2.c(target as g_2, argument as WebResourceError)
            }
            4 -> {
                val activity = target as InternalDualFixtureActivity
                val profileUid = argument as String
                // Preferences are initialized first, so the VpnPrefs setters further down run on
                // an initialized store.
                VpnPrefs.initialize(activity.applicationContext)
                // getInstance receives the application context and a device id hash derived from
                // that same context.
                val container = TunnelConfigs.getInstance(activity.applicationContext, TunnelConfigs.deviceIdHash(activity.applicationContext))
                // A config already cached on the shared TunnelConfigs instance wins. Otherwise
                // loadCachedConfig is read, and any result other than SuccessResult leaves
                // accepted null, which makes profile null and leads to the not-accepted branch.
                val accepted = (TunnelConfigs.instance?.cachedConfig ?: container.loadCachedConfig().let { if (it is SuccessResult) it.accepted else null })
                // Only the first submarine profile whose uid equals profileUid is used; later
                // duplicates are ignored.
                val profile = accepted?.snapshot?.let { snapshot -> snapshot.submarineProfiles.firstOrNull { it.uid == profileUid } }
                // Starting needs a profile with this uid that is a DualEndpoint, and VPN
                // permission that is already granted, because prepare returns null only then.
                // Every branch posts the same UI runnable, so the activity is always notified.
                if (profile?.profile !is DualEndpoint) {
                    VpnLogger.logException("INTERNAL_DUAL_FIXTURE_PROFILE_NOT_ACCEPTED", null)
                    activity.runOnUiThread(ActivityRunnable(6, activity))
                } else if (VpnService.prepare(activity) != null) {
                    VpnLogger.logException("INTERNAL_DUAL_FIXTURE_VPN_PERMISSION_REQUIRED", null)
                    activity.runOnUiThread(ActivityRunnable(6, activity))
                } else {
                    // All three preferences are written before the service is started. The chosen
                    // uid reaches the service through VpnPrefs, because the intent carries only
                    // the action.
                    VpnPrefs.setSelectedServerUid(profileUid)
                    VpnPrefs.setAutoSelectServer(false)
                    VpnPrefs.setVpnUserWantsOn(true)
                    activity.startForegroundService(Intent(activity, MyVpnService::class.java).setAction("com.soltanex.QUICK_CONNECT"))
                    VpnLogger.logInfo("INTERNAL_DUAL_FIXTURE_START_ACCEPTED")
                    activity.runOnUiThread(ActivityRunnable(6, activity))
                }
            }
            5 -> {
                // Reads the process's whole standard output as UTF-8 and keeps the last 200000
                // characters. For example, a 250000-character output keeps characters 50000
                // onward.
                val ref = target as Ref.ObjectRef<String>
                val process = argument as Process
                val text = try {
                    process.inputStream.bufferedReader(Charsets.UTF_8).readText().takeLast(200000)
                } catch (t: Exception) {
                    ""
                }
                // The text is handed back through the shared ObjectRef. Any exception while
                // reading stores an empty string, so element is written on every run that gets
                // this far.
                ref.element = text
            }
            6 -> {
                val activity = target as MainActivity
                val intent = argument as Intent
                // The consent result goes to whatever callback vpnConsentLauncher was registered
                // with.
                activity.vpnConsentLauncher.launch(intent)
            }
            7 -> {
                val crashHandler = target as CrashHandler
                val throwable = argument as Throwable
                val tracer = crashHandler.tracer
                // The report is built only when the tracer is not busy and its config exists and
                // is not disabled. That path always returns, so reaching the lines after this
                // block means the tracer was busy, had no config, or had a disabled config.
                if (!tracer.busy) {
                    val snapshot = tracer.currentConfig()
                    if (snapshot != null && !snapshot.isDisabled) {
                        // A limited CRASH_REPORT feature returns early without marking the handler
                        // disabled, unlike the fall-through at the end.
                        if (crashHandler.limiter.isLimited("CRASH_REPORT")) {
                            Log.e("Tracer", "Feature CRASH_REPORT limited")
                            return
                        }
                        val uploader = crashHandler.uploader
                        val logStore = crashHandler.logStore
                        // Logs and tags are copied under their own locks, so the formatting below
                        // works on stable snapshots.
                        val logs = synchronized(logStore.entries) { logStore.entries.toList() }
                        val tagStore = tracer.tagStore
                        // Each tag becomes a key=value string. An empty list is passed to
                        // UploadBeans.create as null.
                        val tags = buildList {
                            synchronized(tagStore.tags) {
                                for ((key, value) in tagStore.tags) {
                                    add("$key=$value")
                                }
                            }
                        }
                        // A missing or failing lib token aborts the report; otherwise it becomes
                        // the crashToken query parameter.
                        val traceId = try {
                            uploader.tracer.libToken() ?: throw IllegalStateException("No lib token")
                        } catch (e: Exception) {
                            Log.e("Tracer", "No lib token")
                            return
                        }
                        // The host token is optional and adds crashHostAppToken only when it is
                        // non-null.
                        val hostToken = InitCallback.hostAppToken(uploader.tracer.context)
                        val uploadBean = UploadBeans.create(
                            uploader.tracer.context,
                            uploader.tracer.appInfo.value,
                            ReportDefaults.DEFAULT,
                            Date(),
                            null,
                            tags.takeIf { it.isNotEmpty() }
                        ).toString()
                        val stackTraceText = buildString {
                            // The stack trace is rendered into memory and gzipped whole.
                            InitCallback.appendStackTrace(throwable, this, 0, "", throwable.stackTrace, 0, IdentityHashMap())
                        }
                        val stackBytes = Gzip.gzip(stackTraceText)
                        // Each line reads "#index time | message", with index counting from 0 in
                        // snapshot order; no logs means no logs part.
                        val logsText = if (logs.isEmpty()) {
                            null
                        } else {
                            buildString {
                                var index = 0
                                for (entry in logs) {
                                    append("#")
                                    append(index.toString())
                                    append(" ")
                                    val time = LogFormats.dateFormat.format(Date(entry.timestamp))
                                    // Put a colon before the last two characters of the formatted time
                                    val split = time.length - 2
                                    append(time, 0, split)
                                    append(':')
                                    append(time, split, time.length)
                                    append(" | ")
                                    append(entry.message)
                                    append("\n")
                                    index++
                                }
                            }
                        }
                        val logBytes = logsText?.let { Gzip.gzip(it) }
                        val dropStore = uploader.tracer.dropStorage.instance.value
                        val state = dropStore.state
                        // A loaded empty store, or one already sending, yields no drops without
                        // taking the lock. The state is re-read under the lock because it can
                        // change between this check and the synchronized block.
                        val drops: List<Drop> = if (state is DropsLoaded && state.items.isEmpty()) {
                            emptyList()
                        } else if (state is DropsSending) {
                            emptyList()
                        } else {
                            // Under the lock, pending drops are read from storage and loaded ones
                            // are reused. A store that switched to sending in the meantime
                            // contributes nothing.
                            synchronized(dropStore.lock) {
                                val pending = when (val current = dropStore.state) {
                                    is DropsPending -> dropStore.readAll()
                                    is DropsLoaded -> current.items
                                    is DropsSending -> return@synchronized emptyList()
                                }
                                // Keep the drops in the sending state until the upload result is known
                                if (pending.isNotEmpty()) {
                                    // Moving the file to sendingFile and setting DropsSending
                                    // together mark these drops as in flight.
                                    dropStore.file.renameTo(dropStore.sendingFile)
                                    dropStore.state = DropsSending(pending)
                                } else {
                                    // An empty pending list resets the state to loaded-empty, so
                                    // the next report skips the lock.
                                    dropStore.state = DropsLoaded(emptyList())
                                }
                                pending
                            }
                        }
                        // Each drop becomes an object with event, reason and count.
                        val dropsJson = if (drops.isNotEmpty()) {
                            val array = JSONArray()
                            for (drop in drops) {
                                val item = JSONObject()
                                item.put("event", drop.event)
                                item.put("reason", drop.reason)
                                item.put("count", drop.count)
                                array.put(item)
                            }
                            array.toString()
                        } else {
                            null
                        }
                        // The base URL comes from apiUrlProvider, with api/crash/upload appended
                        // as an encoded path, followed by crashToken.
                        val urlBuilder = Uri.parse(uploader.tracer.configuration.apiUrlProvider.get()).buildUpon()
                            .appendEncodedPath("api/crash/upload")
                            .appendQueryParameter("crashToken", traceId)
                        if (hostToken != null) {
                            urlBuilder.appendQueryParameter("crashHostAppToken", hostToken)
                        }
                        val uploadUrl = urlBuilder.toString()
                        // type, format, severity, stackTrace and uploadBean are always sent; logs
                        // and drops are added only when present.
                        val multiPart = MultipartBuilder(3)
                        multiPart.field("type", "NON_FATAL")
                        multiPart.field("format", "JVM_STACKTRACE")
                        multiPart.field("severity", "NON_FATAL")
                        multiPart.addFile("stackTrace", "stack.gzip", BytesBody("application/octet-stream", stackBytes))
                        multiPart.addFile("uploadBean", null, TextBody.create("application/json; charset=utf-8", uploadBean))
                        if (logBytes != null) {
                            multiPart.addFile("logs", "logs.gzip", BytesBody("application/octet-stream", logBytes))
                        }
                        if (dropsJson != null) {
                            multiPart.addFile("drops", "drops.json", TextBody.create("application/json", dropsJson))
                        }
                        // The boundary is twelve dashes followed by the random long as 16
                        // zero-padded hex digits; for example, 255 gives
                        // ------------00000000000000ff.
                        val body = MultipartBody("------------%016x".format(Random.nextLong()), multiPart.parts.toList())
                        val request = HttpRequest(uploadUrl, body)
                        try {
                            // The body reaches responseListener before the status check, so the
                            // listener also sees error bodies. A non-200 code becomes an
                            // IOException, which takes the same rollback path as a network
                            // failure.
                            uploader.http.instance.value.execute(request).use { response ->
                                val responseBody = response.body
                                uploader.responseListener.onResponse(responseBody.contentType, String(responseBody.bytes, Charsets.UTF_8))
                                if (response.code != 200) {
                                    throw IOException("HTTP ${response.code} ${response.message}")
                                }
                            }
                        } catch (t: IOException) {
                            // Only IOException triggers rollbackDrain with the same drops. Any
                            // other exception propagates out of run and leaves the drops in the
                            // sending state.
                            Log.e("ru.ok.tracer", "Tracer crash report failed", t)
                            dropStore.rollbackDrain(drops)
                        }
                        // After an upload attempt, whether it succeeds or fails, run returns
                        // without changing busy or disabled.
                        return
                    }
                    // A null or disabled config marks the tracer busy, so later calls skip
                    // straight to disabling.
                    tracer.busy = true
                }
                Log.d("Tracer", "Tracer is disabled")
                // disabled is set whenever control reaches here: when the tracer is busy, has no
                // config, or has a disabled config.
                crashHandler.disabled = true
            }
            8 -> {
                val host = target as ActivityResultHost
                val request = argument as ActivityResultRequest
                // The launcher receives a callback that pairs the request with its host.
                host.launcher.launch(ActivityResultCallback(request, host))
            }
            9 -> {
                (target as CameraInstance).changeCameraParameters(argument as CameraParametersCallback)
            }
            10 -> {
                LongSparseDispatcher.dispatch(target as LongSparseOwner, argument as LongSparseArray<Any>)
            }
            11 -> {
                // release runs in finally, so the runner is released even when inner throws, and
                // that exception still propagates from run.
                val runner = target as ScopedRunner
                val inner = argument as Runnable
                try {
                    inner.run()
                } finally {
                    runner.release()
                }
            }
            else -> {
                (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
            }
        }
    }
}
