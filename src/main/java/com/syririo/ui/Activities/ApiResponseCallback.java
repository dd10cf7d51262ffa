/*
 * Handles the server's answer to a share credit sent from MainActivity.onShared. A body with code
 * 600 asks AppController for a fresh update, and a network failure shows a long toast and prints
 * the stack trace.
 */
package com.syririo.ui.Activities;

import android.widget.Toast;

import com.syririo.R;
import com.syririo.app.API;
import com.syririo.app.AppController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ApiResponseCallback implements Callback<API.Response> {
    final MainActivity activity;

    ApiResponseCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<API.Response> call, Response<API.Response> response) {
        API.Response result = response.body();

        // A null body, such as an error response, is ignored, as is any other code.
        if (result != null) {
            if (result.code == 600)
                AppController.getInstance().update();

        }
    }

    @Override
    public void onFailure(Call<API.Response> call, Throwable t) {
        Toast.makeText(activity, R.string.app_name, Toast.LENGTH_LONG).show();
        t.printStackTrace();
    }
}
