package com.dorlarex.appsetup

// The main screen, opened as a step of the running setup.
class SetupStepActivity : MainActivity() {
    /**
     * Always true here, so the shared screen behaves as a setup step.
     */
    override val inSetup: Boolean get() = true
}
