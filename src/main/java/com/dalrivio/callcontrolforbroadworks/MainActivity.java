/*
 * Hosts the app's main screen: a ViewPager of up to five pages (contacts, me, call log, settings,
 * voicemail) kept in step with a navigation drawer, plus a floating keypad button and an in-call
 * status sheet. onCreate works out which pager position and drawer index each page uses from
 * preference flags, and the page listener and drawer handler write the chosen indexes back into
 * shared static fields. onResume registers updateReceiver for the app's internal broadcasts, then
 * either starts login() or sends a signed-out user to SettingAccountActivity. login() chains
 * service, profile, event-channel and directory requests, and the receiver reacts to their
 * results, to disconnects and to call updates. While Calls reports any call, the status button is
 * shown and a one-second Timer refreshes it until no active call remains.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ContactsFragment.OnListFragmentInteractionListener {
    /**
     * Public and static so other classes can build log tags with the same prefix; TAG below is
     * this prefix plus the class name.
     */
    public static String TAG_PREFIX = "ccbw.";
    String TAG = MainActivity.TAG_PREFIX + "MainActivity";
    /**
     * Set to this activity in onCreate and returned by getAppContext(), so it holds the most
     * recently created activity and not the application context; it is null until the first
     * onCreate and nothing in this class clears it.
     */
    private static Context mContext;

    /**
     * One shared instance is registered with the Application in onCreate and unregistered in
     * onDestroy, so each recreation adds and removes the same object.
     */
    public static CCBWActivityCallbacks mCCBWActivityCallbacks = new CCBWActivityCallbacks();

    /**
     * Pager positions of each page. These initial values are reset and remapped in onCreate from
     * preference flags, so read them only after onCreate has run. When the Me tab is hidden,
     * Calllog, Settings and Voicemail drop to 1, 2 and 3 while Me keeps 1. That shares Calllog's
     * value, so every branch that tests positions checks Calllog before Me and guards Me with
     * shouldShowMeTab().
     */
    private static int kSelectedItem_Contacts = 0;
    private static int kSelectedItem_Me = 1;
    private static int kSelectedItem_Calllog = 2;
    private static int kSelectedItem_Settings = 3;
    private static int kSelectedItem_Voicemail = 4;
    /**
     * Indexes into the drawer menu as read with getMenu().getItem(int). They are kept apart from
     * the pager positions because hidden drawer items are only made invisible and keep their
     * index, while hidden pages are removed from the pager count.
     */
    private static int kDrawerMenuItem_Contacts = 0;
    private static int kDrawerMenuItem_Me = 1;
    private static int kDrawerMenuItem_Calllog = 2;
    private static int kDrawerMenuItem_Settings = 3;
    private static int kDrawerMenuItem_Voicemail = 4;
    private static int kSelectedTab_Favorites = 0;
    private static int kSelectedTab_Enterprise = 0;
    private static int kSelectedTab_Personal = 1;
    private static int kSelectedTab_Phone = 1;

    /**
     * Static, so the selected page outlives an activity recreation; onResume restores it with
     * setCurrentItem, and onNewIntent, the drawer handler and the page listener all write it.
     */
    private static int mSelectedPagerPosition = 0;
    /**
     * Drawer index that is marked checked; it always comes from the kDrawerMenuItem_* values,
     * never from a pager position.
     */
    private static int mSelectedMenuItem = 0;
    private static int mSelectedTab = 0;
    /**
     * Assigned in onCreate and given the keypad click listener; showFab() and hideFab() look the
     * view up again by id instead of reading this field.
     */
    private static FloatingActionButton fab = null;
    /**
     * Stays null if the layout has no active_call_bottom_sheet, so every use checks it first.
     */
    private BottomSheetBehavior mActiveCallBottomSheetBehavior = null;
    private static ActionBarDrawerToggle drawerToggle = null;
    NavigationView mNavigationView = null;
    /**
     * Wrapper around the private preferences file named after the package; onCreate stores the
     * composed app name in it under kAppName.
     */
    private static SharedPreferences sp = null;
    Account mAccount;
    private SearchView mSearchView;
    /**
     * Set once the transfer prompt has been shown, and cleared by login() and when the call count
     * drops to zero. This stops updateReceiver from asking again on every call update while the
     * same two calls exist.
     */
    public static boolean mHaveShownTransferDialog = false;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private SettingsFragment mSettingsFragment = null;
    private CalllogFragment mCalllogFragment = null;
    private ContactDetailFragment mMeFragment = null;
    private VoicemailFragment mVoicemailFragment = null;
    private ContactsFragment mContactsFragment = null;
    private static ViewPager mViewPager;
    /**
     * Non-null only while the one-second status refresh is scheduled. showInCallStatusButton()
     * creates one only when this is null, and the hide path, onStop, updateCallStatusSheet() and
     * the midcall launch cancel it and null it so it can be recreated.
     */
    Timer mUpdateCallStatusSheetTimer = null;
    AlertDialog mTransferDialog = null;
    /**
     * True from the start of login() until either of its service callbacks runs. The network
     * callback, the RECONNECT and disconnect broadcasts and onResume check it so that a second
     * login is not started while one is running.
     */
    boolean mSigninInProgress = false;
    private CallStateListener mCallStateListener = null;
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    public static Context getAppContext() {
        return MainActivity.mContext;
    }
    /**
     * Non-null while login's progress dialog is up. Snackbars throughout the class are suppressed
     * while it is set, and dismissProgressDialog() nulls it.
     */
    ProgressDialog mProgressDialog = null;
    boolean mBound = false;
    /**
     * Decides whether getCount() includes the voicemail page (5 pages instead of 4 before the Me
     * adjustment) and whether the drawer's voicemail item is visible. onCreate, login() and the
     * Services broadcast recompute it.
     */
    boolean mShowVisualVoicemail = true;
    /**
     * Ensures ActiveCallNewActivity is opened automatically only once per stretch of calls; it is
     * reset when the call count reaches zero.
     */
    boolean mHaveShownMidcallDialog = false;
    /**
     * Limits the password expiry dialog to one per login; login() resets it.
     */
    boolean mHaveShownPasswordExpireDialog = false;
    public ConnectivityManager mConnectivityManager = null;
    /**
     * Fetches the ConnectivityManager again on each call and also stores it in the public field.
     * It returns true only when an active network exists and reports itself connected; no active
     * network, or a NullPointerException (logged), gives false.
     */
    boolean isOnline() {
        boolean isOnline = false;
        try {
            mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null && mConnectivityManager.getActiveNetworkInfo() != null)
                isOnline = mConnectivityManager.getActiveNetworkInfo().isConnected();
        } catch (NullPointerException e) {
            Log.e(MainActivity.TAG_PREFIX + "MainActivity",
                    "isOnline(), NullPointerException e: " + e.getMessage());
        }

        return isOnline;
    }

    /**
     * Registers a callback for every network matching a default NetworkRequest. It reconnects when
     * a network appears and warns when the last one goes. The callback is kept in mNetworkCallback
     * so that onDestroy can unregister it; below Lollipop nothing is registered.
     */
    private void registerConnectivityActionForLollipopAndNewer() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "registerConnectivityActionLollipop(), Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP - aborting...");
            return;
        }
        Log.d(TAG, "registerConnectivityActionLollipop()");
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // ConnectivityManager invokes these methods on its own thread and not on the UI thread, so
        // anything that touches views or dialogs is posted with runOnUiThread.
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        Log.d(TAG, "onUnavailable()");
                    }
                    @Override
                    public void onAvailable(Network network) {
                        if (network != null) {
                            Log.d(TAG, "onAvailable(), network: "+ network.toString());
                        } else {
                            Log.d(TAG, "onAvailable(), no network");
                        }
                        // login() creates a ProgressDialog, which has to be built on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onAvailable fires for each network that comes up, for example
                                // both Wi-Fi and mobile data. The isOnline() and mSigninInProgress
                                // checks keep a second login from starting when one is already
                                // running or nothing is actually connected, and only a signed-in
                                // user is reconnected.
                                if (isOnline() && !mSigninInProgress) {
                                    if ((mContext != null) && Preferences.getInstance(mContext).isSignedIn()) {
                                        login(MainActivity.this.getString(R.string.reconnecting));
                                    }
                                }
                            }
                        });
                    }
                    @Override
                    public void onLost(Network network) {
                        if (network != null) {
                            Log.d(TAG, "onLost(), network: "+ network.toString());
                        } else {
                            Log.d(TAG, "onLost(), no network");
                        }
                        Intent intent = new Intent("com.dalrivio.callcontrolforbroadworks.CONNECTIVITY_CHANGE_LOLLIPOP");
                        intent.putExtra("noConnectivity", true);

                        // onLost reports one network; the warning is shown only if isOnline()
                        // finds no other connected network.
                        if (!isOnline()) {
                            if ((mContext != null) && Preferences.getInstance(mContext).isSignedIn()) {
                                final View coordinatorLayoutView = MainActivity.this.findViewById(android.R.id.content);

                                // The snackbar is skipped while the login progress dialog is on
                                // screen.
                                if (coordinatorLayoutView != null && mProgressDialog == null) {
                                    Snackbar.make(coordinatorLayoutView, R.string.error_no_internet, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                };
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), mNetworkCallback);
    }
    /**
     * Builds a non-cancelable dialog from BroadWorks.mProfile.passwordExpiresDays and records
     * which advance notices have been shown, so the Profile check in updateReceiver stops
     * triggering for that window on later logins. "Now" opens AccountChangePasswordActivity and
     * "Later" only logs. The caller must make sure mProfile is set.
     */
    public void showPasswordExpirationDialog() {
        Log.d(TAG, "showPasswordExpirationDialog");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
        int passwordExpiresDays = BroadWorks.mProfile.passwordExpiresDays;
        Log.d(TAG, "showPasswordExpirationDialog, passwordExpiresDays: "+passwordExpiresDays);

        builder.setTitle(R.string.password_expiration_message_header);

        // Anything under 8 days counts as both notices shown, and 8 to 14 days only as the
        // two-week notice. For example, at 10 days only the two-week flag is set, so at 6 days the
        // one-week condition in updateReceiver fires again.
        if (passwordExpiresDays < 8) {
            Preferences.getInstance().setIsPasswordOneWeekNoticeShown(true);
            Preferences.getInstance().setIsPasswordTwoWeekNoticeShown(true);
        } else if (passwordExpiresDays < 15) {
            Preferences.getInstance().setIsPasswordTwoWeekNoticeShown(true);
        }

        // A negative count selects the expired text and zero the expires-today text; any positive
        // count is formatted into the days text, so 5 gives that message with 5 filled in.
        String message = (passwordExpiresDays < 0) ? getString(R.string.password_expiration_message_expired) :
                ((passwordExpiresDays == 0) ? getString(R.string.password_expiration_message_expires_today) :
                        String.format(getString(R.string.password_expiration_message_expire_in_days), passwordExpiresDays));
        builder.setMessage(message);

        builder.setNegativeButton(R.string.password_expiration_alertview_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "password expire warning, later selected");
            }
        });
        builder.setPositiveButton(R.string.password_expiration_alertview_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "password expire warning, change_now selected");
                startActivity(new Intent(MainActivity.this, AccountChangePasswordActivity.class));
            }
        });
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must press one of
        // the two buttons.
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Clears the midcall flag right away on the calling thread. Then, on the UI thread, it
     * collapses the sheet, stops the refresh timer, hides the status button and hides the keypad
     * button unless the contacts page is showing.
     */
    private void hideInCallStatusButton() {
        mHaveShownMidcallDialog = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "hideInCallStatusButton().runOnUiThread()");

                if (mActiveCallBottomSheetBehavior != null)
                    mActiveCallBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                if (mUpdateCallStatusSheetTimer != null)
                    mUpdateCallStatusSheetTimer.cancel();
                mUpdateCallStatusSheetTimer = null;

                View view = findViewById(R.id.active_call_status_button);
                if (view != null) {
                    view.setVisibility(View.GONE);
                    Log.d(TAG, "hideInCallStatusButton().runOnUiThread() - active_call_status_button.isShown(): " + view.isShown());
                } else
                    Log.d(TAG, "hideInCallStatusButton() could not find active_call_status_button");
                // The keypad button stays on the contacts page at all times; on other pages it
                // appears only while a call exists.
                if (mSelectedPagerPosition != kSelectedItem_Contacts) hideFab();
            }
        });
    }
    /**
     * Shows the status button, wires its touch handling and the recording control, shows the
     * keypad button and, once per stretch of calls, opens ActiveCallNewActivity. runOnUiThread
     * runs the posted block at once when called on the UI thread, so in that case the block
     * finishes before the timer check at the end.
     */
    private void showInCallStatusButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showInCallStatusButton().runOnUiThread()");
                View view = findViewById(R.id.active_call_status_button);
                if (view != null) {
                    // The touch listener is attached only when the button goes from hidden to
                    // shown, so repeated calls during a call don't replace it.
                    if (!view.isShown()) {
                        view.setVisibility(View.VISIBLE);
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                // Reacts on ACTION_DOWN instead of a click, so the press itself
                                // opens the call screen; which screen depends on the midcall
                                // preference.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Log.d(TAG, "active_call_status_button.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");
                                    if (Preferences.getInstance().shouldShowNewMidcallControl()) {
                                        startActivity(new Intent(MainActivity.this, ActiveCallNewActivity.class));
                                    } else {
                                        startActivity(new Intent(MainActivity.this, ActiveCallActivity.class));
                                    }
                                    return true;
                                }
                                Log.e(TAG, "active_call_status_button.onTouch, event.getAction():" + event.getAction());
                                return false;
                            }
                        });
                    } else {
                        Log.d(TAG, "showInCallStatusButton().runOnUiThread() - active_call_status_button already visible");
                    }

                    ImageButton callRecordingButton = findViewById(R.id.activecall_callrecording);
                    if (callRecordingButton != null) {
                        callRecordingButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    Log.d(TAG, "activecall_callrecording.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");
                                    // The call's allowedRecordingControls string chooses the
                                    // action: "pause", "resume" or "record" call the matching
                                    // Calls method. Only one comparison can match, and null or any
                                    // other value does nothing. With no active call the touch is
                                    // still consumed.
                                    Call activeCall = Calls.getInstance().getActiveCall();

                                    if (activeCall != null) {
                                        if ("pause".equals(activeCall.allowedRecordingControls))
                                            Calls.getInstance().PauseRecording(activeCall.callId);

                                        if ("resume".equals(activeCall.allowedRecordingControls))
                                            Calls.getInstance().ResumeRecording(activeCall.callId);

                                        if ("record".equals(activeCall.allowedRecordingControls))
                                            Calls.getInstance().Record(activeCall.callId);

                                    }
                                    return true;
                                }
                                Log.e(TAG, "activecall_callrecording.onTouch, event.getAction():" + event.getAction());
                                return false;
                            }
                        });
                    } else {
                        Log.e(TAG, "showInCallStatusButton() could not find activecall_callrecording");
                    }
                } else {
                    Log.e(TAG, "showInCallStatusButton() could not find active_call_status_button");
                }

                showFab();
                // The timer is stopped before launching ActiveCallNewActivity. When this block ran
                // synchronously on the UI thread, the check after it starts a fresh timer straight
                // away.
                if (Preferences.getInstance().shouldShowNewMidcallControl() && !mHaveShownMidcallDialog) {
                    mHaveShownMidcallDialog = true;

                    if (mUpdateCallStatusSheetTimer != null) {
                        mUpdateCallStatusSheetTimer.cancel();
                        mUpdateCallStatusSheetTimer = null;
                    }
                    startActivity(new Intent(MainActivity.this, ActiveCallNewActivity.class));
                }
            }
        });

        // java.util.Timer runs on its own background thread, so each tick posts
        // updateCallStatusSheet() to the UI thread. The period is 1000 ms with no initial delay,
        // so the sheet is filled at once and then every second until updateCallStatusSheet() finds
        // no active call and cancels it.
        if (mUpdateCallStatusSheetTimer == null) {
            mUpdateCallStatusSheetTimer = new Timer();
            mUpdateCallStatusSheetTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCallStatusSheet();
                        }
                    });
                }
            }, 0, 1000);
        }
    }
    /**
     * Runs once from onCreate before the pager is built. A tap released on the bottom sheet opens
     * ActiveCallActivity. The behaviour is not hideable and has a peek height of 0, so collapsed
     * means fully off screen, and the state callback pushes it back to expanded whenever it
     * collapses while any call exists.
     */
    private void configureInCallStatusButton() {
        Log.d(TAG, "configureInCallStatusButton()");
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        View bottomSheet = coordinatorLayout.findViewById(R.id.active_call_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Log.e(TAG, "bottomSheet.onTouch, event.getAction(): MotionEvent.ACTION_UP");
                        startActivity(new Intent(MainActivity.this, ActiveCallActivity.class));
                        return true;
                    }
                    Log.e(TAG, "bottomSheet.onTouch, event.getAction():" + event.getAction());
                    return false;
                }
            });
            mActiveCallBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            mActiveCallBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Maps BottomSheetBehavior state constants 1 to 5 to names for the log; index
                    // 0 only pads the array.
                    String states[] = {"undefined", "STATE_DRAGGING", "STATE_SETTLING", "STATE_EXPANDED", "STATE_COLLAPSED", "STATE_HIDDEN"};
                    Log.e(TAG, "onStateChanged:" + states[newState]);
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED && Calls.getInstance().getCallCount() > 0) {
                        // setState is posted instead of called directly so the change happens
                        // after the current state transition has been delivered, rather than
                        // inside the callback.
                        bottomSheet.post(new Runnable() {
                            public void run() {
                                mActiveCallBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        });
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    Log.e(TAG, "onSlide: " + slideOffset);
                }
            });

            mActiveCallBottomSheetBehavior.setHideable(false);
            mActiveCallBottomSheetBehavior.setPeekHeight(0);
        }
    }
    /**
     * Asks whether to join the current calls by transfer. On confirmation it needs at least two
     * calls in Calls and sends ConsultTransfer using the first call's userId and the callIds of
     * the first and second calls. The request and both snackbars sit inside the check that the
     * progress dialog is absent, so nothing is sent while login is showing it.
     */
    void showTransferNowDialog() {
        Log.d(TAG, "showTransferNowDialog()");
        mHaveShownTransferDialog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.active_call_transfer_now_title);
        builder.setMessage(R.string.active_call_transfer_now_question);
        builder.setPositiveButton(R.string.active_call_transfer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "showTransferNowDialog(), transfer selected ");
                // The dialog is dismissed explicitly and the field cleared, so updateReceiver's
                // mTransferDialog == null check passes again later. The prompt still won't return
                // until mHaveShownTransferDialog is reset.
                if (mTransferDialog.isShowing()) mTransferDialog.dismiss();
                mTransferDialog = null;
                List<Call> calls = Calls.getInstance().getCalls();
                final View coordinatorLayoutView = MainActivity.this.findViewById(android.R.id.content);
                if (coordinatorLayoutView != null && mProgressDialog == null) {
                    if (calls != null && calls.size() > 1) {
                        Snackbar.make(coordinatorLayoutView, R.string.active_call_transfer_requested, Snackbar.LENGTH_LONG).show();
                        BroadWorks.getInstance().CallCommand("ConsultTransfer", calls.get(0).userId, calls.get(0).callId, calls.get(1).callId, new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                Log.d(TAG, "showTransferNowDialog(), active_call_transfer, result: " + result);
                            }
                        });
                    } else {
                        Snackbar.make(coordinatorLayoutView, R.string.active_call_two_call_needed_for_transfer, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (mTransferDialog.isShowing()) mTransferDialog.dismiss();
                mTransferDialog = null;
                Log.d(TAG, "showTransferNowDialog(), cancel selected ");
            }
        });
        mTransferDialog = builder.create();
        mTransferDialog.show();
    }

    /**
     * Fills the status sheet from Calls' active call and runs once a second from the timer. If no
     * call is active it cancels the timer itself, which is the normal way the refresh stops.
     */
    void updateCallStatusSheet() {
        Call activeCall = Calls.getInstance().getActiveCall();
        if (activeCall != null) {
            ImageView activeCallIcon = (ImageView) findViewById(R.id.activecall_icon);
            if (activeCallIcon != null) {
                // A call whose userId matches the stored mobile username gets the mobile icon;
                // every other call gets the generic call icon.
                if (activeCall.userId.equals(Preferences.getInstance().getMobileUsername())) {
                    activeCallIcon.setImageDrawable(ContextCompat.getDrawable(getAppContext(), R.drawable.ic_mobile));
                } else {
                    activeCallIcon.setImageDrawable(ContextCompat.getDrawable(getAppContext(), R.drawable.ic_call_white_24dp));
                }
            }

            ImageButton activeCallRecording = findViewById(R.id.activecall_callrecording);

            if (activeCallRecording != null) {
                // The recording button is shown only when the recording preference is on and the
                // call has some recording data (recorded, allowed controls or a state). It shows
                // the "on" image only when recorded and the state is "Started". It is enabled at
                // full alpha 255 when controls exist and are not "none", and otherwise disabled
                // and dimmed to 95.
                if (Preferences.getInstance(this).shouldShowCallRecordingControls() &&
                        (activeCall.recorded || (activeCall.allowedRecordingControls != null || activeCall.recordingState != null))) {
                    activeCallRecording.setVisibility(View.VISIBLE);
                    if (activeCall.recorded && "Started".equals(activeCall.recordingState)) {
                        activeCallRecording.setImageDrawable(ContextCompat.getDrawable(getAppContext(), R.drawable.ic_callrecording_on));
                    } else {
                        activeCallRecording.setImageDrawable(ContextCompat.getDrawable(getAppContext(), R.drawable.ic_callrecording_off));
                    }
                    if (activeCall.allowedRecordingControls != null &&
                            !"none".equals(activeCall.allowedRecordingControls)) {
                        activeCallRecording.setEnabled(true);
                        activeCallRecording.setImageAlpha(255);
                    } else {
                        activeCallRecording.setEnabled(false);
                        activeCallRecording.setImageAlpha(95);
                    }
                } else {
                    activeCallRecording.setVisibility(View.GONE);
                }
            } else {
                Log.e(TAG, "updateCallStatusSheet(), cannot find activecall_callrecording ");
            }

            TextView nameView = (TextView) findViewById(R.id.activecall_name);
            if (nameView != null) {
                // Falls back to the remote address when the name is null or empty. The later lines
                // override it: the Click-to-Dial personality replaces the text, and an ACD name
                // replaces it again. For example, an empty name, address "1234" and ACD name
                // "Sales" display "1234\nvia Sales".
                String remoteParty_name = activeCall.remoteParty_name;
                if (remoteParty_name == null || remoteParty_name.length() == 0)
                    remoteParty_name = activeCall.remoteParty_address;
                nameView.setText(remoteParty_name);
                if (activeCall.personality != null && activeCall.personality.equals("Click-to-Dial"))
                    nameView.setText(Translator.getInstance().getString("Click-to-Dial"));
                if (activeCall.acdCallInfo_acdName != null)
                    nameView.setText(remoteParty_name + "\nvia " + activeCall.acdCallInfo_acdName);
            } else {
                Log.d(TAG, "updateCallStatusSheet(), cannot find activecall_name ");
            }

            TextView durationView = (TextView) findViewById(R.id.activecall_duration);
            if (durationView != null) {
                // An "Active" call shows the time elapsed since startTime; any other state shows
                // its translated state name instead of a duration.
                if (activeCall.state.equals("Active")) {
                    durationView.setText(DateTimeUtils.calculateCallDurationFrom(activeCall.startTime));
                } else {
                    durationView.setText(Translator.getInstance().getString(activeCall.state));
                }
            } else {
                Log.d(TAG, "updateCallStatusSheet(), cannot find activecall_duration ");
            }
        } else {
            Log.d(TAG, "updateCallStatusSheet(), Calls.getInstance().getActiveCall() returned nada - doing a mUpdateCallStatusSheetTimer.cancel()");
            if (mUpdateCallStatusSheetTimer != null)
                mUpdateCallStatusSheetTimer.cancel();
            mUpdateCallStatusSheetTimer = null;
        }
    }
    /**
     * The nav_voicemail item's action view serves as a badge TextView. It shows the unread count
     * in bold red only when visual voicemail is available and the count is above zero, and it is
     * cleared otherwise, for example after all messages are read. The voicemessagingmessages
     * broadcast calls this.
     */
    void updateVoicemailMenuItem() {
        TextView voicemailTextMenuItem = (TextView)
                MenuItemCompat.getActionView(mNavigationView.getMenu().
                        findItem(R.id.nav_voicemail));
        if (voicemailTextMenuItem != null) {
            int unreadVoicemails = BroadworksSettings.getInstance().getUnreadVoicemailCount();
            Log.d(TAG, "updateVoicemailMenuItem(),unreadVoicemails: " + unreadVoicemails);
            if (BroadworksSettings.getInstance().haveVisualVoicemail() && unreadVoicemails > 0) {
                voicemailTextMenuItem.setGravity(Gravity.CENTER_VERTICAL);
                voicemailTextMenuItem.setTypeface(null, Typeface.BOLD);
                voicemailTextMenuItem.setTextColor(Color.RED);
                voicemailTextMenuItem.setText(Integer.toString(unreadVoicemails));
            } else {
                voicemailTextMenuItem.setText(null);
            }
        } else {
            Log.d(TAG, "updateVoicemailMenuItem(), nav_voicemail not found ");
        }
    }

    /**
     * Reads the display name from the static BroadWorks.mProfile after calling
     * BroadWorks.getInstance(this), and writes it into the first drawer header view. Nothing
     * changes while the profile or its name is null.
     */
    void updateNameInDrawer() {
        BroadWorks.getInstance(this);
        if (BroadWorks.mProfile != null) {
            BroadWorks.getInstance(this);
            String name = BroadWorks.mProfile.name;
            if (name != null) {
                if (Preferences.getInstance().isTDCA()) name += "s";
                if (mNavigationView != null) {
                    TextView nameTextView = (TextView) mNavigationView.getHeaderView(0).findViewById(R.id.name);
                    if (nameTextView != null) {
                        nameTextView.setText(name);
                    }
                }
            }
        }
    }

    /**
     * Looks the button up by id each time; the layout must contain R.id.fab.
     */
    private void showFab() {

        Log.d(TAG, "showFab()");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.show();
    }

    private void hideFab() {
        Log.d(TAG, "hideFab()");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
    }

    /**
     * A newVM extra above zero switches to the voicemail page, but only while Calls reports no
     * call, so the call screen flow is left alone. A missing extra gives -1 and, like 0, is
     * ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int newVm = intent.getIntExtra("newVM", -1);
        Log.d(TAG, "onNewIntent(), newVM: " + newVm);
        if (newVm > 0 && Calls.getInstance().getCallCount() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onNewIntent().runOnUiThread()");
                    if (mViewPager != null) {
                        mSelectedPagerPosition = kSelectedItem_Voicemail;
                        mViewPager.setCurrentItem(mSelectedPagerPosition);
                    }
                }
            });
        }
    }


    // UI
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // onCreate builds everything whose setup depends on preference flags: page and drawer
        // index maps, pager, drawer, the keypad button and the status sheet. It also migrates old
        // favorites and, when contacts permission is granted, loads device contacts. The network
        // callback registered here and the lifecycle callbacks are torn down in onDestroy.
        super.onCreate(savedInstanceState);
        getApplication().registerActivityLifecycleCallbacks(mCCBWActivityCallbacks);

        mConnectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        registerConnectivityActionForLollipopAndNewer();

        android.util.Log.d(TAG, "onCreate, getIntent():" + this.getIntent().toString());
        // The extras are logged with android.util.Log because the app's own Log class is only
        // initialised further down; after that init they are walked again to pick up newVM.
        if (this.getIntent().getExtras() != null) {
            for (String key : this.getIntent().getExtras().keySet()) {
                Object value = this.getIntent().getExtras().get(key);
                android.util.Log.d(TAG, "getIntent().getExtras() - Key: " + key + " Value: " + value);
            }
        }
        setContentView(R.layout.activity_main);
        // Set before the Preferences and DB calls below, which receive this activity as their
        // context.
        mContext = this;
        if(mContext==null){
            android.util.Log.d(TAG, "mContext is null");
        }

        sp = new ObscuredSharedPreferences(this, getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE));
        if(sp==null){
            android.util.Log.d(TAG, "sp is nada");
        }

        // Runs only with a stored username and favorites turned on. It copies every non-empty
        // favorite_id from the old DB into Preferences, then clears the old DB, so the migration
        // happens once. For example, 3 rows with one empty id add 2 favorites.
        if(!Util.isNullOrEmpty(Preferences.getInstance(this).getUsername()) && Preferences.getInstance(this).shouldShowFavorites()) {
            if (DB.getInstance(this).get_favorites_count() > 0) {
                Log.d(TAG, "Migrating " + DB.getInstance(this).get_favorites_count() + " favorites from old DB");
                Cursor cursor = DB.getInstance(this).get_favorites();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String favorite_id = cursor.getString(cursor.getColumnIndex("favorite_id"));
                        if(!Util.isNullOrEmpty(favorite_id))
                            Preferences.getInstance(this).addFavorite(favorite_id);
                    }
                    cursor.close();
                    // the favorites have been migrated, so clear the old database
                    DB.getInstance(this).clear();
                }
            }
        }

        // Composes the footer name from the package info, for example version "2.1" and code 57
        // give "<name> 2.1(57)", plus " beta" for packages whose name contains "beta". If the
        // lookup fails the version stays empty and the code 0. commit() writes it synchronously
        // before Log.init reads preferences.
        String versionName = "";
        String appName = getResources().getString(R.string.app_name_in_footer);
        String packageName = getPackageName();
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException e: "+ e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        appName = appName.concat(" " + versionName + "(" + versionCode + ")");
        if(packageName.contains("beta"))
            appName = appName.concat(" beta");
        android.util.Log.d(MainActivity.TAG_PREFIX + "MainActivity", "appName: "+ appName);
        sp.edit().putString("kAppName", appName).commit();
        Log.init(this, Preferences.getInstance().enableDebugLogging(), Preferences.getInstance().enableDebugLogging());

        if(this.getIntent().getExtras()!=null) {
            for (String key : this.getIntent().getExtras().keySet()) {
            Object value = this.getIntent().getExtras().get(key);
            Log.d(MainActivity.TAG_PREFIX + "MainActivity", "getIntent().getExtras() - Key: " + key + " Value: " + value);
            // The presence of a newVM key selects the voicemail page whatever its value, unlike
            // onNewIntent, which needs a value above zero.
            if("newVM".equals(key)) mSelectedPagerPosition = kSelectedItem_Voicemail;
            }
        }

        Log.d(TAG, "onCreate(), appName: "+appName+", packageName: "+packageName+", this.getPackageName(): " + this.getPackageName() + ", BuildConfig.BUILD_TYPE: release");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The index fields are static and keep the values a previous instance left, so they are
        // reset here first. Without the reset, each recreation with the Me tab hidden would
        // decrement again; Calllog, for example, would go 2, 1, 0.
        kSelectedItem_Contacts = 0;
        kSelectedItem_Me = 1;   // 0 for Tele2 Hosted Voice
        kSelectedItem_Calllog = 2;
        kSelectedItem_Settings = 3;
        kSelectedItem_Voicemail = 4;
        // With this provider flag the Me page and drawer item come first and Contacts second;
        // Voicemail keeps its index, and its drawer item is hidden below for this flag.
        if (Preferences.getInstance().isTele2HostedVoice()) {
            kDrawerMenuItem_Me = 0;
            kDrawerMenuItem_Contacts = 1;
            kDrawerMenuItem_Calllog = 2;
            kDrawerMenuItem_Settings = 3;
            kSelectedItem_Me = 0;
            kSelectedItem_Contacts = 1;
            kSelectedItem_Calllog = 2;
            kSelectedItem_Settings = 3;
        }

        // Removing the Me page shifts every later page down by one, for example Calllog 1,
        // Settings 2 and Voicemail 3. The drawer indexes stay as they are because the Me drawer
        // item is only hidden further down.
        if(!Preferences.getInstance().shouldShowMeTab()) {
            kSelectedItem_Calllog--;
            kSelectedItem_Settings--;
            kSelectedItem_Voicemail--;
        }

        // Under this flag the app opens on the Me page, both in the pager and in the drawer.
        if (Preferences.getInstance().isTele2HostedVoice()) {
            mSelectedPagerPosition = mSelectedMenuItem = kSelectedItem_Me;
        }

        configureInCallStatusButton();
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment reaches the
        // resumed state; the others stay started.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // On each page change the keypad button is hidden first and shown again only for contacts
        // or during a call. The branches test Contacts, Calllog and Settings before Me, so when
        // Me's index is shared with another page that page wins. Each branch sets the title and
        // both index fields, and the matching drawer item is checked at the end.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                hideFab();
                Log.d(TAG, "ViewPager.onPageSelected(), position: "+ position);
                if (position == kSelectedItem_Contacts) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Contacts");
                    MainActivity.this.setTitle(R.string.action_contacts);
                    mSelectedMenuItem = kDrawerMenuItem_Contacts;
                    mSelectedPagerPosition = kSelectedItem_Contacts;
                    showFab();
                } else if (position == kSelectedItem_Calllog) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Calllog");
                    mSelectedMenuItem = kDrawerMenuItem_Calllog;
                    MainActivity.this.setTitle(R.string.action_recents);
                    mSelectedPagerPosition = kSelectedItem_Calllog;
                } else if (position == kSelectedItem_Settings) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Settings");
                    mSelectedMenuItem = kDrawerMenuItem_Settings;
                    mSelectedPagerPosition = kSelectedItem_Settings;
                    MainActivity.this.setTitle(R.string.action_settings);
                } else if (Preferences.getInstance().shouldShowMeTab() && position == kSelectedItem_Me) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Me");
                    MainActivity.this.setTitle(R.string.action_me);
                    mSelectedMenuItem = kDrawerMenuItem_Me;
                    mSelectedPagerPosition = kSelectedItem_Me;
                } else if (position == kSelectedItem_Voicemail) {
                    Log.d(TAG, "ViewPager.onPageSelected(), position: kSelectedItem_Voicemail");
                    mSelectedMenuItem = kDrawerMenuItem_Voicemail;
                    mSelectedPagerPosition = kSelectedItem_Voicemail;
                    MainActivity.this.setTitle(R.string.action_voicemail);
                }
                // Re-evaluated on every page change because hideInCallStatusButton() keeps the
                // keypad button only on the contacts page, while showInCallStatusButton() shows it
                // on any page.
                if(Calls.getInstance().getCallCount() > 0) {
                    showInCallStatusButton();
                } else {
                    hideInCallStatusButton();
                }
                if(mNavigationView!=null) mNavigationView.getMenu().getItem(mSelectedMenuItem).setChecked(true);
                Log.d(TAG, "ViewPager.onPageSelected(), fab.isShown() : " + fab.isShown());
                Log.d(TAG, "ViewPager.onPageSelected(), mSelectedPagerPosition: " + mSelectedPagerPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The keypad button always opens KeypadActivity; its visibility is handled by showFab()
        // and hideFab().
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, KeypadActivity.class));
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // The initial title is taken from the drawer item at mSelectedMenuItem, which may still be
        // a value left by a previous instance since the field is static.
        mNavigationView.getMenu().getItem(mSelectedMenuItem).setChecked(true);
        MainActivity.this.setTitle(mNavigationView.getMenu().getItem(mSelectedMenuItem).getTitle());

        // Any of these provider flags hides visual voicemail, which removes the drawer item and
        // drops getCount() by one.
        if(Preferences.getInstance().isQSC() || Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isTele2HostedVoice() ||  Preferences.getInstance().isDeanRemote()) {
            mShowVisualVoicemail = false;
            mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail).setVisible(mShowVisualVoicemail);
        }

        // Only hidden, never removed, so the drawer indexes of later items do not shift.
        mNavigationView.getMenu().getItem(kDrawerMenuItem_Me).setVisible(Preferences.getInstance().shouldShowMeTab());

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(Preferences.getInstance().isCCBW())
            CCBWRequest.get_service_providers(this);

        // Cached "phone" entries are cleared on each create; device contacts are reloaded only
        // when READ_CONTACTS is already granted, and no permission is requested here.
        CCBWDatabase.getInstance(this).detailsDao().clear("phone");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ContactUtil.getInstance().loadContacts(getApplicationContext(), null);
        }
        // Under this flag the user is signed out on every create and an upgrade notice is flagged,
        // so onResume then sends the user to SettingAccountActivity.
        if (Preferences.getInstance(this).isTDCA()) {
            Preferences.getInstance().setShouldShowUpgradeNotice(true);
            Preferences.getInstance(this).setSignedIn(false);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

    }
    /**
     * Stops the status refresh while the activity is not visible; onResume starts it again through
     * showInCallStatusButton() if calls exist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        if (mBound) {
            mBound = false;
        }

        if (mUpdateCallStatusSheetTimer != null) {
            mUpdateCallStatusSheetTimer.cancel();
            mUpdateCallStatusSheetTimer = null;
        }
    }
    /**
     * Undoes what onCreate registered: the lifecycle callbacks and the network callback. It also
     * disconnects the XSIEvents channel, so a later login has to connect it again.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(mCCBWActivityCallbacks);
        if (mNetworkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }

        if (mBound) {
            mBound = false;
        }
        XSIEvents.getInstance(this).disconnect();
    }

    /**
     * Clears the menu and returns true, so the toolbar shows no options items; navigation goes
     * through the drawer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            menu.clear();
        }
        return true;
    }

    /**
     * Maps the drawer item to both index fields. A null item counts as contacts, and an unknown id
     * leaves the fields unchanged. The pager moves only when the position is below the adapter
     * count; for example, voicemail at 4 with only 4 pages just logs. It returns true so the item
     * is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = R.id.nav_contacts;
        if (item != null)
            id = item.getItemId();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        Bundle args = new Bundle();
        if (id == R.id.nav_contacts) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_contacts");
            mSelectedMenuItem = kDrawerMenuItem_Contacts;
            mSelectedPagerPosition = kSelectedItem_Contacts;
        } else if (id == R.id.nav_recents) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_recents");
            mSelectedMenuItem = kDrawerMenuItem_Calllog;
            mSelectedPagerPosition = kSelectedItem_Calllog;
        } else if (id == R.id.nav_me) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_me");
            mSelectedMenuItem = kDrawerMenuItem_Me;
            mSelectedPagerPosition = kSelectedItem_Me;
        } else if (id == R.id.nav_settings) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_settings");
            mSelectedMenuItem = kDrawerMenuItem_Settings;
            mSelectedPagerPosition = kSelectedItem_Settings;
        } else if (id == R.id.nav_voicemail) {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId(): R.id.nav_voicemail");
            mSelectedMenuItem = kDrawerMenuItem_Voicemail;
            mSelectedPagerPosition = kSelectedItem_Voicemail;
        } else {
            Log.d(TAG, "onNavigationItemSelected: item.getItemId():" + id);
        }
        if (mViewPager != null) {
            Log.d(TAG, "onNavigationItemSelected: mSelectedMenuItem: " + mSelectedMenuItem);
            Log.d(TAG, "onNavigationItemSelected: mSelectedPagerPosition: " + mSelectedPagerPosition);
            if (mViewPager.getAdapter() != null) {
                if (mViewPager.getAdapter().getCount() <= mSelectedPagerPosition) {
                    Log.d(TAG, "onNavigationItemSelected: cannot set setCurrentItem(" + mSelectedPagerPosition + ") because mViewPager.getAdapter().getCount()==" + mViewPager.getAdapter().getCount());
                } else {
                    mViewPager.setCurrentItem(mSelectedPagerPosition);
                }
            } else {
                Log.d(TAG, "onNavigationItemSelected: cannot set setCurrentItem(" + mSelectedPagerPosition + ") because mViewPager.getAdapter() is null");
            }
        } else {
            Log.d(TAG, "onNavigationItemSelected: cannot set setCurrentItem(" + mSelectedPagerPosition + ") because mViewPager is null");
        }
        return true;
    }

    /**
     * Restores the saved page, registers the receiver and dismisses dialogs left from before the
     * pause. For a signed-in user it refreshes the push token, syncs the call status UI and logs
     * in if the event channel is down; otherwise it opens the account screen. The receiver is
     * unregistered in onPause, so registration and removal always come in pairs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() - isOnline(): " + isOnline());
        Log.d(TAG, "onResume() - mSigninInProgress: " + mSigninInProgress);
        Log.d(TAG, "onResume() - isSignedIn(): " + Preferences.getInstance(this).isSignedIn());
        if (mConnectivityManager != null && mConnectivityManager.getActiveNetworkInfo() != null)
            Log.d(TAG, "onResume() - getActiveNetworkInfo(): " + mConnectivityManager.getActiveNetworkInfo().toString());
        Log.d(TAG, "onResume(), mSelectedPagerPosition: " + mSelectedPagerPosition + ", calls.size: " + Calls.getInstance().getCallCount());
        if (mViewPager != null) mViewPager.setCurrentItem(mSelectedPagerPosition);

        IntentFilter filter = new IntentFilter("BroadcastFromCalls");
        filter.addAction("BroadcastFromXSIActions");
        filter.addAction("BroadcastFromXSIEvents");
        filter.addAction("BroadcastFromBlueCloud");
        filter.addAction("BroadcastFromBroadWorks");
        filter.addAction("NO_INTERNET");
        filter.addAction("RECONNECT");
        // RECEIVER_NOT_EXPORTED means only broadcasts sent within this app are delivered, which
        // covers the component broadcasts and the NO_INTERNET and RECONNECT actions listed above.
        ContextCompat.registerReceiver(this, updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // A progress dialog still showing from an earlier login is dropped here; once the field is
        // null, that login's own dismissProgressDialog() call does nothing.
        if (mProgressDialog != null) {
            if(mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        if (mTransferDialog != null) {
            if(mTransferDialog.isShowing())
                mTransferDialog.dismiss();
        }
        mTransferDialog = null;

        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.notifyDataSetChanged();
        }

        if(Preferences.getInstance(this).isSignedIn()) {
            if (Preferences.getInstance().havePushNotificationSupport()) {
                String existingToken = Preferences.getInstance().getDeviceTokenForPushNotifications();
                // The stored token is overwritten on every resume with the current Firebase token;
                // comparing it with the previous one only produces a log line.
                Preferences.getInstance().setDeviceTokenForPushNotifications(FirebaseInstanceId.getInstance().getToken());
                if (existingToken != null && !existingToken.equalsIgnoreCase(Preferences.getInstance().getDeviceTokenForPushNotifications())) {
                    Log.d(TAG, "onResume(), got a new token");
                }
            }

            if (Calls.getInstance().getCallCount() > 0)
                showInCallStatusButton();
            else
                hideInCallStatusButton();
            if (Preferences.getInstance().shouldShowIntroSliders())
                startActivity(new Intent(this, IntroSlidesActivity.class));

            // Logs in only when the event channel is not connected and no sign-in is running, so a
            // plain resume with a live connection sends no requests.
            if (!XSIEvents.getInstance(this).isConnected() && !mSigninInProgress && Preferences.getInstance(this).isSignedIn()) {
                login(MainActivity.this.getString(R.string.account_signing_in));
            }

            updateNameInDrawer();
            // Makes the pager call getCount() again, since the voicemail or Me visibility may have
            // changed while paused.
            if (mSectionsPagerAdapter != null) {
                mSectionsPagerAdapter.notifyDataSetChanged();
            }

        } else {
            Log.d(TAG, "onResume(), not signed in - showing SettingAccountActivity()");
            startActivity(new Intent(this, SettingAccountActivity.class));
        }
    }
    /**
     * Registered in onResume, so this unregister is always paired with it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause(), mSelectedPagerPosition:" + mSelectedPagerPosition);
        if (mTransferDialog != null) {
            if(mTransferDialog.isShowing())
                mTransferDialog.dismiss();
        }
        mTransferDialog = null;
        unregisterReceiver(updateReceiver);
    }

    /**
     * Signs in again. The call UI and prompt flags are reset and a non-cancelable progress dialog
     * is shown. getServices follows, and on success the profile is fetched, after which XSIEvents
     * connects and the user's directory entry is loaded; contact lists, call logs, settings and
     * push registration are requested too. An unlicensed account or an error signs the user out,
     * stores the reason in mDisconnectReason and opens SettingAccountActivity.
     */
    void login(String message) {
        Log.d(TAG, "login(), message: " + message);
        hideInCallStatusButton();
        mHaveShownTransferDialog = false;
        mHaveShownPasswordExpireDialog = false;
        mSigninInProgress = true;
        mProgressDialog = ProgressDialog.show(this, null, message, true, false);

        // setFollowRedirects is a static setting, so it turns off automatic redirects for every
        // HttpURLConnection in the process, not only for these requests.
        HttpURLConnection.setFollowRedirects(false);
        final Context context = this;
        BroadWorks.getInstance(this).getServices(new BroadWorks.Callback() {
            @Override
            public void onSuccessResponse(String serviceResult) {
                Log.d(TAG, "getServices().onSuccessResponse()");

                mSigninInProgress = false;
                dismissProgressDialog();

                if (!BroadworksSettings.getInstance().isLicensed()) {
                    Preferences.getInstance(mContext).setSignedIn(false);
                    BroadWorks.getInstance(context).mDisconnectReason = getString(R.string.error_not_licensed);
                    startActivity(new Intent(MainActivity.this, SettingAccountActivity.class));
                } else {
                    CCBWRequest.report_usage(context);

                    // Cached hook status and presence are cleared before reconnecting, so states
                    // from the old session don't stay on screen.
                    XSIEvents.getInstance(context).mHookStatus.clear();
                    CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();

                    // The event channel connects only after the profile request reports done. The
                    // whole enterprise directory is then fetched only when fewer than 200
                    // enterprise users are cached, for example 150 cached fetches it and 200 skips
                    // it.
                    BroadWorks.getInstance(context).getProfile(new BroadWorks.DoneCallback() {
                        @Override
                        public void done(String result) {
                            XSIEvents.getInstance(context).connect();
                            BroadWorks.getInstance(context).getEnterpriseDirectoryEntryFor(Preferences.getInstance(context).getUsername(), new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String result) {
                                    Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + Preferences.getInstance(context).getUsername() + ").onSuccessResponse()");
                                    CCBWBroadcast.sendBroadcast(context, TAG, "BroadcastFromXSIActions", "kEventType_cc", Preferences.getInstance(context).getUsername(), null, null);

                                    if (CCBWDatabase.getInstance(context).detailsDao().countUsers("Enterprise") < 200) {
                                        Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + Preferences.getInstance(context).getUsername() + ").onSuccessResponse() - getting the entire directory now...");
                                        BroadWorks.getInstance(context).getEnterpriseDirectory(null);
                                    }
                                }
                            });
                        }
                    });

                    // These list requests are issued after the getProfile call, without waiting
                    // for its callback.
                    if (Preferences.getInstance(context).shouldIncludePersonalContacts()) {
                        BroadWorks.getInstance(context).getPhoneList("Personal", null);
                    }

                    if (Preferences.getInstance(context).shouldIncludeCommonContacts()) {
                        BroadWorks.getInstance(context).getPhoneList("GroupCommon", null);
                        BroadWorks.getInstance(context).getPhoneList("EnterpriseCommon", null);
                    }

                    // Call logs are fetched only when "Basic Call Logs" is assigned, and the
                    // CallLogUpdated broadcast tells listeners to refresh.
                    if (BroadWorks.getInstance(context).isAssigned("Basic Call Logs"))
                        BroadWorks.getInstance(context).getCallLogs(new BroadWorks.DoneCallback() {
                            @Override
                            public void done(String result) {
                                CCBWBroadcast.sendBroadcast(context, TAG, "BroadcastFromBroadWorks", "CallLogUpdated", Preferences.getInstance(context).getUsername(), null, null);
                            }
                        });

                    // Under this flag, an assigned "Personal Assistant" clears the stored
                    // blueCloud contacts; otherwise the BlueCloud singleton logs in.
                    if (Preferences.getInstance().isTDCA()) {
                        if (BroadWorks.getInstance(context).isAssigned("Personal Assistant")) {
                            CCBWDatabase.getInstance(context).blueCloudContactDao().clear();
                        } else
                            BlueCloud.getInstance(context).login();
                    }
                    // The voicemail visibility is recomputed from the assigned services on the UI
                    // thread because it changes drawer and adapter state.
                    if (Preferences.getInstance().isQSC()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mShowVisualVoicemail = BroadWorks.getInstance(context).isAssigned("Voice Messaging User");
                                mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail).setVisible(mShowVisualVoicemail);
                                mSectionsPagerAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Registers for push only when push is supported, turned on, and a device
                    // token has been stored.
                    if (Preferences.getInstance().havePushNotificationSupport()) {
                        if (Preferences.getInstance().getUsePushNotifications() && Preferences.getInstance().getDeviceTokenForPushNotifications() != null)
                            BroadWorks.getInstance(mContext).registerForPush(null);
                    }
                    BroadWorks.getInstance(mContext).getAllSettings();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Log.e(TAG, "getServices().onErrorResponse(), error: " + error.toString());
                mSigninInProgress = false;
                dismissProgressDialog();
                Preferences.getInstance().setSignedIn(false);
                BroadWorks.getInstance(context).mDisconnectReason = error;
                startActivity(new Intent(MainActivity.this, SettingAccountActivity.class));
            }
        });
    }
    /**
     * Posts the dismissal to the UI thread and re-checks the field there, since it may have
     * changed in between. The dialog is dismissed only if its owning activity is neither finishing
     * nor destroyed (the destroyed check only from API 17). Exceptions are logged, and the field
     * is set to null in every case.
     */
    void dismissProgressDialog() {
        if (mProgressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                // The dialog's context is a wrapper around the activity, so
                                // getBaseContext() is used to reach the Activity whose state is
                                // checked.
                                Context context = ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
                                if (context instanceof Activity) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                                            mProgressDialog.dismiss();
                                    } else {
                                        if (!((Activity) context).isFinishing())
                                            mProgressDialog.dismiss();
                                    }
                                } else
                                    mProgressDialog.dismiss();
                            }
                        }
                    } catch (final IllegalArgumentException e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave IllegalArgumentException: " + e.getMessage());
                    } catch (final Exception e) {
                        Log.d(TAG, "mProgressDialog.dismiss() gave Exception: " + e.getMessage());
                    } finally {
                        mProgressDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Logs each telephony call state with its number and passes it on to the superclass; it
     * changes no other state.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "onCallStateChanged(), CALL_STATE_IDLE, " + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "onCallStateChanged(), CALL_STATE_RINGING, " + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "onCallStateChanged(), CALL_STATE_OFFHOOK, " + incomingNumber);
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Serves the pages from the kSelectedItem_* map. getItem is asked for a position only when the
     * FragmentManager holds no fragment for it yet. The contacts fragment is created once and
     * reused, and the other pages get a new fragment on each getItem call.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final FragmentManager mFragmentManager;
        private Fragment mFragmentAtPos0;
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;
        }
        /**
         * The activity uses this constructor so it can pass the behaviour flag; the one-argument
         * constructor above uses the default behaviour of FragmentPagerAdapter.
         */
        public SectionsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment returnValue = null;

            Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position);
            // The branch order matches onPageSelected: Calllog and Settings are tested before Me,
            // so a shared index resolves the same way in both places.
            if (position == kSelectedItem_Contacts) {
                if (mContactsFragment == null)
                    mContactsFragment = new ContactsFragment();
                returnValue = mContactsFragment;
            } else
            if (position == kSelectedItem_Calllog) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Calllog");
                mCalllogFragment = new CalllogFragment();
                returnValue = mCalllogFragment;
            } else
            if (position == kSelectedItem_Settings) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Settings");
                mSettingsFragment = new SettingsFragment();
                returnValue = mSettingsFragment;
            } else
            if (Preferences.getInstance().shouldShowMeTab() && position == kSelectedItem_Me) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Me");
                // The Me page is a ContactDetailFragment for the signed-in username, with the "me"
                // argument set to true.
                mMeFragment = new ContactDetailFragment();
                Bundle arguments = new Bundle();
                arguments.putString("userId", Preferences.getInstance().getUsername());
                arguments.putBoolean("me", true);
                mMeFragment.setArguments(arguments);
                returnValue = mMeFragment;
            } else
            if (position == kSelectedItem_Voicemail) {
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = kSelectedItem_Voicemail");
                mVoicemailFragment = new VoicemailFragment();
                returnValue = mVoicemailFragment;
            } else {
                // should never happen
                Log.d(TAG, "SectionsPagerAdapter.getItem(), position: " + position + " = nada - not good");

            }

            return returnValue;
        }

        /**
         * Starts from 5 pages, or 4 without visual voicemail, and removes one more when the Me tab
         * is hidden; for example, both hidden leave 3 pages: contacts, call log and settings.
         */
        @Override
        public int getCount() {
            int pageCount = (mShowVisualVoicemail) ? 5 : 4;
            if(!Preferences.getInstance().shouldShowMeTab()) pageCount--;
            return pageCount;
        }

        /**
         * Returns titles only for positions 0 to 2 and null for any later position.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            Log.d(TAG, "getPageTitle() - position: " + position);

            switch (position) {
                case 0:
                    return getResources().getString(R.string.contacts_enterprise);
                case 1:
                    return getResources().getString(R.string.contacts_phone);
                case 2:
                    return getResources().getString(R.string.contacts_personal);
            }
            return null;
        }
    }
    /**
     * Handles the app's internal broadcasts. Any error extra other than empty or "OK" is shown as
     * a snackbar and also turns off push after a failed registerForPush. It then dispatches on the
     * action: connectivity notices, XSIActions results for Profile, mail server, Services and
     * voicemail messages, and XSIEvents disconnects and call updates.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorString = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");
            Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + errorString + ", isOnline(): " + isOnline());
            final View coordinatorLayoutView = MainActivity.this.findViewById(android.R.id.content);

            if (errorString != null && errorString.length() > 0 && !errorString.equals("OK")) {
                if (coordinatorLayoutView != null && mProgressDialog == null) {
                    Snackbar.make(coordinatorLayoutView, errorString, Snackbar.LENGTH_LONG).show();
                }
                if ("registerForPush".equals(event)) {
                    Preferences.getInstance().setUsePushNotifications(false);
                }
            }
            if ("NO_INTERNET".equals(action)) {
                if (coordinatorLayoutView != null && mProgressDialog == null) {
                    Snackbar.make(coordinatorLayoutView, R.string.error_no_internet, Snackbar.LENGTH_LONG).show();
                }
            } else if ("RECONNECT".equals(action)) {
                if (isOnline() && !mSigninInProgress) {
                    login(MainActivity.this.getString(R.string.reconnecting));
                }
            } else if ("BroadcastFromXSIActions".equals(action)) {
                String service = intent.getStringExtra("eventData");
                if ("get".equals(event) && service != null) {
                    if (service.equals("Profile")) {
                        updateNameInDrawer();

                        Log.d(TAG, "updateReceiver, Profile.passwordExpiresDays: "+BroadWorks.mProfile.passwordExpiresDays+", mHaveShownPasswordExpireDialog: "+mHaveShownPasswordExpireDialog);

                        if (!mHaveShownPasswordExpireDialog) {
                            // Shows the dialog for 0 days or fewer on every login, and otherwise
                            // once per window. For example, 20 days shows nothing; 12 days shows
                            // it until the two-week notice is recorded; 5 days shows it again
                            // until the one-week notice is recorded.
                            if (BroadWorks.mProfile.passwordExpiresDays < 1
                                    || (BroadWorks.mProfile.passwordExpiresDays < 15 && !Preferences.getInstance().isPasswordTwoWeekNoticeShown())
                                    || (BroadWorks.mProfile.passwordExpiresDays < 8 && !Preferences.getInstance().isPasswordOneWeekNoticeShown())) {
                                mHaveShownPasswordExpireDialog = true;
                                // Receivers registered without a handler run on the main thread,
                                // so runOnUiThread runs the dialog at once here.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, "updateReceiver, via runOnUiThread, doing the showPasswordExpirationDialog() now ");
                                        showPasswordExpirationDialog();
                                    }
                                });
                            }
                        }
                    } else if (service.equals("VoiceMessagingMailServer")) {
                        if (mNavigationView == null || mNavigationView.getMenu() == null || mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail) == null) {
                            Log.d(TAG, "updateReceiver, " + action + ", command: " + event + ", service: " + service + ", userId: " + userId + ", kSelectedItem_Voicemail not available - could not alter visibility");
                        }
                        mSectionsPagerAdapter.notifyDataSetChanged();
                    } else if (service.equals("Services")) {
                        Log.d(TAG, "updateReceiver, " + action + ", command: " + event + ", service: " + service + ", isAssigned(VoiceMessagingUser): " + BroadworksSettings.getInstance().isAssigned("Voice Messaging User"));
                        Log.d(TAG, "updateReceiver, " + action + ", command: " + event + ", service: " + service + ", isAssigned(BroadWorksMobility): " + BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility"));
                        // Later lines win: this provider flag first takes visibility from the
                        // "Voice Messaging User" assignment, and the three flags after it force it
                        // off.
                        if (Preferences.getInstance().isQSC())
                            mShowVisualVoicemail = BroadworksSettings.getInstance().isAssigned("Voice Messaging User");
                        if (Preferences.getInstance().isVodafoneOne()) mShowVisualVoicemail = false;

                        if (Preferences.getInstance().isTele2HostedVoice()) mShowVisualVoicemail = false;
                        if (Preferences.getInstance().isDeanRemote()) mShowVisualVoicemail = false;
                        // Updates the drawer item and makes the adapter recount its pages, adding
                        // or removing the voicemail page.
                        mNavigationView.getMenu().getItem(kDrawerMenuItem_Voicemail).setVisible(mShowVisualVoicemail);
                        mSectionsPagerAdapter.notifyDataSetChanged();
                    }

                } else if ("voicemessagingmessages".equals(event)) {
                    updateVoicemailMenuItem();
                }

            }
            if ("BroadcastFromXSIEvents".equals(action) && event != null && event.length() > 0) {
                // On disconnect the BlueCloud singleton logs out. With automatic reconnect on and
                // a connected network, a login starts unless one is already running; otherwise,
                // including when offline, the user is signed out and sent to the account screen.
                if ("kEventType_disconnected".equals(event)) {
                    BlueCloud.getInstance(mContext).logout("kEventType_disconnected");
                    if (XSIEvents.getInstance(MainActivity.this).mReconnectAutomatically && isOnline()) {
                        if (!mSigninInProgress)
                            login(MainActivity.this.getString(R.string.reconnecting));
                    } else {
                        Preferences.getInstance().setSignedIn(false);
                        startActivity(new Intent(MainActivity.this, SettingAccountActivity.class));
                    }
                }
                if ("kEventType_callUpdate".equals(event)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", getActiveCallCount(): " + Calls.getInstance().getActiveCallCount());
                    if (Calls.getInstance().getCallCount() > 0) {
                        // The transfer prompt needs more than one active call, no open transfer
                        // dialog, no earlier prompt during these calls, and the new midcall
                        // control turned off.
                        if (Calls.getInstance().getActiveCallCount() > 1 && mTransferDialog == null && !mHaveShownTransferDialog && !Preferences.getInstance().shouldShowNewMidcallControl()) {
                            Log.d(TAG, "updateReceiver, we got two active calls, ask if user want to transfer now");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "updateReceiver, via runOnUiThread, doing the AlertDialog() now ");
                                    showTransferNowDialog();
                                }
                            });
                        }
                        showInCallStatusButton();
                    } else {
                        hideInCallStatusButton();
                        mHaveShownTransferDialog = false;
                        mHaveShownMidcallDialog = false;
                    }
                }
            }
        }
    };
    /**
     * Logs the chosen directory entry only; details must not be null.
     */
    @Override
    public void onListFragmentInteraction(DirectoryDetails details) {
        Log.d(TAG, "onListFragmentInteraction() " + details.displayName + "(" + details.number + ")");
    }

}
