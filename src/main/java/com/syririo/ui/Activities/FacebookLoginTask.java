/*
 * Signs a user in with Facebook profile data for a LoginActivity, given the profile as a JSON
 * object. run() reads the picture URL, email and id from the JSON, turns the picture into a Base64
 * string through Utils.getBitmapBase64, and enqueues the facebookLogin request with the device id.
 * The response callback dismisses the activity's progressDialog. On the success codes it stores
 * the user id and API key in AppController and in Realm, then opens MainActivity as a fresh task.
 * A JSON or null failure shows a toast and sends no request.
 */
package com.syririo.ui.Activities;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class FacebookLoginTask implements Runnable {
    /**
     * The activity supplies the context, the device id and the progressDialog that every outcome
     * of the request dismisses.
     */
    final LoginActivity activity;
    final JSONObject json;

    FacebookLoginTask(LoginActivity activity, JSONObject json) {
        this.activity = activity;
        this.json = json;
    }

    @Override
    public void run() {
        try {

            // The URL is read from picture.data.url; if any of these keys is missing, a
            // JSONException skips the request and goes to the catch below.
            String pictureBase64 = Utils.getBitmapBase64(json.getJSONObject("picture").getJSONObject("data").getString("url"));
            AppController.getInstance().api
                    .facebookLogin(json.getString("email"), json.getString("id"), pictureBase64, Utils.getDeviceId(activity))
                    .enqueue(new Callback<API.LoginResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<API.LoginResponse> call, @NonNull Response<API.LoginResponse> response) {
                            // Dismissed before the body is checked, so the dialog closes on every
                            // response, even one whose body is null.
                            activity.progressDialog.dismiss();
                            final API.LoginResponse loginResponse = response.body();
                            if (loginResponse != null) {
                                // Codes 600 and 602 both count as signed in; any code not listed
                                // leaves the screen as it is.
                                switch (loginResponse.code){
                                    case 600:
                                    case 602:

                                        AppController appController = AppController.getInstance();
                                        Realm realm = Realm.getDefaultInstance();

                                        // The in-memory values are set first so the running
                                        // process uses them at once; the Realm write below keeps
                                        // them for later launches. Only the user id and API key
                                        // are saved here.
                                        appController.userId = loginResponse.userId;

                                        appController.apiKey = loginResponse.apiKey;

                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(@NonNull Realm realm) {
                                                realm.insertOrUpdate(new IntPreference("userId", loginResponse.userId));
                                                realm.insertOrUpdate(new StringPreference("apiKey", loginResponse.apiKey));
                                            }
                                        });

                                        realm.close();

                                        Intent mainActivityIntent = new Intent(activity, MainActivity.class);
                                        // Clearing the task means Back from MainActivity does not
                                        // return to the login screen.
                                        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        activity.startActivity(mainActivityIntent);
                                        break;
                                    case 604:
                                        Toast.makeText(activity, R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                        break;
                                    case 601:
                                        Toast.makeText(activity, loginResponse.message, Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<API.LoginResponse> call, @NonNull Throwable t) {
                            activity.progressDialog.dismiss();
                            Toast.makeText(activity, R.string.app_name, Toast.LENGTH_LONG).show();
                            t.printStackTrace();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.app_name, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            Toast.makeText(activity, R.string.app_name, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
