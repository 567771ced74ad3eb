/*
 * Runs first-launch onboarding as a four-page horizontal pager: welcome, principles, language
 * choice and permissions. A row at the top holds a text button and the main button sits below the
 * pager. Both advance one page, and the main button instead calls finish on the last
 * page. Permission state is kept in remembered variables that are re-read on resume, after a
 * permission result and when finish is pressed. The shared setup verification flow from the app
 * object is watched: reaching READY_TO_LEAVE triggers SessionService.goHomeForSetup, and losing a
 * requirement resets PASSED to NOT_STARTED.
 */
package com.zaltefen.ma.ui.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import com.zaltefen.ma.R
import com.zaltefen.ma.core.model.SettingsValidator
import com.zaltefen.ma.engine.SessionService
import com.zaltefen.ma.engine.SetupVerificationStatus
import com.zaltefen.ma.engine.hasUsageAccess
import com.zaltefen.ma.engine.setupRequirements
import com.zaltefen.ma.ma
import com.zaltefen.ma.ui.components.MaCard
import kotlinx.coroutines.launch

/**
 * OnboardingPageContent handles pages 0 to 2 by index and sends every other page to the permission
 * step, so PermissionPage must stay the last index, OnboardingPages minus one.
 */
private const val OnboardingPages = 4
private const val PermissionPage = 3

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LanguageChoices(locale: String, select: (String) -> Unit) {
  // The order must match SettingsValidator.locales, because zip pairs the two lists by position
  // and silently drops the tail of the longer one.
  val languageNames = listOf(
    R.string.settings_language_system,
    R.string.language_en,
    R.string.language_zh,
    R.string.language_fr,
    R.string.language_es,
    R.string.language_ru,
    R.string.language_ar,
  )
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Each supported locale is paired with its display name by position.
    SettingsValidator.locales.zip(languageNames).forEach { (code, name) ->
      FilterChip(
        selected = locale == code,
        onClick = { select(code) },
        label = { Text(stringResource(name)) },
      )
    }
  }
}

@Composable
fun OnboardingScreen(
  locale: String,
  changeLocale: (String) -> Unit,
  finish: () -> Unit,
) {
  val pager = rememberPagerState(pageCount = { OnboardingPages })
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // A snapshot that is recomputed only at resume, after the notification request returns, and when
  // finish is pressed on the permission page.
  val requirementsState = remember { mutableStateOf(setupRequirements(context)) }
  var requirements by requirementsState
  val usage = remember { mutableStateOf(hasUsageAccess(context)) }
  val verificationState = context.ma.setupVerification.collectAsStateWithLifecycle()
  val verification by verificationState
  // The effect is keyed on the status, so it runs again on every change, but it acts only when the
  // status is READY_TO_LEAVE.
  LaunchedEffect(verification) {
    if (verification == SetupVerificationStatus.READY_TO_LEAVE) SessionService.goHomeForSetup(context)
  }
  // The granted flag from the result is ignored and all requirements are read again, so the card
  // reflects the system state.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
    requirements = setupRequirements(context)
  }
  // Usage access is granted in system settings, which are opened with startActivity and return no
  // result, so coming back to the screen is the only point where that change is seen.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    requirements = setupRequirements(context)
    usage.value = hasUsageAccess(context)
    // A passed verification no longer holds once a permission is missing.
    if (!requirements.granted && context.ma.setupVerification.value == SetupVerificationStatus.PASSED) {
      context.ma.setupVerification.value = SetupVerificationStatus.NOT_STARTED
    }
  }
  Column(Modifier
    .fillMaxSize()
    .safeDrawingPadding()) {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.Top,
    ) {
      // The button is hidden on the permission page, leaving finish to the main button.
      if (pager.currentPage != PermissionPage) TextButton(
        onClick = { scope.launch { scrollToNextPage(pager) } },
      ) {
        SkipIntroButtonContent()
      }
    }
    // The weight lets the pager take all the height left between the top row and the bottom
    // button.
    HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
      OnboardingPageContent(
        page,
        locale,
        changeLocale,
        launcher,
        context,
        requirementsState,
        usage,
        verificationState,
      )
    }
    Button(
      onClick = {
        if (pager.currentPage == PermissionPage) {
          // The requirements are refreshed before the check, so a permission revoked since the
          // last resume blocks finishing.
          requirements = setupRequirements(context)
          if (requirements.canFinish(context.ma.setupVerification.value)) finish()
        } else scope.launch { scrollToNextPage(pager) }
      },
      Modifier
        .padding(horizontal = 20.dp)
        .fillMaxWidth()
        .heightIn(min = 52.dp),
      enabled = pager.currentPage != PermissionPage || requirements.canFinish(verification),
    ) {
      Text(stringResource(if (pager.currentPage == PermissionPage) R.string.onboarding_finish else R.string.common_next))
    }
    if (pager.currentPage == PermissionPage) Text(
      stringResource(R.string.about_by),
      Modifier.padding(20.dp),
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

@Composable
internal fun WelcomeRingLabel() {
  val name = stringResource(R.string.app_name)
  val base = MaterialTheme.typography.titleLarge
  val density = LocalDensity.current
  val measurer = rememberTextMeasurer()
  // 字号代入真实布局
  val fontSize = remember(name, base, density, measurer) {
    val constraints = Constraints(
      maxWidth = with(density) { 88.dp.roundToPx() },
      maxHeight = with(density) { 42.dp.roundToPx() },
    )
    var size = 22
    while (size > 8 && measurer
        .measure(
          name,
          base.copy(fontSize = size.sp, lineHeight = size.sp),
          maxLines = 1,
          softWrap = false,
          constraints = constraints,
        ).hasVisualOverflow
    ) size--
    size.sp
  }
  // The 88 dp width cap matches the width used for measuring, so the chosen size fits the drawn
  // text.
  Text(
    name,
    Modifier.widthIn(max = 88.dp),
    textAlign = TextAlign.Center,
    softWrap = false,
    maxLines = 1,
    style = base.copy(fontSize = fontSize, lineHeight = fontSize),
  )
}

@Composable
internal fun PermissionCard(
  title: Int,
  body: Int,
  granted: Boolean,
  request: () -> Unit,
) {
  // The card always shows the title, the body and the grant status, and it shows the request
  // button only while the permission is not granted.
  MaCard {
    Text(
      stringResource(title),
      style = MaterialTheme.typography.titleMedium,
    )
    Text(stringResource(body))
    Text(stringResource(if (granted) R.string.permissions_granted else R.string.permissions_ungranted))
    if (!granted) TextButton(onClick = request) { RequestButtonContent() }
  }
}
