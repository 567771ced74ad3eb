/*
 * Maps a pager page index to one onboarding step and shows it inside a MaPage with a localized
 * title. Indexes 0 to 2 show the welcome, principles and language steps. The permission step
 * receives the launcher, context and the shared requirement, usage and verification state, so it
 * can request access and display the results.
 */
package com.zaltefen.ma.ui.onboarding

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.zaltefen.ma.R
import com.zaltefen.ma.engine.SetupRequirements
import com.zaltefen.ma.engine.SetupVerificationStatus
import com.zaltefen.ma.ui.components.MaPage

/** Step body for the onboarding pager; each page is wrapped in a [MaPage]. */
@Composable
internal fun PagerScope.OnboardingPageContent(
    page: Int,
    locale: String,
    changeLocale: (String) -> Unit,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requirements: MutableState<SetupRequirements>,
    usage: MutableState<Boolean>,
    verification: State<SetupVerificationStatus>,
) {
    // Every index other than 0, 1 or 2, including negative ones, shows the permission step, so a
    // pager with more than four pages would repeat it.
    when (page) {
        0 -> MaPage(
            title = stringResource(R.string.onboarding_welcome_title),
            content = { WelcomePage() },
        )
        1 -> MaPage(
            title = stringResource(R.string.onboarding_principles),
            content = { PrinciplesPage() },
        )
        // Only the language step receives locale and changeLocale.
        2 -> MaPage(
            title = stringResource(R.string.onboarding_language_title),
            content = { OnboardingLanguageContent(locale, changeLocale) },
        )
        else -> MaPage(
            title = stringResource(R.string.onboarding_permission_title),
            content = {
                OnboardingPermissionContent(
                    permission,
                    context,
                    requirements,
                    usage,
                    verification,
                )
            },
        )
    }
}
