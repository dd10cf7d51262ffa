package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's link post (see com.facebook.share.widget.ShareDialog).
 */
public class ShareLinkContent {
    public final Uri contentUrl;
    public final String quote;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        quote = builder.quote;
    }

    public static class Builder {
        private Uri contentUrl;
        private String quote;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
