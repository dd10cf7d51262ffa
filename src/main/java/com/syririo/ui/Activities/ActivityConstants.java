/*
 * Holds request codes that ShareDialog.onActivityResult matches again.
 */
package com.syririo.ui.Activities;

/**
 * Request codes of the activities that MainActivity starts for a result.
 */
public class ActivityConstants {
    public static final int REQ_CODE_TWEET = 4721;
}
