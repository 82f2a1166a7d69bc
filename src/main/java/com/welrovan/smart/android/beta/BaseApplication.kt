/*
 * Declares the base Application that app variants extend with a default locale and an optional ads
 * start hook. Also provides a helper that turns chosen substrings of a TextView into clickable
 * links.
 */
package com.welrovan.smart.android.beta

import android.app.Application
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.util.Locale

abstract class BaseApplication : Application() {

    /** Starts the ads SDKs once the user's consent status (2 required, 3 obtained) is known. */
    open fun initializeMobileAdsSdk(status: Int) {}

    abstract fun getDefaultLanguage(context: Context): Locale
}

/** Makes each given part of the text view's text a link that runs its listener. */
fun makeLinks(textView: TextView, vararg links: Pair<String, View.OnClickListener>) {
    val text = textView.text.toString()
    val spannable = SpannableString(text)
    for ((part, listener) in links) {
        // Only the first match of each part is linked, and a part that is missing is skipped; in
        // "Read the Terms" the part "Terms" spans 9 to 14.
        val start = text.indexOf(part)
        if (start < 0) continue
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onClick(widget)
        }, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Without this movement method the spans are drawn, but taps never reach them.
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.setText(spannable, TextView.BufferType.SPANNABLE)
}
