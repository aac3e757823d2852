/*
 * Runs the account screen, where the user signs in or out. onCreate binds the views and hides rows
 * that do not apply to the current app mode. Each onResume calls update_buttons(), which fills the
 * editors from Preferences and switches between a locked signed-in layout with a sign-out button
 * and an editable signed-out layout with a sign-in button. onResume then picks the status message.
 * The shared action listener either signs out, or checks and stores the credentials and then
 * requests the services list; the user counts as signed in only if the result is licensed. All
 * methods share the Preferences singleton and the view fields that onCreate sets, and listeners
 * are detached while the code itself sets values.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

public class SettingAccountActivity extends CCBWActivity {

    /**
     * Passed to super.TAG in onCreate before super.onCreate runs, so the base class logs under
     * this screen's tag from its onCreate onward.
     */
    String TAG = "ccbw." + SettingAccountActivity.class.getSimpleName() ;

    /**
     * All view fields stay null until onCreate binds them. update_buttons() and the listeners use
     * the editors and buttons without null checks, so they depend on onCreate having run first.
     */
    EditText usernameEditor        = null ;
    EditText passwordEditor        = null ;
    EditText hostnameEditor        = null ;
    Button   account_change_password_button = null ;
    Button   account_forgot_credentials_button = null ;
    Button   account_action_button = null ;
    Button   account_serviceprovider_button = null ;
    /**
     * Bound only in isCCBW() mode and null otherwise, which is why every use checks for null.
     */
    CheckBox accept_insecure_ssl_checkbox = null ;
    TableRow accept_insecure_ssl_row = null ;

    /**
     * Shown only while signed out and only when the isVodafoneOne() check passes; hidden again
     * whenever the user is signed in.
     */
    TableRow account_reset_password_row = null ;
    TextView account_reset_password_button = null ;
    Button account_reset_password_label = null ;


    TextView account_status_textview = null ;
    /**
     * Set to this in onCreate; the listeners use it to build intents and fetch singletons.
     */
    Context mContext = null ;


    /**
     * Returns true only when a ConnectivityManager exists, there is an active network and that
     * network reports connected; every other case returns false.
     */
    boolean isOnline() {
        boolean connected = false ;
        try {
            // getActiveNetworkInfo() is called twice, and the second call can return null if the
            // network drops between the calls. The catch turns the resulting NullPointerException
            // into false.
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (cm.getActiveNetworkInfo() != null) {
                    connected = cm.getActiveNetworkInfo().isConnected();
                }
            }
        }
        catch (NullPointerException npe) {
            Log.e(TAG, "isOnline(), NullPointerException e: " + npe.getMessage()) ;
        }

        return connected ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the base class already has this tag when its own
        // onCreate runs.
        super.TAG = TAG ;
        super.onCreate(savedInstanceState);

        mContext = this ;


        Log.d (TAG, "onCreate()");
        setContentView(R.layout.setting_account) ;
        ActionBar actionBar = getSupportActionBar() ;
        final Preferences prefs = Preferences.getInstance(mContext) ;
        // Up navigation is offered only when already signed in. update_buttons() sets it again on
        // every resume.
        if (prefs.isSignedIn()) {
            actionBar.setDisplayHomeAsUpEnabled(true) ;
        }
        actionBar.setTitle(R.string.account_information_header) ;

        Button serviceprovider_button = (Button) findViewById(R.id.account_serviceprovider_button);
        if (serviceprovider_button != null) {
          serviceprovider_button.setOnClickListener(sp_button_onClickListener);
          // Fills the provider name into the account_serviceprovider format string.
          // update_buttons() repeats this so the label is current after the picker returns.
          serviceprovider_button.setText(String.format(getString(R.string.account_serviceprovider),
                                                       Preferences.getInstance(this).getServiceProvider()));
        }

        // In isCCBW() mode the insecure-SSL row starts hidden and is kept in a field. Outside that
        // mode the field stays null, so update_buttons() never toggles the row.
        if (Preferences.getInstance().isCCBW())
        { // Hidden here; update_buttons() shows it again when no service provider is selected
          accept_insecure_ssl_row = (TableRow) findViewById(R.id.accept_insecure_ssl_row);
          if (accept_insecure_ssl_row != null)
          {
            accept_insecure_ssl_row.setVisibility(View.GONE);
          }
        }

        // Outside isCCBW() mode the user cannot choose a provider or host, so both rows are
        // hidden.
        if (!Preferences.getInstance().isCCBW())
        {
            TableRow row = (TableRow) findViewById(R.id.account_serviceprovider_row);
            if (row != null) row.setVisibility(View.GONE);
            row = (TableRow) findViewById(R.id.account_hostname_row);
            if (row != null) row.setVisibility(View.GONE);
        }


        TextView tv = (TextView) findViewById(R.id.account_copyright_notice) ;
        if (tv != null) {
            tv.setText(Preferences.getInstance().getAppName());
        }


        account_change_password_button  = (Button) findViewById(R.id.account_change_password_button) ;
        account_forgot_credentials_button  = (Button) findViewById(R.id.account_forgot_credentials_button) ;
        account_action_button  = (Button) findViewById(R.id.account_action_button) ;
        account_serviceprovider_button  = (Button) findViewById(R.id.account_serviceprovider_button) ;

        account_reset_password_row  = (TableRow) findViewById(R.id.account_reset_password_row) ;
        account_reset_password_button = (TextView) findViewById(R.id.account_reset_password_button) ;



        // All three buttons share one listener, which branches on the view id. These lookups are
        // used without null checks, so the layout must contain all three.
        account_action_button.setOnClickListener(action_button_onClickListener) ;
        account_change_password_button.setOnClickListener(action_button_onClickListener) ;
        account_forgot_credentials_button.setOnClickListener(action_button_onClickListener) ;



        usernameEditor = (EditText) findViewById (R.id.account_username) ;
        passwordEditor = (EditText) findViewById (R.id.account_password) ;
        hostnameEditor = (EditText) findViewById (R.id.account_hostname) ;

        if (Preferences.getInstance().isCCBW())
        { // Allow to turn on insecure ssl only for ccbw mode
          accept_insecure_ssl_checkbox = (CheckBox) findViewById (R.id.accept_insecure_ssl_checkbox) ;
          if (accept_insecure_ssl_checkbox != null)
          {
            // The checked state is loaded before the listener is attached, so setting it here does
            // not write the value back to Preferences.
            accept_insecure_ssl_checkbox.setChecked(Preferences.getInstance().allowInvalidCertificates());
            accept_insecure_ssl_checkbox.setOnCheckedChangeListener(checkbox_changed);
          }
        }

        account_status_textview = (TextView) findViewById (R.id.account_status_textview) ;

        // The notice is shown at most once, because showUpgradeNotification() clears the flag.
        boolean show_upgrade = Preferences.getInstance(this).shouldShowUpgradeNotice() ;
        if (show_upgrade)  {
            showUpgradeNotification() ;
        }
    }

    /**
     * Builds a two-button dialog. "Later" only logs. "Install" opens the market link and falls
     * back to the web link when no activity can handle the market link.
     */
    private void showUpgradeNotification() {
        Log.d (TAG, "showUpgradeNotification") ;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.upgradenotification_title);

        builder.setMessage(R.string.upgradenotification_message);

        builder.setNegativeButton(R.string.upgradenotification_later_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d (TAG, "showUpgradeNotification(), later selected") ;
            }
        });

        builder.setPositiveButton(R.string.upgradenotification_install_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d (TAG, "showUpgradeNotification(), get app selected - trying " + getString(R.string.upgradenotification_link_market)) ;

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.upgradenotification_link_market))));
                }
                catch (ActivityNotFoundException anfe) {
                    Log.d (TAG, "showUpgradeNotification(), anfe on " + getString(R.string.upgradenotification_link_market) + " trying " + getString(R.string.upgradenotification_link_web)) ;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.upgradenotification_link_web))));
                }
            }
        });


        // The dialog cannot be dismissed with Back or an outside tap, so the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        builder.show() ;


        // The flag is cleared as soon as the dialog is shown, not when a button is pressed. The
        // notice does not come back even if the screen closes before the user chooses.
        Preferences.getInstance().setShouldShowUpgradeNotice(false) ;

    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d (TAG, "onResume()");

        // Runs on every resume, so changes made on the provider picker or the password change
        // screen show up when the user comes back here.
        update_buttons() ;



        // The status text is chosen in priority order: no-internet message first, then the
        // disconnect reason held by the BroadWorks instance, then the one in XSIActionRequest,
        // otherwise empty.
        if (account_status_textview != null) {
            if (!isOnline ()) {
                Log.d (TAG, "onResume(), isOnline() says no") ;
                account_status_textview.setText (R.string.error_no_internet) ;
            }
            else
            {
                if (BroadWorks.getInstance(this).mDisconnectReason != null) {
                    account_status_textview.setText (BroadWorks.getInstance(this).mDisconnectReason) ;
                }
                else if (XSIActionRequest.mDisconnectReason != null)
                {
                    account_status_textview.setText (XSIActionRequest.mDisconnectReason) ;
                        }
                        else
                        account_status_textview.setText ("") ;
            }
        }
        else {
            Log.d (TAG, "onResume(), account_status_textview is null") ;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d (TAG, "onPause: ");
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Clears the menu and returns true, so the screen shows an empty options menu.
        if (menu != null) menu.clear() ;
        return true ;
    }

    /**
     * Syncs the whole form with Preferences: checkbox state, editor text, signed-in or signed-out
     * layout, service provider label, and in isCCBW() mode the hostname and SSL row visibility.
     */
    private void update_buttons() {

        final Preferences prefs = Preferences.getInstance(mContext) ;

        // The watchers are removed first so the setText calls below do not clear the status line.
        // Removing them also stops repeated resumes from stacking duplicate watchers, since they
        // are added back only in the signed-out branch.
        usernameEditor.removeTextChangedListener(editor_textwatcher) ;
        passwordEditor.removeTextChangedListener(editor_textwatcher) ;
        hostnameEditor.removeTextChangedListener(editor_textwatcher) ;

        if (accept_insecure_ssl_checkbox != null) {

           // The listener is detached while the code sets the state, so refreshing from
           // Preferences does not write back. The finally block makes sure it is reattached.
           try {
             accept_insecure_ssl_checkbox.setOnCheckedChangeListener(null);
             accept_insecure_ssl_checkbox.setChecked(Preferences.getInstance().allowInvalidCertificates());
           }
           finally
           {
             accept_insecure_ssl_checkbox.setOnCheckedChangeListener(checkbox_changed);
           }
        }

        // Each editor is filled from Preferences only when it is empty, so text the user typed
        // survives onResume, for example when returning from the service provider picker. The
        // password editor is also refilled while it is still locked from the signed-in state, as
        // after a password change, which stores the new password and signs out.
        if (usernameEditor.getText() == null || usernameEditor.getText().length() == 0) usernameEditor.setText (Preferences.getInstance().getUsername()) ;
        if (passwordEditor.getText() == null || passwordEditor.getText().length() == 0 || !passwordEditor.isEnabled()) passwordEditor.setText (Preferences.getInstance().getPassword()) ;
        if (hostnameEditor.getText() == null || hostnameEditor.getText().length() == 0) hostnameEditor.setText (Preferences.getInstance().getHostname()) ;

        ActionBar actionBar = getSupportActionBar() ;



        // Signed in: the credential fields, provider button and SSL checkbox are locked, and only
        // sign-out and change password are available.
        if (prefs.isSignedIn()) {
            account_action_button.setText(R.string.account_signout) ;
            account_reset_password_row.setVisibility(View.GONE) ;/* hide account reset */
            account_forgot_credentials_button.setVisibility(View.GONE) ;
            account_change_password_button.setVisibility(View.VISIBLE) ;
            account_change_password_button.setEnabled(true) ;
            if (account_serviceprovider_button != null) account_serviceprovider_button.setEnabled(false) ;
            if (accept_insecure_ssl_checkbox != null) accept_insecure_ssl_checkbox.setEnabled (false) ;
            usernameEditor.setEnabled (false) ;
            passwordEditor.setEnabled (false) ;
            hostnameEditor.setEnabled (false) ;
            actionBar.setDisplayHomeAsUpEnabled(true) ;
            actionBar.show() ;
        }
        else
        {
            account_action_button.setText(R.string.account_signin) ;
            // Under isTDCA() the forgot-credentials button replaces change password. For other
            // modes, visibility is left as it was and only the enabled state below changes.
            if (Preferences.getInstance().isTDCA()) {
                account_forgot_credentials_button.setVisibility(View.VISIBLE) ;
                account_change_password_button.setVisibility(View.GONE) ;
            }

            if (Preferences.getInstance().isVodafoneOne()) {
                account_reset_password_row.setVisibility(View.VISIBLE);
                setTextViewHTML(account_reset_password_button, getString(R.string.account_reset_password_url));
            }

            // Change password stays visible here in non-isTDCA() modes but cannot be pressed until
            // the user signs in.
            account_change_password_button.setEnabled(false) ;
            if (account_serviceprovider_button != null) account_serviceprovider_button.setEnabled(true) ;
            if (accept_insecure_ssl_checkbox != null) accept_insecure_ssl_checkbox.setEnabled (true) ;
            usernameEditor.setEnabled (true) ;
            passwordEditor.setEnabled (true) ;
            hostnameEditor.setEnabled (true) ;
            actionBar.setDisplayHomeAsUpEnabled(false) ;
            actionBar.hide() ;

            if ((Preferences.getInstance().isCCBW()) && (Preferences.getInstance(this).getServiceProvider().equals(getString(R.string.serviceprovider_list_other)))) {
                // Not signed in: clear the default domain so that a new one can be tried.
                Preferences.getInstance().setDefaultDomain(null) ;
            }

            // The watchers are attached only while the editors can be edited, so typing clears any
            // stale error shown in the status line.
            usernameEditor.addTextChangedListener(editor_textwatcher) ;
            passwordEditor.addTextChangedListener(editor_textwatcher) ;
            hostnameEditor.addTextChangedListener(editor_textwatcher) ;
        }

        if (account_serviceprovider_button != null)
        {
          String SP = Preferences.getInstance(this).getServiceProvider() ;
          account_serviceprovider_button.setText(String.format(getString(R.string.account_serviceprovider), SP));
        }

        if (Preferences.getInstance().isCCBW())
        { // Only CCBW supports multiple SPs and in-app configuration options
          // With the "other" provider the user must supply a host, so the hostname editor and the
          // insecure-SSL row are shown.
          if (Preferences.getInstance(this).getServiceProvider().equals(getString(R.string.serviceprovider_list_other))) {
             hostnameEditor.setVisibility(View.VISIBLE) ;
             // Show the insecure ssl option only when no known Service Provider is selected
             if (accept_insecure_ssl_row != null) accept_insecure_ssl_row.setVisibility(View.VISIBLE);
          }
          else {
             hostnameEditor.setVisibility(View.GONE) ;
             // With a known provider the hidden editor is reset to the stored hostname. The click
             // handler reads this editor, so it then reads that stored value.
             hostnameEditor.setText(Preferences.getInstance().getHostname()) ;
             if (accept_insecure_ssl_row != null) accept_insecure_ssl_row.setVisibility(View.GONE);
          }
        }
    }

    /**
     * Any edit to username, password or hostname clears the status line, so an old error does not
     * stay next to new input.
     */
    private TextWatcher editor_textwatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            account_status_textview.setText("") ;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };


    /**
     * Opens the provider picker. When it closes, onResume runs update_buttons(), which refreshes
     * the label and the hostname visibility.
     */
    private View.OnClickListener sp_button_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log.e (TAG, "sp_button_onClickListener.onClick(), selected sp was: " + Preferences.getInstance().getServiceProvider()) ;
            Intent intent = new Intent (mContext, SettingAccountSelectServiceProviderActivity.class) ;
            startActivity (intent) ;
        }
    } ;

    /**
     * Writes each toggle straight to Preferences, without waiting for sign-in.
     */
    private CompoundButton.OnCheckedChangeListener checkbox_changed = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Log.d (TAG, "checkbox_changed.onCheckedChanged(), isChecked: " + isChecked) ;

            Preferences.getInstance().setAllowInvalidCertificates(isChecked) ;
        }
    } ;

    /**
     * Handles all three buttons by view id. Change password and forgot credentials only open their
     * screens; the action button signs out or tries to sign in.
     */
    private View.OnClickListener action_button_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The input is trimmed, so a whitespace-only field counts as empty. For example, "  "
            // becomes "" and triggers the matching empty-field message.
            String username  = usernameEditor.getEditableText().toString().trim() ;
            String password  = passwordEditor.getEditableText().toString().trim() ;
            String hostname  = hostnameEditor.getEditableText().toString().trim() ;

            if (account_status_textview != null) account_status_textview.setText("") ;


                if (view.getId() == R.id.account_change_password_button) {
                    Log.d (TAG, "action_button_onClickListener.onClick() - account_change_password_button ") ;

                    startActivity (new Intent (mContext, AccountChangePasswordActivity.class)) ;
                }

                else if (view.getId() == R.id.account_forgot_credentials_button) {
                    Log.d (TAG, "action_button_onClickListener.onClick() - account_forgot_credentials_button ") ;

                    startActivity (new Intent (mContext, AccountRequestCredentialsActivity.class)) ;
                }

                else if (view.getId() == R.id.account_action_button) {

                    Log.d (TAG, "action_button_onClickListener.onClick() - account_action_button - username: " + username + " hostname: " + hostname + " domain: " + Preferences.getInstance().getDefaultDomain()) ;

                    // Signing out clears the flag first, then disconnects the event channel and
                    // unregisters from push.
                    if (Preferences.getInstance(mContext).isSignedIn()) {

                        // They signed out

                        Preferences.getInstance(mContext).setSignedIn(false) ;

                        // Disconnect the XSI connection.
                        XSIEvents.getInstance (mContext).disconnect();

                        // Unregister from push
                        BroadWorks.getInstance(mContext).unregisterForPush (null) ;
                    }
                    else
                    {
                        // Normalize the user's provided username
                        String normalized_username = Preferences.getInstance(mContext).getBroadWorksUserId(username);
                        // The credentials are stored before they are checked. A failed attempt
                        // therefore still keeps what the user typed, and update_buttons() restores
                        // it. The mobile username is cleared at the same time.
                        Log.d (TAG, "action_button_onClickListener.onClick() - username is now: " + normalized_username) ;
                        // Save the credentials in the Preferences so that update_buttons() can restore them
                        Preferences.getInstance().setUsername(normalized_username) ;
                        Preferences.getInstance().setMobileUsername(null) ;
                        Preferences.getInstance().setPassword(password) ;
                        Preferences.getInstance().setHostname(hostname) ;

                        View contentView = findViewById(android.R.id.content) ;

                        // The checks run in order (username, password, hostname, connectivity),
                        // and only the first failure is shown as a snackbar; nothing is sent. For
                        // example, an empty password with no network shows only the password
                        // message.
                        if (normalized_username.length() == 0) {
                            Snackbar snackbar = Snackbar.make(contentView, R.string.account_username_empty, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                        else if (password.length() == 0) {
                            Snackbar snackbar = Snackbar.make(contentView, R.string.account_password_empty, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                        else if (hostname.length() == 0) {
                            Snackbar snackbar = Snackbar.make(contentView, R.string.account_hostname_empty, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                        else if (!isOnline()) {
                            Snackbar snackbar = Snackbar.make(contentView, R.string.error_no_internet, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                        else {
                            // Drops any cached mONEAppConfig before the new request.
                            BroadworksSettings.getInstance().mONEAppConfig = null ;
                            Preferences.getInstance().isOwner();

                            // Shows an indeterminate progress dialog. Both callbacks dismiss it
                            // and set the field to null.
                            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.account_signing_in), true);

                            BroadWorks.getInstance(mContext).getServices(new BroadWorks.Callback() {
                                @Override
                                public void onSuccessResponse(String response) {

                                    Log.d (TAG, "getServices()onSuccessResponse - we have " + BroadWorks.getInstance(mContext).mServices.size() + " services assigned") ;
                                    if (mProgressDialog != null) mProgressDialog.dismiss() ;
                                    mProgressDialog = null ;

                                        // Sign-in succeeds only if the response is licensed: usage
                                        // is reported, the flag is set and the screen closes.
                                        // Otherwise the flag stays false and the not-licensed
                                        // message appears on this screen.
                                        if (BroadworksSettings.getInstance().isLicensed()) {
                                        CCBWRequest.report_usage(mContext);
                                        Preferences.getInstance(mContext).setSignedIn(true);
                                        finish();
                                    } else {
                                        Preferences.getInstance(mContext).setSignedIn(false);
                                        account_status_textview.setText(R.string.error_not_licensed);
                                    }
                                }

                                @Override
                                public void onErrorResponse(String errorResponse) {

                                    Log.d (TAG, "getServices().onErrorResponse: " + errorResponse) ;

                                    // Any error leaves the user signed out and shows the error
                                    // text from the response in the status line.
                                    Preferences.getInstance().setSignedIn(false);
                                    if (mProgressDialog != null) mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                    account_status_textview.setText(errorResponse);
                                }
                            });

                        }
                    }
                    // Runs right after the click, before the asynchronous callbacks. During a
                    // sign-in attempt the form therefore stays in the signed-out layout until
                    // success closes the screen. After sign-out it switches to the editable
                    // layout.
                    update_buttons() ; // update the button label
            }
        }

    } ;



    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags. On click it opens the
     * URL with ACTION_VIEW only when some activity can handle it; otherwise nothing happens.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        // The range and flags are read before the span is removed, because they cannot be looked
        // up once it is gone.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {


            public void onClick(View view) {

                Log.d(TAG, "makeLinkClickable.onClick(), span.getURL(): " + span.getURL()) ;



                String url = span.getURL();
                Uri  uri = Uri.parse(url) ;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (myIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(myIntent);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML and converts each link span through makeLinkClickable().
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }

        if (text != null) {
            text.setText(strBuilder);
            // LinkMovementMethod is needed for taps to reach the ClickableSpans; without it the
            // links show but do nothing.
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            Log.d (TAG, "setTextViewHTML(), text is null") ;
        }

    }

}
