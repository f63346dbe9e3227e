/*
 * Renders row content made of a single text label, whose wording depends on whether the current
 * onboarding step is the final one.
 */
package app.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class OnboardingNextButton(
    private val isFinalStep: Boolean,
) : ComposableContent<RowScope> {
    @Composable
    override operator fun invoke(scope: RowScope, modifier: Modifier) {
        // With isFinalStep true the label reads as a start prompt; with false it reads as next
        // with an arrow.
        Text(
            text = if (isFinalStep) "Понятно, начать" else "Далее →",
            color = AppColors.textPrimary,
        )
    }
}
