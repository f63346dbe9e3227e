/*
 * Packs several unrelated one-argument callbacks into a single function type, picking the
 * behaviour by kind and casting the untyped receiver to what that branch expects. Kinds 0 to 2,
 * and any kind outside 0 to 9, draw into a DrawScope. Kinds 3, 4 and 6 judge a
 * ProtectedApiResponse and return a Boolean, and 5 turns a regex match into a ServerNotification.
 * Kind 7 maps a PickApp to its pkg, and 8 and 9 store a Boolean preference. A receiver of the
 * wrong type for the chosen kind throws ClassCastException.
 */
package app.vpn.ui

import app.vpn.ProtectedApiResponse
import app.vpn.VpnPrefs
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class MultiLambda(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(receiver: Any?): Any? {
        return when (kind) {
            0 -> {
                val scope = receiver as DrawScope
                // The icon is sized by the shorter side, so it fits inside a non-square canvas.
                scope.drawIconBase(AppColors.Foreground, scope.size.minDimension)
                Unit
            }

            1 -> {
                val scope = receiver as DrawScope
                val path = Path().apply {
                    // Coordinates are fractions of the canvas: on a 100×100 scope this draws a
                    // downward V from (20,38) through (50,66) to (80,38), with a 14-pixel
                    // round-capped stroke.
                    moveTo(scope.size.width * 0.20f, scope.size.height * 0.38f)
                    lineTo(scope.size.width * 0.50f, scope.size.height * 0.66f)
                    lineTo(scope.size.width * 0.80f, scope.size.height * 0.38f)
                }
                scope.drawPath(
                    path,
                    AppColors.Foreground,
                    style = Stroke(width = 0.14f * scope.size.minDimension, cap = StrokeCap.Round),
                )
                Unit
            }

            2 -> {
                val scope = receiver as DrawScope
                val path = Path().apply {
                    // On a 100×100 canvas: a short stroke from (18,52) down to (42,76), then a
                    // long one up to (84,24), 18 pixels wide, in the background colour.
                    moveTo(scope.size.width * 0.18f, scope.size.height * 0.52f)
                    lineTo(scope.size.width * 0.42f, scope.size.height * 0.76f)
                    lineTo(scope.size.width * 0.84f, scope.size.height * 0.24f)
                }
                scope.drawPath(
                    path,
                    AppColors.Background,
                    style = Stroke(width = scope.size.minDimension * 0.18f, cap = StrokeCap.Round),
                )
                Unit
            }

            3 -> {
                // Accept only a 200 response whose body is not blank and not an HTML page
                val it = receiver as ProtectedApiResponse
                // Only exactly 200 passes; a 201 or 204 fails even with a usable body, unlike kind
                // 6.
                it.code == 200 &&
                    it.bodyText().let { body ->
                        body.isNotBlank() &&
                            !body.contains("<!DOCTYPE") &&
                            !body.contains("<html")
                    }
            }

            4 -> {
                val it = receiver as ProtectedApiResponse
                // 400 and 404 pass whatever the body. A 2xx passes only if the body contains the
                // quoted token "ok" or "state", so 200 with {"ok":true} passes and 200 with an
                // empty body fails. Any other code, such as 500, fails.
                val body = it.bodyText()
                (it.code == 400 || it.code == 404 || (it.code in 200..299) && (body.contains("\"ok\"") || body.contains("\"state\""))) &&
                it.code != 0
            }

            5 -> {
                val match = receiver as MatchResult
                // Group 1 becomes the first argument and group 2 the second; the regex needs at
                // least two groups or this throws IndexOutOfBoundsException.
                ServerNotification(match.groupValues[1], match.groupValues[2])
            }

            6 -> {
                // Accept any 2xx response whose body is not blank and not an HTML page
                val it = receiver as ProtectedApiResponse
                // For example, a 204 with body {} passes here but fails kind 3.
                it.code in 200..299 &&
                    it.bodyText().let { body ->
                        body.isNotBlank() &&
                            !body.contains("<!DOCTYPE") &&
                            !body.contains("<html")
                    }
            }

            7 -> (receiver as PickApp).pkg

            8 -> {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so this returns Unit without waiting.
                VpnPrefs.prefs.edit().putBoolean("show_notifications", receiver as Boolean).apply()
                Unit
            }

            9 -> {
                VpnPrefs.prefs.edit().putBoolean("auto_update_check", receiver as Boolean).apply()
                Unit
            }

            else -> {
                // Fills with the background colour, then layers three translucent radial glows:
                // near the top-left, just past the right edge at 62 percent height, and just past
                // the left edge near the bottom. Each fades to transparent over a radius tied to
                // the width, e.g. 850 pixels for the first on a 1000-wide canvas.
                val scope = receiver as DrawScope
                scope.drawRect(AppColors.Background)
                scope.drawRect(
                    brush = Brush.radialGradient(
                        listOf(
                            AppColors.Primary.copy(alpha = 0.32f),
                            Color.Transparent,
                        ),
                        Offset(scope.size.width * 0.18f, scope.size.height * 0.05f),
                        radius = scope.size.width * 0.85f,
                    ),
                )
                scope.drawRect(
                    brush = Brush.radialGradient(
                        listOf(
                            AppColors.Secondary.copy(alpha = 0.16f),
                            Color.Transparent,
                        ),
                        Offset(scope.size.width * 1.02f, scope.size.height * 0.62f),
                        radius = scope.size.width * 0.75f,
                    ),
                )
                scope.drawRect(
                    brush = Brush.radialGradient(
                        listOf(
                            AppColors.Tertiary.copy(alpha = 0.12f),
                            Color.Transparent,
                        ),
                        Offset(scope.size.width * -0.05f, scope.size.height * 0.95f),
                        radius = scope.size.width * 0.70f,
                    ),
                )
                Unit
            }
        }
    }
}
