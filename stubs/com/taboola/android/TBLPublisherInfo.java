// Stand-in for the Taboola SDK's publisher info (not served here).
package com.taboola.android;

public class TBLPublisherInfo {
    private final String publisherName;
    private String apiKey;

    public TBLPublisherInfo(String publisherName) {
        this.publisherName = publisherName;
    }

    public TBLPublisherInfo setApiKey(String apiKey) {
        // Kept but never sent anywhere here.
        this.apiKey = apiKey;
        return this;
    }
}
