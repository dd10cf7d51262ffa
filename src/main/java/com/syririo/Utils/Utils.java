/*
 * Static helpers used across the screens: a network check, an email check, the device id, the
 * logged-in user's rank read from Realm, conversion between bitmaps and single-line Base64 PNG
 * text, and HTML with tappable links. getMyRank looks up the User row by
 * AppController.getInstance().userId, so it depends on the application having restored or stored a
 * login first.
 */
package com.syririo.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Patterns;
import android.widget.TextView;

import com.syririo.app.AppController;
import com.syririo.models.User;

import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Utils {

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline instead of throwing.
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isValidEmail(String email) {
        // Null gives false instead of a NullPointerException from the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The logged-in user's stored rank, or 0 before the first update.
     */
    public static int getMyRank() {
        // try-with-resources closes the Realm instance, and the rank is read into an int before
        // that happens.
        try (Realm realm = Realm.getDefaultInstance()) {
            User me = realm.where(User.class).equalTo("id", AppController.getInstance().userId).findFirst();
            return me == null ? 0 : me.getRank();
        }
    }

    public static Bitmap decodeBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, so callers get null
        // instead of an exception.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String getBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored. NO_WRAP keeps the Base64 text on one
        // line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Downloads the image at url; null when it can't be read. Blocks: call it off the main thread.
     */
    public static String getBitmapBase64(String url) {
        try (InputStream in = new URL(url).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A stream that is not an image decodes to null, and that null is returned instead of
            // being encoded.
            return bitmap == null ? null : getBitmapBase64(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows html in the text view, with its links opening in the browser.
     */
    public static void setTextViewHTML(Context context, TextView textView, String html) {
        textView.setText(Html.fromHtml(html));
        // Without LinkMovementMethod, the links from fromHtml would show but would not react to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
