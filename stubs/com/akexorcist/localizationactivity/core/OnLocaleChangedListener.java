// Stand-in for the Localization library's listener (library not served here): told before and after the language changes.
package com.akexorcist.localizationactivity.core;

public interface OnLocaleChangedListener {
    void onBeforeLocaleChanged();

    void onAfterLocaleChanged();
}
