package io.github.garnonor.octopbot.ui.onboarding

/**
 * The steps of onboarding, in order.
 */
private enum class Step {
    /** The server address. */
    Address,
    /** Signing in with a Lynxce account. */
    Lynxce,
    /** A server this build cannot work with. */
    Unsupported,
}
