// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package net

import http.RequestBody

/** A POST of [body] to [url]. */
class HttpRequest(val url: String, val body: RequestBody)
