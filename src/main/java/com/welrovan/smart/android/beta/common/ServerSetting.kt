/*
 * Redirects fixed server addresses to a host chosen at run time.
 */
package com.welrovan.smart.android.beta.common

/** The one setting through which every fixed host the app calls is reached: system property "launcher.server" (e.g. http://127.0.0.1:8765) replaces scheme, host and port; unset, the code's own address is used. */
object ServerSetting {
    @JvmStatic
    fun url(fixed: String): String {
        val base = System.getProperty("launcher.server")?.trimEnd('/') ?: return fixed
        // Trailing slashes are trimmed from the base so paths are not doubled; addresses not
        // starting with http or https pass through unchanged.
        return fixed.replaceFirst(Regex("^https?://[^/]+"), base)
    }
}
