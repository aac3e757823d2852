package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

/**
 * AccountChangePasswordActivity
 *     -- allows the user to change their CommPortal password
 */
public class AccountChangePasswordActivity extends CCBWActivity {
    String TAG = "ccbw.AccountChangePasswordActivity";
    Context mContext = null;

    EditText mCurrentPasswordEditor = null;
    EditText mNewPasswordEditor = null;
    EditText mConfirmNewPasswordEditor = null;
    Button   mChangePasswordButton = null;

    private View.OnClickListener button_onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.e(TAG,"button_onClickListener.onClick()");
        }
    };

    // the following TextWatcher monitors changes to the new password editor, particularly for showing
    // the green checkmark on the editor when the new password passes checkPassword(), and also whether
    // the current Confirm New Password field matches.  if confirm new password matches, then green
    // checkmark is placed on that editor.
    private TextWatcher newPasswordTextWatcher   = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty string clears the status; updateStatus() ignores only null.
            updateStatus("");
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Editing the new password can create or break a match with the confirm field, so the
            // confirm checkmark is recomputed here too.
            if (checkPassword(s.toString())) {
                // this new password passes checkPassword()
                setCheckmarkVisibility(R.id.account_new_password_checkmark, View.VISIBLE);
                String conPwd = null;
                if ((mConfirmNewPasswordEditor != null) && (mConfirmNewPasswordEditor.getText() != null)){
                    conPwd = mConfirmNewPasswordEditor.getText().toString();
                }
                if ((conPwd != null) && (conPwd.length() > 0)) {
                    if (s.toString().equals(conPwd)) {
                        // new and confirm passwords are non-null, non-empty, and the same
                        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.VISIBLE);
                    } else {
                        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                    }
                } else {
                    setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                }

            } else {
                setCheckmarkVisibility(R.id.account_new_password_checkmark, View.GONE);
                setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
    };

    // the following TextWatcher monitors changes to the confirm password field and compares it
    // to the new password, and when they match and pass checkPassword(), then
    // a green checkmark is shown on the editor.
    private TextWatcher confirmPasswordTextWatcher   = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStatus("");
        }
        @Override
        public void afterTextChanged(Editable s) {
            String newPwd = null;
            if ((mNewPasswordEditor != null) && (mNewPasswordEditor.getText() != null)) {
                newPwd = mNewPasswordEditor.getText().toString();
            }
            // The confirm checkmark needs both a policy-passing confirm value and a non-empty new
            // password that is exactly equal.
            if ((s.toString() != null) && checkPassword(s.toString()) &&
                (newPwd != null) && (newPwd.length() > 0)) {
                if (s.toString().equals(newPwd)) {
                    // this confirm password passes checkPassword()
                    // and is non-null, non-empty and the same as new password.
                    // green checkmark next to it.
                    setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.VISIBLE);
                } else {
                    setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                }
            } else {
                // confirm password fails checkPassword() or new password is empty, so hide the checkmark
                setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
    };

    // the generalTextWatcher is used to detect when the user is changing any of the input fields so that the
    // status text is cleared (since its likely that additional input will be
    // required from the user.)
    private TextWatcher generalTextWatcher   = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStatus("");
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
    };


    /**  === onCreate() ===
     * onCreate() is the Android Activity lifecycle function that is called when the activity is created.
     * @param savedInstanceState -- the Bundle from the last onSaveInstanceState()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate() so the base class already has this activity's tag during its
        // own onCreate().
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // set the layout file
        setContentView(R.layout.account_change_password);
        mContext = this;

        // configure the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.account_change_password__button);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // configure the copyright notice
        TextView copyrightTextView = findViewById(R.id.account_copyright_notice);
        if (copyrightTextView != null) {
            copyrightTextView.setText(Preferences.getInstance().getAppName());
        }

        // configure the change password views
        mCurrentPasswordEditor = findViewById(R.id.account_current_password);
        mNewPasswordEditor = findViewById(R.id.account_new_password);
        mConfirmNewPasswordEditor = findViewById(R.id.account_confirm_password);
        mChangePasswordButton = findViewById(R.id.account_change_password_button);
        if (mChangePasswordButton != null) {
            mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(TAG,"mChangePasswordButton.OnClickListener()");

                    String curPwd = mCurrentPasswordEditor.getText().toString();
                    String newPwd = mNewPasswordEditor.getText().toString();
                    String conPwd = mConfirmNewPasswordEditor.getText().toString();
                    Log.v(TAG,"mChangePasswordButton.OnClickListener(), passwords entered");
                    // The current password editor is filled from the stored password and kept
                    // disabled, so this check normally fails only when the stored password is
                    // empty.
                    if ((curPwd == null) || (curPwd.length() == 0) || (!curPwd.equals(Preferences.getInstance().getPassword()))) {
                        updateStatus(getResources().getString(R.string.change_password_enter_current_password));
                    } else if ((newPwd == null) || (newPwd.length() == 0)) {
                        updateStatus(getResources().getString(R.string.change_password_enter_new_password));
                    } else if ((conPwd == null) || (conPwd.length() == 0) || !newPwd.equals(conPwd)) {
                        updateStatus(getResources().getString(R.string.change_password_confirm_new_password));
                    } else {
                        // By this point conPwd equals newPwd, so checking either one is the same
                        // policy check.
                        if (checkPassword(conPwd)) {
                            // Disabled before the request starts so a second tap cannot send
                            // another change while this one is pending; they are re-enabled only
                            // on the error path.
                            setEditorsEnabled(false);
                            // store the new password for the change request
                            Preferences.getInstance().setNewPassword(conPwd);
                            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.change_password_changing), true);
                            // Both notice flags are cleared before the request is sent, so they
                            // stay cleared even if the change fails.
                            Preferences.getInstance().setIsPasswordOneWeekNoticeShown(false);
                            Preferences.getInstance().setIsPasswordTwoWeekNoticeShown(false);
                            BroadWorks.getInstance(mContext).changePortalPassword(new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String errorMsg) {
                                    // The callback always dismisses the dialog, on both the
                                    // success and the error path.
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                    if (errorMsg != null) {
                                        Log.d(TAG, "error changing password: "+errorMsg);
                                        View rv = findViewById(android.R.id.content);
                                        if (rv != null) {
                                            Snackbar.make(rv, errorMsg, Snackbar.LENGTH_LONG).show();
                                        }
                                        // On failure the stored password is left unchanged and the
                                        // form is unlocked so the user can retry.
                                        setEditorsEnabled(true);
                                    } else {
                                        // force sign-out
                                        Preferences.getInstance(mContext).setSignedIn(false);
                                        // disconnect from the XSI-Events channel
                                        XSIEvents.getInstance(mContext).disconnect();

                                        // set the password
                                        Preferences.getInstance().setPassword(Preferences.getInstance().getNewPassword());
                                        Toast.makeText(getBaseContext(), getString(R.string.change_password_password_changed_successfully), Toast.LENGTH_SHORT).show();
                                        // Only a successful change closes the screen.
                                        finish();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.password_policy), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
        if (mCurrentPasswordEditor != null) {
            // The current password editor is prefilled and marked with a checkmark;
            // setEditorsEnabled() keeps it disabled.
            mCurrentPasswordEditor.setText(Preferences.getInstance().getPassword());
            setCheckmarkVisibility(R.id.account_current_password_checkmark, View.VISIBLE);
            // The current password editor only needs the status cleared, not the checkmark logic.
            mCurrentPasswordEditor.addTextChangedListener(generalTextWatcher);
        }
        setEditorsEnabled(true);
        setCheckmarkVisibility(R.id.account_new_password_checkmark, View.GONE);
        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
        mNewPasswordEditor.addTextChangedListener(newPasswordTextWatcher);
        mConfirmNewPasswordEditor.addTextChangedListener(confirmPasswordTextWatcher);
        // set the softkeyboard policy
        if (mNewPasswordEditor.requestFocus()) {
            // The keyboard is forced visible only when the new password editor actually took
            // focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        updateStatus("");
    }

    /**
     * setEditorsEnabled() enables or disables the new/confirm editors and the button;
     * the current password editor is always disabled.
     */
    private void setEditorsEnabled(boolean editorState){
        // Disabled whatever editorState is, so the current password cannot be edited on this
        // screen.
        if (mCurrentPasswordEditor != null) { mCurrentPasswordEditor.setEnabled(false); }
        if (mNewPasswordEditor != null) {mNewPasswordEditor.setEnabled(editorState); }
        if (mConfirmNewPasswordEditor != null) { mConfirmNewPasswordEditor.setEnabled(editorState); }
        if (mChangePasswordButton != null) { mChangePasswordButton.setEnabled(editorState); }
    }

    /**
     * setCheckmarkVisibility() sets the visibility of the checkmark (green icon) shown to the right of the
     * password editor in the form.
     * @param id -- the ID of the checkmark to be shown or hidden
     * @param visibility -- the visibility to set for the checkmark
     */
    void setCheckmarkVisibility(int id, int visibility) {
        ImageView imv = findViewById(id);
        if (imv != null) {
            imv.setVisibility(visibility);
        }
    }

    /**
     * onOptionsItemSelected(MenuItem) may be used to retrieve the menu item that was clicked in the ActionBar
     * we switch based on this item and only support the home/up button item.  onBackPressed() is called if the
     * home/up button is tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; all other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; return to parent Activity
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * checkPassword(String) returns true if the candidateString is accepted as a password.
     * A password is accepted when it satisfies the password policy regex and does not
     * contain the username.
     * @param candidateString -- String to be checked.
     * @return -- boolean true if the String is an acceptable password, false otherwise.
     */
    boolean checkPassword(String candidateString) {
        boolean isOk = false;
        if ((candidateString != null) && (candidateString.length() > 0)) {

              // a digit, a lower case letter, an upper case letter and a special
              // character must each occur at least once; 6 to 60 characters in total

        String regex = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&*()_+=\\[{\\]};:<>|./?,\\'\"-]).{6,60})";

            // matches() must cover the whole string. For example, "Abc1!x" passes (6 chars with a
            // digit, lower case, upper case and special character), "abc1!x" fails for lack of an
            // upper case letter, and any string over 60 characters fails. "." does not match line
            // terminators, so a password containing a newline fails.
            isOk = candidateString.matches(regex);
        }
        // A null or empty candidate leaves isOk false, so contains() below is never reached with a
        // null candidate.
        String username = Preferences.getInstance().getUsername();
        // The username test is a case-sensitive substring match. With username "user", "Xuser1!a"
        // is rejected but "XUSER1!a" is accepted. An empty or null username skips the test.
        if (isOk && username != null && username.length() > 0 &&
                candidateString.contains(username)) {
            isOk = false;
        }
        return isOk;
    }

    /**
     * updateStatus() displays a string in the status text view
     * @param statusString -- the text to display; ignored if null
     */
    private void updateStatus(String statusString){
        TextView tV = findViewById(R.id.account_status_textview);
        // A null status leaves the current text in place; pass "" to clear it.
        if (tV != null && statusString != null) {
            tV.setText(statusString);
        }

    }

}
