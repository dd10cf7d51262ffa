package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's link post (see com.facebook.share.widget.ShareDialog). The
 * stand-in dialog posts nothing, so the link and quote aren't kept.
 */
public class ShareLinkContent {

    public static class Builder {
        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setQuote(String quote) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
