// Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served here): no mediation adapters to report.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
