package io.github.garnonor.octopbot.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import io.github.garnonor.octopbot.AppTest
import io.github.garnonor.octopbot.ComposeProbe
import io.github.garnonor.octopbot.ComposeProbe.text
import io.github.garnonor.octopbot.R

/* Steps the job tests share. */

const val ACCOUNT = "ann@example.com"

/** Signs in to Lynxce with account and password from onboarding and waits for home. */
fun AppTest.signInToLynxce() {
    launch(string(R.string.onboarding_lynxce_account))
    tap(string(R.string.onboarding_use_password))
    type(ACCOUNT, 0)
    type("secret-pw", 1)
    tap(string(R.string.onboarding_sign_in))
    see(string(R.string.bot_new))
}

/** Taps the last node showing [label] (a dialog's button over the row that opened it). */
fun AppTest.tapLast(label: String, count: Int = 2) {
    until("'$label' in a dialog") { ComposeProbe.nodes(activity).count { it.text() == label } >= count }
    var node: SemanticsNode? = ComposeProbe.nodes(activity).last { it.text() == label }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    ComposeProbe.idle()
}
