/*
 * Lets the user pay coins to move up some number of places in the ranking. onCreate wires the
 * input and loads the user's rank, the last rank and the coin balance from Realm via initValues.
 * It then asks AppController to refresh and registers itself, so each refresh runs initValues
 * again. Every edit recomputes the cost as places × last rank ÷ current rank using integer
 * division. The proceed button sends the rank request only when the amount is in range and the
 * user can afford it.
 */
package com.syririo.ui.Dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.models.IntPreference;
import com.syririo.models.User;

import io.realm.Realm;
import io.realm.Sort;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveUpDialog extends AlertDialog implements TextWatcher, View.OnClickListener, OnDoneListener {

    /**
     * Stays 0 until the user's row is loaded. onTextChanged does nothing while it is 0, which also
     * avoids dividing by zero.
     */
    private int currentPosition = 0;
    /**
     * The largest rank number in Realm, meaning last place. It stays 0 when no user exists, which
     * makes every cost 0.
     */
    private int lastRank;
    private TextView currentPositionView;
    private EditText positionsType;
    private TextInputLayout textInputLayoutType;
    private int previousRank;
    private TextView costView;
    /**
     * Keeps its previous value if the coins preference is missing.
     */
    private int coins = 0;

    public MoveUpDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_move_up);
        setCancelable(true);

        currentPositionView = findViewById(R.id.currentPositionView);
        textInputLayoutType = findViewById(R.id.positionsTypeInput);
        positionsType = findViewById(R.id.positionsType);
        costView = findViewById(R.id.cost);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Asks for the keyboard as soon as the dialog shows, so the user can type the number of
        // places right away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(positionsType, InputMethodManager.SHOW_IMPLICIT);

        findViewById(R.id.proceedButton).setOnClickListener(this);
        positionsType.addTextChangedListener(this);

        // Fills values at once from cached data. The update below refreshes that data, and onDone
        // then fills the values again.
        initValues();

        AppController.getInstance().update();
        // After this, AppController calls onDone when an update completes.
        AppController.getInstance().registerUpdateGetListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void initValues() {
        try (Realm realm = Realm.getDefaultInstance()) {
            User me = realm.where(User.class).equalTo("id", AppController.getInstance().userId).findFirst();
            // Throwing here sends a missing user down the same toast path as any other null.
            if (me == null)
                throw new NullPointerException("My user not found");
            previousRank = me.getRank() - 1;
            currentPosition = me.getRank();
            // Sorting by rank in descending order makes the first row the last-placed user.
            User lastUser = realm.where(User.class).sort("rank", Sort.DESCENDING).findFirst();
            if (lastUser != null)
                lastRank = lastUser.getRank();

            IntPreference coinPref = realm.where(IntPreference.class).equalTo("name", "coins").findFirst();
            if (coinPref != null) {
                coins = coinPref.getValue();
            }

            currentPositionView.setText(currentPosition + ".");
            // Recomputes the cost for any text already typed, so it reflects the newly loaded rank
            // and balance.
            onTextChanged(positionsType.getText().toString(), 0, 0, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
            try {
                Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
            } catch (Exception e1) {

            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (currentPosition > 0)
            if (s.toString().isEmpty()) {
                costView.setText("0");
                textInputLayoutType.setErrorEnabled(false);
            } else if (Integer.parseInt(s.toString()) > currentPosition - 1) {
                textInputLayoutType.setErrorEnabled(true);
                textInputLayoutType.setError("Max: " + (currentPosition - 1));
                // For example, with lastRank 50 and currentPosition 10, typing 3 gives 3 * 50 / 10
                // = 15 coins.
                costView.setText("" + (Integer.parseInt(s.toString()) * lastRank / currentPosition));
            } else {
                costView.setText("" + (Integer.parseInt(s.toString()) * lastRank / currentPosition));
                textInputLayoutType.setErrorEnabled(false);
            }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.proceedButton) {
            if (!Utils.isOnline(getContext())) {
                Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                return;
            }

            String intText = positionsType.getText().toString();
            if (!intText.isEmpty() ) {
                int amount = Integer.parseInt(intText);
                // Zero or an out-of-range amount is ignored without any message.
                if (amount <= currentPosition - 1 && amount != 0) {
                    // Uses the same formula as the displayed cost, so the number shown is the one
                    // checked against the balance; 15 passes only when coins is at least 15.
                    if (lastRank * amount / currentPosition <= this.coins) {
                        AppController.getInstance().api
                                .rank(AppController.getInstance().apiKey, amount)
                                .enqueue(new Callback<API.Response>() {
                                    @Override
                                    public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                        API.Response body = response.body();
                                        if (body != null) {
                                            switch (body.code) {
                                                case 600:
                                                    AppController.getInstance().update();

                                                break;
                                                case 601: //Insufficient coins
                                                    Toast.makeText(getContext(), R.string.insufficient_coins, Toast.LENGTH_LONG).show();
                                                    AppController.getInstance().update();
                                                break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<API.Response> call, Throwable t) {
                                        try {
                                            Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                        }
                                        t.printStackTrace();
                                    }
                                });
                        // Closes right after sending the request; the callback only refreshes app
                        // data or shows a toast.
                        this.dismiss();
                    } else {
                        Toast.makeText(getContext(), R.string.insufficient_coins, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onDone() {
        initValues();
    }
}
