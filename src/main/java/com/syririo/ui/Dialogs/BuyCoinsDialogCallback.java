/*
 * A Retrofit callback tied to a BuyCoinsDialog. A 600 reply refreshes app data through
 * AppController, while other codes and empty bodies are ignored. A failure shows a toast in the
 * dialog's context and logs the error.
 */
package com.syririo.ui.Dialogs;

import android.widget.Toast;

import com.syririo.R;
import com.syririo.app.API;
import com.syririo.app.AppController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class BuyCoinsDialogCallback implements Callback<API.Response> {
    /**
     * Only the dialog's context is used, for the failure toast.
     */
    final BuyCoinsDialog dialog;

    BuyCoinsDialogCallback(BuyCoinsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call<API.Response> call, Response<API.Response> response) {
        API.Response body = response.body();
        if (body != null) {
            switch (body.code) {
                case 600:
                    AppController.getInstance().update();
            }
        }
    }

    @Override
    public void onFailure(Call<API.Response> call, Throwable t) {
        Toast.makeText(this.dialog.getContext(), R.string.app_name, Toast.LENGTH_LONG).show();
        t.printStackTrace();
    }
}
