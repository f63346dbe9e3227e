package app.vpn.ui

import app.theme.ThemeColors

/**
 * Card content with a row holding a cashback title and terms on the left and the credited traffic
 * on the right. Text formatting follows the device's default locale.
 */
class TrafficBannerCard(
    val gigabytes: Float,
    val percent: Float,
    val endDate: String,
) : g5.f_2 {
    override fun a(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as R.q_2
        val changed = (changedArg as Number).toInt()
        // Nothing changed since the last composition: skip the group
        if ((changed and 0x11) == 16 && composer.D()) {
            composer.R()
        } else {
            // Row: cashback column on the left, credited amount on the right
            val verticalAlignment = d0.b_2.k
            val rowMeasurePolicy = C.N_2.a(C.j.a, verticalAlignment, composer, 48)
            val rowKeyHash = composer.P
            val rowLocals = composer.m()
            val modifier = d0.l_2.a
            val rowModifier = d0.a_2.c(composer, modifier)
            val nodeFactory = C0.i_2.b
            composer.b0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.k0()
            }
            val setMeasurePolicy = C0.i_2.e
            R.e_2.P(composer, setMeasurePolicy, rowMeasurePolicy)
            val setLocals = C0.i_2.d
            R.e_2.P(composer, setLocals, rowLocals)
            val setKeyHash = C0.i_2.f
            if (composer.O || composer.M() != rowKeyHash) {
                Z1.G_2.t(rowKeyHash, composer, rowKeyHash, setKeyHash)
            }
            val setModifier = C0.i_2.c
            R.e_2.P(composer, setModifier, rowModifier)

            // Column with the cashback title and its terms
            val columnModifier = C.Q_2.a()
            val columnMeasurePolicy = C.r_2.a(C.j.c, d0.b_2.l, composer, 0)
            val columnKeyHash = composer.P
            val columnLocals = composer.m()
            val columnModifierResolved = d0.a_2.c(composer, columnModifier)
            composer.b0()
            if (composer.O) {
                composer.l(nodeFactory)
            } else {
                composer.k0()
            }
            R.e_2.P(composer, setMeasurePolicy, columnMeasurePolicy)
            R.e_2.P(composer, setLocals, columnLocals)
            if (composer.O || composer.M() != columnKeyHash) {
                Z1.G_2.t(columnKeyHash, composer, columnKeyHash, setKeyHash)
            }
            R.e_2.P(composer, setModifier, columnModifierResolved)
            // "%.0f" rounds to a whole number, so 4.6 shows as "Кэшбэк 5%".
            val cashbackText = "Кэшбэк " + "%.0f".format(percent) + "%"
            val typographyLocal = O.v1_2.a
            val titleStyle = (composer.k(typographyLocal) as O.u1_2).h
            O.p1_2.b(cashbackText, null, ThemeColors.textPrimary, 0L, null, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 384, 0, 65530)
            C.c_2.a(composer, androidx.compose.foundation.layout.c_2.e(modifier, 3f))
            // When endDate is empty, the "до …" prefix is dropped and only the accrual note is
            // shown.
            val termsText = if (endDate.length > 0) "до " + endDate + " · начисляется за трафик" else "начисляется за трафик"
            val termsStyle = (composer.k(typographyLocal) as O.u1_2).k
            O.p1_2.b(termsText, null, ThemeColors.textSecondary, 0L, null, 0L, null, 0L, 0, false, 0, 0, termsStyle, composer, 384, 0, 65530)
            // This is the first of two q(true) calls, matching the two b0() calls above. The
            // amount text below comes after the column is closed.
            composer.q(true)

            // "%.1f" keeps one decimal, so 2.46 shows as "+2.5 ГБ". The decimal separator depends
            // on the default locale.
            val amountText = "+" + "%.1f".format(gigabytes) + " ГБ"
            val amountStyle = (composer.k(typographyLocal) as O.u1_2).g
            O.p1_2.b(amountText, null, ThemeColors.accent, 0L, null, 0L, null, 0L, 0, false, 0, 0, amountStyle, composer, 384, 0, 65530)
            composer.q(true)
        }
        return Unit
    }
}
