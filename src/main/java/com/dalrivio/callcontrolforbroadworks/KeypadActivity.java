/*
 * Runs a dial pad that builds a number string, live-searches directory entries matching it, and
 * either dials it or transfers the current call to it. Digit, delete and long-press handlers edit
 * the static mNumber and rewrite the label. A non-empty number then swaps in a fresh LiveData
 * query whose observer feeds the list adapter. A broadcast receiver registered between onResume
 * and onPause shows errors in a Snackbar, closes the pad when a call event arrives, and refreshes
 * the transfer buttons. When native dialing is used, dialing first checks CALL_PHONE and asks for
 * it if missing.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class KeypadActivity extends CCBWActivity
    implements
    View.OnLongClickListener,
    View.OnClickListener {

  /**
   * Copied into the superclass's TAG at the start of onResume, before super.onResume() runs.
   */
  String TAG = "ccbw.KeypadActivity";

  /**
   * Used for every CALL_PHONE request here and matched again in onRequestPermissionsResult.
   */
  static private int kRequestCode_askPermissions = 12;

  private Cursor mCursor = null;
  private List<DirectoryDetails> mDirectory = new ArrayList<>();
  /**
   * Static, so the typed number outlives this activity instance; onCreate shows it again, and the
   * receiver clears it when a call event closes the pad.
   */
  public static String mNumber = "";
  /**
   * mLiveData and mObserver form a pair: they are set together in button_click and cleared
   * together when the number becomes empty, so the observer is always detached from the LiveData
   * it was attached to.
   */
  private DirectoryDetailsViewModel mViewModel;
  private LiveData<List<DirectoryDetails>> mLiveData;
  private Observer mObserver;
  /**
   * Shares mDirectory and uses this activity as its click listener, so tapping a result row
   * reaches onClick.
   */
  private ContactsFragmentRecyclerViewAdapter mAdapter;

  /**
   * Sets up the toolbar close button, restores the label from mNumber and attaches the adapter; no
   * query runs until a key is pressed.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "onCreate()");

    setContentView(R.layout.keypad_activity);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
    actionBar.setTitle(null);

    TextView vLabel = (TextView) findViewById(R.id.keypad_number_label);
    if (null != vLabel) {
      vLabel.setText(mNumber);
    }

    mViewModel =
        ViewModelProviders.of(KeypadActivity.this).get(DirectoryDetailsViewModel.class);
    mAdapter = new ContactsFragmentRecyclerViewAdapter(this, mDirectory, this,R.layout.keypad_activity_contact_row);
    FastScrollRecyclerView vList = (FastScrollRecyclerView) findViewById(R.id.list);
    if (null != vList) {
      vList.setAdapter(mAdapter);
    } else {
      Log.e(TAG, "onCreate() - could not find RecyclerView");
    }

    // Only zero, one and delete get long-press handlers; the other keys rely on button_click
    // alone.
    Button v;
    v = (Button) findViewById(R.id.keypad_zero_button);
    if (v != null) {
      v.setOnLongClickListener(this);
    }
    v = (Button) findViewById(R.id.keypad_one_button);
    if (v != null) {
      v.setOnLongClickListener(this);
    }
    ImageButton i = (ImageButton) findViewById(R.id.keypad_delete_button);
    if (i != null) {
      i.setOnLongClickListener(this);
    }
  }

  @Override protected void onResume() {
    super.TAG = TAG;

    // The tag is assigned first so super.onResume() already uses this activity's tag.
    super.onResume();

    Log.d(TAG, "onResume()");

    IntentFilter intentFilter = new IntentFilter("BroadcastFromCalls");
    intentFilter.addAction("BroadcastFromXSIActions");
    intentFilter.addAction("BroadcastFromXSIEvents");
    intentFilter.addAction("BroadcastFromBlueCloud");
    intentFilter.addAction("BroadcastFromBroadWorks");
    // Registered here and unregistered in onPause, so broadcasts reach the keypad only while it is
    // in the foreground.
    registerReceiver(updateReceiver, intentFilter);

    // Call state may have changed while paused, so the transfer buttons are recomputed on every
    // resume.
    setTransferButtonVisibility();

    if (mObserver != null) {
      if (mLiveData != null) {
        mLiveData.observe(KeypadActivity.this, mObserver);
      }
    }
  }

  /**
   * Detaches the query observer and drops it; after this, onResume's re-attach finds mObserver
   * null, so results resume on the next key press.
   */
  @Override protected void onPause() {
    super.onPause();

    Log.d(TAG, "onPause()");

    unregisterReceiver(updateReceiver);

    if (mObserver != null) {
      mLiveData.removeObserver(mObserver);
    }
    mObserver = null;
  }

  /**
   * Shrinks the label font until the text, wrapped to at most two lines at the label's exact inner
   * width, fits its inner height. For example, a measured height of 120px with 10px top and bottom
   * padding gives maxHeight 100, so sizing starts at 80px and falls 0.1px per pass.
   */
  void adjustTextSize(TextView textView) {
    int maxWidth =
        textView.getMeasuredWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
    int maxHeight =
        textView.getMeasuredHeight() - textView.getPaddingBottom() - textView.getPaddingTop();

    float textSize = maxHeight - 20;
    int tempHeight = Integer.MAX_VALUE;
    // tempHeight starts at Integer.MAX_VALUE so the loop always measures at least once.
    while (tempHeight > maxHeight) {
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      textView.setMaxLines(2);
      int spec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
      textView.measure(spec, View.MeasureSpec.UNSPECIFIED);

      tempHeight = textView.getMeasuredHeight();
      textSize = textSize - 0.1f;
    }
  }

  /**
   * Handles broadcasts from the call and server-event sources registered in onResume.
   */
  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String msg = intent.getStringExtra("error");
      String action = intent.getAction();
      String eventType = intent.getStringExtra("EventType");
      String userId = intent.getStringExtra("userId");

      Log.d(TAG, "updateReceiver, "
          + action
          + ", event: "
          + eventType
          + ", userId: "
          + userId
          + ", error: "
          + msg
          + ", Calls: "
          + Calls.getInstance().getCallCount());

      // A non-empty error other than "OK" is shown to the user; the call-event close below is
      // skipped in that case.
      if (msg != null && msg.length() > 0 && !msg.equals("OK")) {
        View v = findViewById(android.R.id.content);
        if (null != v) {
          // mProgressDialog comes from the superclass; the Snackbar is suppressed while it is set.
          if (KeypadActivity.this.mProgressDialog == null) {
            Snackbar.make(v, msg, Snackbar.LENGTH_LONG).show();
          }
        }
      } else {
        // Any call broadcast carrying an event type ends the keypad session, and the number is
        // cleared so the next opening starts empty.
        if ("BroadcastFromCalls".equals(action) && null != eventType) {
          // Reset the number, then close the keypad
          Log.d(TAG, "updateReceiver, Calls: " + Calls.getInstance().getCallCount() + " - closing keypad...");
          mNumber = "";

          // Now close
          finish();
        }
      }

      //-- Broadcast from XSI Events
      if ("BroadcastFromXSIEvents".equals(action)) {
        // Runs even after the error branch, so the transfer buttons follow call updates whether or
        // not an error came with them.
        if ("kEventType_callUpdate".equals(eventType)) {
          setTransferButtonVisibility();
        }
      }
    }
  };

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Log.d(TAG, "onItemClick(), position: " + position + ", position: " + position);
    }
  };

  /**
   * Direct transfer needs at least one call; introduction transfer also needs exactly one active
   * call. With 2 calls and 1 active both show; with 2 calls and 2 active only direct shows; with
   * no calls neither shows. INVISIBLE keeps their layout space.
   */
  void setTransferButtonVisibility() {

    boolean visibleTransferDirect = Calls.getInstance().getCallCount() > 0;
    boolean visibleTransferIntroduction = visibleTransferDirect && Calls.getInstance().getActiveCallCount() == 1;

    ImageButton i;
    i = (ImageButton) findViewById(R.id.keypad_transfer_direct);
    if (null != i) {
      i.setVisibility(visibleTransferDirect ? View.VISIBLE : View.INVISIBLE);
    }
    i = (ImageButton) findViewById(R.id.keypad_transfer_introduction);
    if (null != i) {
      i.setVisibility(visibleTransferIntroduction ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   * Returning true consumes the press, so the key's normal click does not also append a digit.
   */
  @Override public boolean onLongClick(View target) {
    Log.e(TAG, "onLongClick(), target.getId() = " + target.getId());

    boolean isLongPress = true;

    if (target.getId() == R.id.keypad_one_button) {
      // When isTDCA() is true, a fixed number replaces the typed one; otherwise the profile
      // extension replaces it, and the number is left unchanged if there is no profile or
      // extension.
      if (Preferences.getInstance().isTDCA()) {
        mNumber = "+4500000000";
      } else {
        if (BroadworksSettings.profile != null && BroadworksSettings.profile.extension != null) {
          mNumber = BroadworksSettings.profile.extension;
        }
      }
    } else if (target.getId() == R.id.keypad_zero_button) {
      // A long press on zero appends "+" instead of "0", e.g. "" becomes "+".
      mNumber += "+";
    } else if (target.getId() == R.id.keypad_delete_button) {
      mNumber = "";
    } else {
      isLongPress = false;
    }

    TextView vLabel = (TextView) findViewById(R.id.keypad_number_label);
    if (null != vLabel) {
      vLabel.setText(mNumber);
    }

    // Only the label is refreshed here; the directory search runs only from button_click.
    return isLongPress;
  }

  /**
   * Central key handler: edits mNumber per button, refreshes and resizes the label, then reruns or
   * clears the directory search.
   */
  public void button_click(View target) {
    if (target.getId() == R.id.keypad_one_button) {
      Log.d(TAG, "button_click(), keypad_one_button");
      mNumber += "1";
    } else if (target.getId() == R.id.keypad_two_button) {
      Log.d(TAG, "button_click(), keypad_two_button");
      mNumber += "2";
    } else if (target.getId() == R.id.keypad_three_button) {
      Log.d(TAG, "button_click(), keypad_three_button");
      mNumber += "3";
    } else if (target.getId() == R.id.keypad_four_button) {
      Log.d(TAG, "button_click(), keypad_four_button");
      mNumber += "4";
    } else if (target.getId() == R.id.keypad_five_button) {
      Log.d(TAG, "button_click(), keypad_five_button");
      mNumber += "5";
    } else if (target.getId() == R.id.keypad_six_button) {
      Log.d(TAG, "button_click(), keypad_six_button");
      mNumber += "6";
    } else if (target.getId() == R.id.keypad_seven_button) {
      Log.d(TAG, "button_click(), keypad_seven_button");
      mNumber += "7";
    } else if (target.getId() == R.id.keypad_eight_button) {
      Log.d(TAG, "button_click(), keypad_eight_button");
      mNumber += "8";
    } else if (target.getId() == R.id.keypad_nine_button) {
      Log.d(TAG, "button_click(), keypad_nine_button");
      mNumber += "9";
    } else if (target.getId() == R.id.keypad_zero_button) {
      Log.d(TAG, "button_click(), keypad_zero_button");
      mNumber += "0";
    } else if (target.getId() == R.id.keypad_star_button) {
      Log.d(TAG, "button_click(), keypad_star_button");
      mNumber += "*";
    } else if (target.getId() == R.id.keypad_hash_button) {
      Log.d(TAG, "button_click(), keypad_hash_button");
      mNumber += "#";
    } else if (target.getId() == R.id.keypad_delete_button) {
      Log.d(TAG, "button_click(), keypad_delete_button");
      // Removes one trailing character, e.g. "123" becomes "12"; it does nothing on an empty
      // number.
      if (mNumber.length() > 0) {
        mNumber = mNumber.substring(0, mNumber.length() - 1);
      }
    } else if (target.getId() == R.id.keypad_transfer_direct) {
      Log.d(TAG, "button_click(), keypad_transfer_direct");
      // With a number, transfers to it, remembers it as the last transfer target and clears it;
      // with none, pressing recalls the last transfer target instead of transferring.
      if (null != mNumber && mNumber.length() > 0) {
        Calls.getInstance().transfer(mNumber, this);
        Preferences.getInstance().setLastTransferToNumber(mNumber);
        mNumber = "";
      } else {
        mNumber = Preferences.getInstance().getLastTransferToNumber();
      }
    } else if (target.getId() == R.id.keypad_call) {
      Log.d(TAG, "button_click(), keypad_call");
      if (null != mNumber && mNumber.length() > 0) {
        // If native dialing lacks CALL_PHONE, the number is kept and permission requested, so
        // after granting the user presses call again; otherwise it dials, stores the number as
        // last called and clears it.
        if (Calls.getInstance().useNativeDialing() && ActivityCompat.checkSelfPermission(
            MainActivity.getAppContext(), Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE },
              kRequestCode_askPermissions);
          Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
        } else {
          Calls.getInstance().call(mNumber, this);
          Preferences.getInstance().setLastCalledNumber(mNumber);
          mNumber = "";
        }
      } else {
        // An empty number turns the call button into a redial that only fills in the last called
        // number.
        mNumber = Preferences.getInstance().getLastCalledNumber();
      }
    } else if (target.getId() == R.id.keypad_transfer_introduction) {
      Log.d(TAG, "button_click(), keypad_transfer_introduction");
      // Same permission rule as the call button, but the number is stored as the last consulted
      // transfer target.
      if (null != mNumber && mNumber.length() > 0) {
        if (Calls.getInstance().useNativeDialing() && ActivityCompat.checkSelfPermission(
            MainActivity.getAppContext(), Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
          ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE },
              kRequestCode_askPermissions);
          Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
        } else {
          Calls.getInstance().call(mNumber, this);
          Preferences.getInstance().setLastConsultedTransferToNumber(mNumber);
          mNumber = "";
        }
      } else {
        mNumber = Preferences.getInstance().getLastConsultedTransferToNumber();
      }
    } else {
      Log.d(TAG,
          "button_click(), unregistered button, id: " + target.getId() + ", tag: " + target.getTag());
    }

    // Label refresh and resize run for every button, including unregistered ones.
    TextView vLabel = (TextView) findViewById(R.id.keypad_number_label);
    if (null != vLabel) {
      vLabel.setText(mNumber);
      adjustTextSize(vLabel);
    }

    //-- Requery
    if (mNumber.length() > 0) {
      // The old observer is detached before a new query so stale results for the previous prefix
      // stop reaching the adapter.
      if (mObserver != null) {
        if (mLiveData != null) {
          mLiveData.removeObserver(mObserver);
        }
      }
      // Each non-empty number gets a new observer and a new query from the view model; results are
      // passed to the adapter via addItems.
      mObserver = new Observer<List<DirectoryDetails>>() {
        @Override public void onChanged(@Nullable final List<DirectoryDetails> directory) {
          Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + directory.size());
          mAdapter.addItems(directory);
        }
      };
      mLiveData = mViewModel.getAllDetailsForUserMatching(mNumber);
      mLiveData.observe(KeypadActivity.this, mObserver);

      Log.d(TAG, "button_click(), mNumber: " + mNumber + ", mDirectory.size(): " + mDirectory.size());
    } else {
      // Clearing both fields keeps onPause from detaching an observer that is no longer attached.
      if (mObserver != null) {
        if (mLiveData != null) {
          mLiveData.removeObserver(mObserver);
        }
      }
      mObserver = null;
      mLiveData = null;

      Log.d(TAG, "button_click(), mNumber is empty");
    }
  }

  /**
   * Handles taps on result rows: copies the row's shown number into the label and dials it at once
   * under the same CALL_PHONE rule as the call button.
   */
  @Override public void onClick(View view) {
    // Rows carry their DirectoryDetails in the view tag.
    DirectoryDetails d = (DirectoryDetails) view.getTag();

    Log.d(TAG, "onClick(), details = " + d.toString());

    TextView tv = (TextView) view.findViewById(R.id.contact_fragment_row_number);
    if (tv != null) {
      Log.d(TAG, "onClick(), number = " + tv.getText());
      mNumber = tv.getText().toString();
      TextView vLabel = (TextView) findViewById(R.id.keypad_number_label);
      if (null != vLabel) {
        vLabel.setText(mNumber);
        adjustTextSize(vLabel);
      }
      if (Calls.getInstance().useNativeDialing() && ActivityCompat.checkSelfPermission(
          MainActivity.getAppContext(), Manifest.permission.CALL_PHONE)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE },
            kRequestCode_askPermissions);
        Log.d(TAG, "onClick(), checkSelfPermission() says no, so we fired a requestPermissions() check");
      } else {
        Calls.getInstance().call(mNumber, this);
        // A row dial is stored with setLastConsultedTransferToNumber, the same slot the
        // introduction button uses.
        Preferences.getInstance().setLastConsultedTransferToNumber(mNumber);
        mNumber = "";
      }
    }
  }

  /**
   * Only reports a CALL_PHONE denial; a grant dials nothing, and the kept number must be dialed
   * again by hand.
   */
  @Override public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String permissions[],
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == kRequestCode_askPermissions) {
      // Permissions and grantResults are parallel arrays, so index i pairs each permission with
      // its result.
      for (int i = 0; i < permissions.length; i++) {
        String permission = permissions[i];
        int grantResult = grantResults[i];

        if (permission.equals(Manifest.permission.CALL_PHONE)) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            View v = findViewById(android.R.id.content);
            if (null != v) {
              Snackbar.make(v, R.string.dialing_not_permitted, Snackbar.LENGTH_LONG).show();
            }
          }
        }
      }
    }
  }
}
