/*
 * Shows and edits the signed-in user's account screen: profile fields read from Realm, edit
 * dialogs that send changes to the server API, avatar upload from the gallery, copying and
 * entering referral codes, a language picker and a logout/delete menu. onViewCreated binds views
 * and click handlers, registers the fragment with AppController for update notices, and builds
 * both spinners. onDone then calls updateData, which redraws every field from Realm. Each edit
 * goes through createEditAlertDialog, whose OnValueGetListener sends the API call. A response code
 * of 600 triggers AppController.update(), and refreshed data reaches the screen when onDone runs
 * updateData again. The listener is removed in onDestroyView.
 */
package com.syririo.ui.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.syririo.R;
import com.syririo.Utils.Utils;
import com.syririo.app.API;
import com.syririo.app.AppController;
import com.syririo.app.OnDoneListener;
import com.syririo.models.IntPreference;
import com.syririo.models.StringPreference;
import com.syririo.models.User;
import com.syririo.ui.Activities.MainActivity;
import com.syririo.ui.Dialogs.BuyCoinsDialog;

import io.realm.Realm;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A single onClick serves every clickable view and switches on the view id; OnDoneListener is the
 * hook through which AppController asks this fragment to redraw.
 */
public class MyAccountFragment extends Fragment implements View.OnClickListener, OnDoneListener {

    /**
     * Root view saved in onViewCreated. onCreateView returns it instead of inflating again when it
     * is set, and updateData and onClick look up the labels and buttons that are not held in
     * fields through it.
     */
    View view;
    CircularImageView avatarView;
    TextView displayedNameView, emailView, coinsView, passwordView, userNameView, walletView,
            referralCodeView, refereesView, refereeView;
    Spinner menuSpinner;
    View accountView, pleaseReloadView;
    /**
     * The user's own referral code, copied from Realm by updateData only when it is non-empty. It
     * stays null until then, and the referee dialog compares input against it to block
     * self-referral.
     */
    String referralCode = null;
    /**
     * Request code for the image chooser; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int PICK_IMAGE = 546;
    /**
     * Request code passed to requestPermissions when asking for storage read access.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 76;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the tree kept from an earlier onViewCreated if this fragment object still holds
        // one, so its views and listeners come back as they were.
        return view != null ? view : inflater.inflate(R.layout.fragment_myaccount, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored before the lookups so that updateData, which runs later through onDone, can reach
        // views that are not held in fields.
        this.view = view;

        avatarView = view.findViewById(R.id.avatarView);
        userNameView = view.findViewById(R.id.userNameView);
        displayedNameView = view.findViewById(R.id.displayedNameView);
        emailView = view.findViewById(R.id.emailView);
        passwordView = view.findViewById(R.id.passwordView);
        walletView = view.findViewById(R.id.walletView);
        coinsView = view.findViewById(R.id.coinsView);
        menuSpinner = view.findViewById(R.id.menuSpinner);
        accountView = view.findViewById(R.id.accountView);
        pleaseReloadView = view.findViewById(R.id.pleaseReloadView);
        referralCodeView = view.findViewById(R.id.referralCodeView);
        refereesView = view.findViewById(R.id.refereesView);
        refereeView = view.findViewById(R.id.refereeView);

        // The password edit button is not wired here; updateData gives it a click handler only
        // when a username is stored.
        avatarView.setOnClickListener(this);
        refereesView.setOnClickListener(this);
        view.findViewById(R.id.refereesLabel).setOnClickListener(this);
        view.findViewById(R.id.editDisplayedNameButton).setOnClickListener(this);
        view.findViewById(R.id.editEmailButton).setOnClickListener(this);
        view.findViewById(R.id.buyCoinsButton).setOnClickListener(this);
        view.findViewById(R.id.inboxLabel).setOnClickListener(this);
        view.findViewById(R.id.inboxView).setOnClickListener(this);
        view.findViewById(R.id.editRefereeButton).setOnClickListener(this);
        view.findViewById(R.id.copyReferralCodeButton).setOnClickListener(this);

        // Paired with the unregister call in onDestroyView. From here on each update notice
        // reaches onDone and so updateData. No call to updateData is made here, so the fields show
        // the layout defaults until the first notice arrives.
        AppController.getInstance().registerUpdateGetListener(this);

        setupMenu();

        Spinner languageSpinner = view.findViewById(R.id.languageSpinner);
        // Display names and language codes match by index: choosing "Francais" at position 1 sends
        // "fr" to changeLanguage.
        String[] arraySpinner = new String[]{"English", "Francais", "Русский"};
        final List<String> arraySpinnerValues = Arrays.asList("en", "fr", "ru");

        ArrayAdapter<String> languageSpinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, arraySpinner) {

            @Override
            public View getDropDownView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                // Each dropdown row handles the tap itself, so the language switch runs even when
                // the user taps the language already selected. No item-selected listener is set on
                // the spinner.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        AppController.getInstance().changeLanguage(arraySpinnerValues.get(position));
                        // The activity is finished and MainActivity is started again so the whole
                        // UI is rebuilt after changeLanguage.
                        getActivity().finish();
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        startActivity(intent);
                    }

                });

                return view;

            }

            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The closed spinner shows its text in goldText3. The cast relies on the root of
                // android.R.layout.simple_spinner_dropdown_item being a TextView.
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setTextColor(getResources().getColor(R.color.goldText3));
                return view;
            }

        };

        // Open rows use item_menu_spinner, while the closed view keeps the platform layout given
        // to the constructor.
        languageSpinnerAdapter.setDropDownViewResource(R.layout.item_menu_spinner);

        languageSpinner.setAdapter(languageSpinnerAdapter);

        // Preselects the row whose code matches AppController's current language; for example,
        // "ru" gives index 2.
        languageSpinner.setSelection(arraySpinnerValues.indexOf(AppController.getInstance().language));

    }

    /**
     * Reads the user row and preference rows from the default Realm and fills every field; a row
     * that is missing or empty hides its label and value instead of showing a blank. A missing
     * User row throws the NullPointerException that the catch turns into the reload state, which
     * hides the whole account panel. Any other NullPointerException inside the block ends up there
     * too.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public void updateData() {
        // try-with-resources closes the Realm when the block ends, so all values are copied into
        // views inside it while the managed objects are still valid.
        try (Realm realm = Realm.getDefaultInstance()) {
            // Each preference lives in its own row keyed by name. findFirst gives null when the
            // row is absent, and the checks below treat that as not set.
            User user = realm.where(User.class).equalTo("id", AppController.getInstance().userId).findFirst();
            StringPreference username = realm.where(StringPreference.class).equalTo("name", "username").findFirst();
            StringPreference email = realm.where(StringPreference.class).equalTo("name", "email").findFirst();
            IntPreference coins = realm.where(IntPreference.class).equalTo("name", "coins").findFirst();
            StringPreference referralCode = realm.where(StringPreference.class).equalTo("name", "referralCode").findFirst();
            StringPreference referee = realm.where(StringPreference.class).equalTo("name", "referee").findFirst();
            // Only when a username is stored does the password button get its click handler.
            // Otherwise the username and all password views are hidden, so the password dialog
            // cannot be opened.
            if (username != null && username.getValue() != null && !username.getValue().isEmpty()) {
                view.findViewById(R.id.editPasswordButton).setOnClickListener(this);
                userNameView.setText(username.getValue());
            } else {
                userNameView.setVisibility(View.GONE);
                passwordView.setVisibility(View.GONE);
                view.findViewById(R.id.passwordLabel).setVisibility(View.GONE);
                view.findViewById(R.id.editPasswordButton).setVisibility(View.GONE);
            }
            // Thrown on purpose so that the catch below switches to the reload view.
            if (user == null)
                throw new NullPointerException("My user not loaded!");
            else {
                // When getAvatar returns null, the bundled user drawable is shown instead.
                Bitmap myAvatar = user.getAvatar(getContext());
                if (myAvatar == null)
                    avatarView.setImageResource(R.drawable.user);
                else
                    avatarView.setImageBitmap(myAvatar);
                displayedNameView.setText(user.getDisplayedName());
                // Three decimals followed by the euro sign, formatted under the default locale:
                // 2.5 shows as "2.500€", or as "2,500€" where the locale uses a comma.
                walletView.setText(String.format("%.3f€", user.getWallet()));
                // Concatenating with an empty string turns the count into text for setText.
                refereesView.setText(user.getReferredUsers() + "");
            }
            if (email != null && email.getValue() != null && !email.getValue().isEmpty()) {
                emailView.setText(email.getValue());
                emailView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.emailLabel).setVisibility(View.VISIBLE);
            } else {
                emailView.setVisibility(View.GONE);
                view.findViewById(R.id.emailLabel).setVisibility(View.GONE);
            }
            // Coins only need the row to exist, so a stored 0 still shows as "0". The string
            // fields also require non-empty text.
            if (coins != null) {
                coinsView.setText(coins.getValue() + "");
                coinsView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.coinsLabel).setVisibility(View.VISIBLE);
            } else {
                coinsView.setVisibility(View.GONE);
                view.findViewById(R.id.coinsLabel).setVisibility(View.GONE);
            }
            if (referralCode != null && referralCode.getValue() != null && !referralCode.getValue().isEmpty()) {
                // Also kept in the field that onClick uses for the self-referral check.
                this.referralCode = referralCode.getValue();
                referralCodeView.setText(referralCode.getValue());
                referralCodeView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.referralCodeLabel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.copyReferralCodeButton).setVisibility(View.VISIBLE);
            } else {
                referralCodeView.setVisibility(View.GONE);
                view.findViewById(R.id.referralCodeLabel).setVisibility(View.GONE);
                view.findViewById(R.id.copyReferralCodeButton).setVisibility(View.GONE);
            }
            // Once a referee is recorded, the edit button is hidden, so a referee can be set only
            // while none is stored.
            if (referee != null && referee.getValue() != null && !referee.getValue().isEmpty()) {
                refereeView.setText(referee.getValue());
                view.findViewById(R.id.editRefereeButton).setVisibility(View.GONE);
            } else {
                refereeView.setText(R.string.referee_not_set);
                view.findViewById(R.id.editRefereeButton).setVisibility(View.VISIBLE);
            }

            // Reached only when nothing was thrown, so the account panel and the reload notice are
            // always shown one at a time.
            accountView.setVisibility(View.VISIBLE);
            pleaseReloadView.setVisibility(View.GONE);
        } catch (NullPointerException e) {
            // The reload notice replaces the panel. The next onDone call runs updateData again and
            // can bring the panel back.
            accountView.setVisibility(View.GONE);
            pleaseReloadView.setVisibility(View.VISIBLE);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Edits that need the network first check Utils.isOnline; when offline they show
        // no_connection and open no dialog.
        switch (v.getId()) {
            case R.id.editPasswordButton:
                if (!Utils.isOnline(getContext())) {
                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                // The password dialog's old value is the current text of the password label. It
                // becomes the hint of both fields and the value a new password must differ from.
                createEditAlertDialog(R.string.change_password, R.drawable.ic_security_bw, passwordView.getText().toString(), R.string.hint_password, true, new OnValueGetListener() {

                    @Override
                    public void OnValueGet(String value) {
                        // Sent with the stored apiKey. Only a body with code 600 gives the success
                        // toast and a refresh. A null body, which Retrofit gives for a non-2xx
                        // status, ends without feedback.
                        AppController.getInstance().api.changePassword(AppController.getInstance().apiKey, value).enqueue(new Callback<API.Response>() {
                            @Override
                            public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                API.Response resp = response.body();
                                if (resp == null)
                                    return;
                                else if (resp.code == 600) {
                                    // The fragment may be detached by now, as in onFailure.
                                    try {
                                        Toast.makeText(getContext(), R.string.password_changed_successfully, Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                    AppController.getInstance().update();
                                }
                            }

                            @Override
                            public void onFailure(Call<API.Response> call, Throwable t) {
                                try {
                                    Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                } catch (Exception ignored) {}
                                t.printStackTrace();
                            }
                        });
                    }

                });
                break;
            case R.id.editDisplayedNameButton:
                if (!Utils.isOnline(getContext())) {
                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                createEditAlertDialog(R.string.change_display_name, R.drawable.ic_account2_bw, displayedNameView.getText().toString(), R.string.hint_new_displayed_name, new OnValueGetListener() {
                    @Override
                    public void OnValueGet(String value) {
                        // The length is checked after the dialog has handed over the value, so a
                        // name outside 5 to 20 characters shows the toast but the dialog still
                        // closes. "Bob" (3) is rejected; "Robert" (6) is sent.
                        if (value.length() < 5 || value.length() > 20)
                            Toast.makeText(getContext(), R.string.enter_displayed_name_between_5to20, Toast.LENGTH_LONG).show();
                        else {
                            AppController.getInstance().api.changeDisplayedName(AppController.getInstance().apiKey, value).enqueue(new Callback<API.Response>() {
                                @Override
                                public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                    API.Response resp = response.body();
                                    if (resp == null)
                                        return;
                                    else if (resp.code == 600) {
                                        // No toast on success here; the new name appears only when
                                        // the refresh reaches updateData.
                                        AppController.getInstance().update();
                                    }
                                }

                                @Override
                                public void onFailure(Call<API.Response> call, Throwable t) {
                                    try {
                                        Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                    t.printStackTrace();
                                }
                            });
                        }
                    }

                });
                break;
            case R.id.editEmailButton:
                if (!Utils.isOnline(getContext())) {
                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                createEditAlertDialog(R.string.change_mail, R.drawable.ic_email_bw, emailView.getText().toString(), R.string.hint_new_email, new OnValueGetListener() {
                    @Override
                    public void OnValueGet(String value) {
                        // Validation is local through Utils.isValidEmail, so an invalid address
                        // never reaches the API.
                        if (Utils.isValidEmail(value)) {
                            AppController.getInstance().api.changeEmail(AppController.getInstance().apiKey, value).enqueue(new Callback<API.Response>() {

                                @Override
                                public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                    API.Response resp = response.body();
                                    if (resp == null)
                                        return;
                                    else switch (resp.code) {
                                        case 600:
                                            AppController.getInstance().update();
                                            break;
                                        case 601:
                                            try {
                                                Toast.makeText(getContext(), R.string.email_already_taken, Toast.LENGTH_LONG).show();
                                            } catch (Exception ignored) {}
                                            break;
                                    }
                                }

                                @Override
                                public void onFailure(Call<API.Response> call, Throwable t) {
                                    try {
                                        Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                    t.printStackTrace();
                                }

                            });
                        } else
                            Toast.makeText(getContext(), R.string.not_valid_mail, Toast.LENGTH_LONG).show();
                    }

                });
                break;
            case R.id.avatarView:
                // On API 23 and later the storage permission is checked at run time; below that,
                // the install-time grant is enough and the chooser opens at once. When a request
                // is made, this tap does not open the chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // True after an earlier refusal, so the toast explains the need before the
                    // system prompt appears again.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Toast.makeText(getContext(), R.string.ask_for_storage_permission, Toast.LENGTH_LONG).show();
                    }
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
                }
                break;
            case R.id.buyCoinsButton:
                BuyCoinsDialog.initialize(getActivity());
                break;
            case R.id.editRefereeButton:
                if (!Utils.isOnline(getContext())) {
                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                createEditAlertDialog(R.string.enter_referral_code, R.drawable.ic_referral_bw, "", R.string.referral_code_hint, new OnValueGetListener() {
                    @Override
                    public void OnValueGet(String value) {
                        // Self-referral is caught only once the own code has been loaded into the
                        // field; while the field is null the value goes straight to setReferee.
                        // The match is exact, so "ABC" and "abc" count as different.
                        if (referralCode != null && referralCode.equals(value))
                            Toast.makeText(getContext(), R.string.refer_yourself, Toast.LENGTH_LONG).show();
                        else
                            AppController.getInstance().api.setReferee(AppController.getInstance().apiKey, value).enqueue(new Callback<API.Response>() {
                                @Override
                                public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                    API.Response resp = response.body();
                                    if (resp == null)
                                        return;
                                    // Code 601 is shown as referral_code_not_found. Code 600
                                    // refreshes, and the refresh hides the edit button once a
                                    // referee is stored.
                                    switch (resp.code) {
                                        case 600:
                                            AppController.getInstance().update();
                                            break;
                                        case 601:
                                            try {
                                                Toast.makeText(getContext(), R.string.referral_code_not_found, Toast.LENGTH_LONG).show();
                                            } catch (Exception ignored) {}
                                            break;
                                    }
                                }

                                @Override
                                public void onFailure(Call<API.Response> call, Throwable t) {
                                    try {
                                        Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                    } catch (Exception ignored) {}
                                    t.printStackTrace();
                                }
                            });
                    }

                });
                break;
            case R.id.copyReferralCodeButton:
                try {
                    // Read from the view rather than the field, so the copy is what the screen
                    // shows. The same string serves as both the clip label and the clip text.
                    String referralCode = referralCodeView.getText().toString();
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(referralCode, referralCode);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), R.string.ref_code_copied, Toast.LENGTH_LONG).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            // The label and the count both show the same tip.
            case R.id.refereesLabel:
            case R.id.refereesView:
                Toast.makeText(getContext(), R.string.referees_tip, Toast.LENGTH_LONG).show();
                break;
            default:
        }
    }

    /**
     * Callback through which the edit dialog hands accepted text to the caller. It runs inside the
     * Change button's click, before the dialog is dismissed.
     */
    public interface OnValueGetListener {

        void OnValueGet(String value);

    }

    /**
     * Non-password shortcut for the six-argument form.
     */
    public void createEditAlertDialog(int titleId, int iconId, String oldValue, int hintId, OnValueGetListener onValueGetListener) {
        createEditAlertDialog(titleId, iconId, oldValue, hintId, false, onValueGetListener);
    }

    /**
     * Builds the shared single-field or password edit dialog. In password mode both fields are
     * masked and must match; otherwise the second field is hidden and the first holds the old
     * value, fully selected.
     */
    public void createEditAlertDialog(int titleId, int iconId, String oldValue, int hintId, boolean password, OnValueGetListener onValueGetListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_edit_field);
        AlertDialog alertDialog = builder.create();
        // The dialog is shown before the lookups below, because findViewById on an AlertDialog
        // finds views from a setView layout only once show() has installed the content.
        alertDialog.show();
        ((TextView) alertDialog.findViewById(R.id.titleView)).setText(titleId);
        ((ImageView) alertDialog.findViewById(R.id.iconView)).setImageResource(iconId);
        final EditText editText = alertDialog.findViewById(R.id.inputFirst);
        final EditText confirmPasswordView = alertDialog.findViewById(R.id.inputSecond);
        alertDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.findViewById(R.id.changeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value is passed on only when it is not empty and differs from oldValue; for
                // passwords the confirm field must also match. Empty or unchanged input leaves the
                // dialog open with no message.
                String value = editText.getText().toString();
                if (password && !confirmPasswordView.getText().toString().equals(value))
                    Toast.makeText(getContext(), R.string.passwords_not_same, Toast.LENGTH_LONG).show();
                else if (!oldValue.equals(value) && !value.isEmpty()) {
                    onValueGetListener.OnValueGet(value);
                    alertDialog.dismiss();
                }
                // Runs after every press of Change, whether the value was accepted, rejected or
                // unchanged.
                AppController.getInstance().update();
            }

        });
        editText.setHint(hintId);
        if(password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // In password mode the hint set just above is replaced by oldValue, so both masked
            // fields start empty with the old value as grey hint text.
            editText.setHint(oldValue);
            confirmPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPasswordView.setHint(oldValue);
        } else {
            confirmPasswordView.setVisibility(View.GONE);
            editText.setText(oldValue);
            // Selecting the whole old text lets typing replace it at once; for "Alice" the
            // selection runs from 0 to 5.
            editText.setSelection(0, oldValue.length());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on chooser results that carry data; a result without data leaves the avatar as
        // it is.
        if (requestCode == PICK_IMAGE && data != null) {
            // Connectivity is checked before decoding, so no bitmap is loaded when the upload
            // could not be sent.
            if (!Utils.isOnline(getContext())) {
                Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = data.getData();

            try {
                // Decodes the picked image through the content resolver, then
                // Utils.getBitmapBase64 turns it into the text sent as the upload body. A read
                // failure lands in the IOException catch below.
                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                final String bitmapBase64 = Utils.getBitmapBase64(bitmap);
                AppController.getInstance().api.uploadAvatar(AppController.getInstance().apiKey, bitmapBase64).enqueue(new Callback<API.UploadAvatarResponse>() {
                    @Override
                    public void onResponse(Call<API.UploadAvatarResponse> call, Response<API.UploadAvatarResponse> response) {
                        final API.UploadAvatarResponse resp = response.body();
                        // On code 600 the avatar view shows the local bitmap at once, and the User
                        // row stores the avatarId the server returned. The write runs inside a
                        // transaction, as Realm requires.
                        if (resp != null && resp.code == 600) {
                            avatarView.setImageBitmap(bitmap);
                            Realm realm = Realm.getDefaultInstance();
                            final User user = realm.where(User.class).equalTo("id", AppController.getInstance().userId).findFirst();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    user.setAvatarId(resp.avatarId);
                                }
                            });
                            // This Realm is opened just for the write and closed right after it.
                            realm.close();
                        }
                    }

                    @Override
                    public void onFailure(Call<API.UploadAvatarResponse> call, Throwable t) {
                        try {
                            Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) {}
                        t.printStackTrace();
                    }
                });
            } catch (IOException e) {
                try {
                    Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {}
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the overflow menu from a spinner. The closed view uses an invisible item layout over
     * the ic_menu background, so only the icon shows, and the dropdown rows act as menu entries.
     * Row 0 logs out and row 1 deletes the account; each asks for confirmation first.
     */
    public void setupMenu() {

        String[] menuItems = new String[]{
                getString(R.string.logout),
                getString(R.string.delete_account)
        };

        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_menu_spinner_invisible, menuItems) {

            @Override
            public View getDropDownView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                View view = super.getDropDownView(position, convertView, parent);

                // As with the language spinner, each row handles its own tap, so an entry works
                // even when it is the spinner's current selection.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        switch (position) {
                            case 0:
                                // logout
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.logging_out);
                                builder.setMessage(R.string.confirm_logout);
                                builder.setPositiveButton(R.string.yes_logout, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppController.getInstance().logOut(getActivity());
                                    }
                                });
                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.show();
                                // getButton returns the buttons only after the dialog has been
                                // shown, which is why the colours are set after builder.show().
                                // Both buttons are forced to black.
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                break;
                            case 1:
                                // Only the delete entry checks connectivity before opening its
                                // dialog.
                                if (!Utils.isOnline(getContext())) {
                                    Toast.makeText(getContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
                                    break;
                                }
                                // delete account
                                builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.deleting_account);
                                builder.setMessage(R.string.confirm_delete_account);
                                builder.setPositiveButton(R.string.yes_delete_it, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppController.getInstance().api.deleteAccount(AppController.getInstance().apiKey).enqueue(new Callback<API.Response>() {
                                            @Override
                                            public void onResponse(Call<API.Response> call, Response<API.Response> response) {
                                                // Logout follows any HTTP response, whatever its
                                                // status or body. Only a transport failure keeps the
                                                // session and shows an error.
                                                AppController.getInstance().logOut(getActivity());
                                            }

                                            @Override
                                            public void onFailure(Call<API.Response> call, Throwable t) {
                                                try {
                                                    Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_LONG).show();
                                                } catch (Exception ignored) {}
                                                t.printStackTrace();
                                            }

                                        });
                                    }

                                });
                                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                });
                                dialog = builder.show();
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                break;
                        }
                    }

                });
                return view;
            }

        };

        // Open rows use item_menu_spinner while the closed view stays invisible.
        menuAdapter.setDropDownViewResource(R.layout.item_menu_spinner);

        menuSpinner.setAdapter(menuAdapter);

        // The menu icon as background is what the user actually sees and taps to open the rows.
        menuSpinner.setBackgroundResource(R.drawable.ic_menu);

    }

    @Override
    public void onDone() {
        // Runs for each update notice while the fragment is registered and redraws everything from
        // Realm.
        updateData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onViewCreated, so updateData is no longer triggered once the
        // view is torn down.
        AppController.getInstance().unregisterUpdateGetListener(this);
    }

}
