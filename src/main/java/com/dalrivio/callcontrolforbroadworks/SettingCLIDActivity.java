/*
 * Lets the user pick which number is shown as caller ID, for the fixed line or the mobile line
 * depending on the CLID_type extra. onCreate builds two parallel lists from the shared
 * BroadworksSettings configuration: the numbers and their type keys. updateViewValues works out
 * which row is current and redraws the list; it runs on each resume and on matching XSI broadcasts
 * while the activity is in the foreground. On the fixed screen a row tap first writes the Calling
 * Line ID Delivery Blocking state, where the empty first row stands for anonymous. Any other
 * choice sends the number to the server, stores it locally and closes the screen on success.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SettingCLIDActivity extends CCBWActivity implements AdapterView.OnItemClickListener {
	String TAG = "ccbw.SettingCLIDActivity";

	// member variables
	Context mContext = null;
	/**
	 * Parallel to mNumberTypes, so the same index holds a number and its type key. An empty string
	 * is used only for the anonymous row, which is always at index 0 when it is present.
	 */
	List<String> mNumbers = null;
	List<String> mNumberTypes = null;
	/**
	 * Index into mNumbers of the row that shows the checkmark, or -1 when the stored caller ID
	 * matches no row; updateViewValues recomputes it.
	 */
	int mSelectedPosition = -1;

	CLIDAdapter mAdapter = null;

	/**
	 * True only when the CLID_type extra is exactly "CLID_Mobile"; a missing extra or any other
	 * value gives the fixed-line screen.
	 */
	boolean mIsMobile = false;
	String mCLID_type = "";
	/**
	 * Holds the layout's original description text, captured on the first updateViewValues call,
	 * so it can be put back after the error text has replaced it.
	 */
	CharSequence mDescription = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class already has this tag while its own onCreate
		// runs.
		super.TAG = TAG;
		super.onCreate(savedInstanceState);

		mContext = this;

		// options
		Bundle b = getIntent().getExtras();
		if (b != null) {
			mCLID_type = b.getString("CLID_type");
			if (mCLID_type != null) {
				mIsMobile = mCLID_type.equals("CLID_Mobile");
			}
		}

		Log.d(TAG, "onCreate(), mONEAppConfig: " + BroadworksSettings.getInstance().mONEAppConfig.toString());

		setContentView(R.layout.setting_clid);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mNumbers = new ArrayList<>();
		mNumberTypes = new ArrayList<>();
		// Anonymous
		if ((!mIsMobile) && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking"))
		{
			// The anonymous row is added first, so index 0 means anonymous in onItemClick and
			// getView. It is offered only on the fixed screen and only when the blocking service
			// is assigned.
			mNumbers.add("");
			mNumberTypes.add(ONEAppConfig.A_private);
		}
		// Fixed Number
		mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_FixedNumber);
		mNumberTypes.add(ONEAppConfig.A_fixed);
		// Mobile number (not allowed for fixed phone CLID)
		if (mIsMobile) {
			mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_MobileNumber);
			mNumberTypes.add(ONEAppConfig.A_mobile);
		}
		// Group Number (optional)
		if (BroadworksSettings.getInstance().mONEAppConfig.VF_GrNumChangeAllowed) {
			// Group, department and enterprise numbers are offered only when the configuration
			// allows changing to them, and the order of these checks sets the row order.
			mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_GroupNumber);
			mNumberTypes.add(ONEAppConfig.A_VF_GroupNumber);
		}
		// Department Number (optional)
		if (BroadworksSettings.getInstance().mONEAppConfig.VF_DepNumChangeAllowed) {
			mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_DepartmentNumber);
			mNumberTypes.add(ONEAppConfig.A_VF_DepartmentNumber);
		}
		// Enterprise Number (optional)
		if (BroadworksSettings.getInstance().mONEAppConfig.VF_EntNumChangeAllowed) {
			mNumbers.add(BroadworksSettings.getInstance().mONEAppConfig.VF_EnterpriseNumber);
			mNumberTypes.add(ONEAppConfig.A_VF_EnterpriseNumber);
		}

		// hide CIDB switch since using list instead
		Switch mSwitch = findViewById(R.id.setting_cidb_switch);
		// The switch and its description stay in the layout but are hidden, and updateViewValues
		// still keeps the switch's checked state and listener in step.
		TextView mTextView = findViewById(R.id.setting_cidb_description);
		if (mTextView != null) {
			mTextView.setVisibility(View.GONE);
		}
		if (mSwitch != null) {
			mSwitch.setVisibility(View.GONE);
		}

		if (mIsMobile) {
			actionBar.setTitle(R.string.settings_clid_mobile);
			mTextView = (TextView) findViewById(R.id.description_for_clid);
			if (mTextView != null) {
				mTextView.setText(R.string.description_for_clid_mobile);
            }
			mTextView = findViewById(R.id.settings_clid_header);
			if (mTextView != null) {
				mTextView.setText(R.string.settings_clid_mobile);
			}
		}
		else {
			actionBar.setTitle(R.string.settings_clid_fixed);
		}

		// The adapter wraps mNumbers itself, so the list order built above is the row order, and
		// the index passed to onItemClick indexes both mNumbers and mNumberTypes.
		mAdapter = new CLIDAdapter(this, mNumbers);
		ListView mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mTextView = findViewById(R.id.account_copyright_notice);
		if (mTextView != null) {
			mTextView.setText(Preferences.getInstance().getAppName());
		}
	}

	/**
	 * Runs when the switch is toggled. The local blocking setting changes first, then the write
	 * task sends it. On failure a snackbar is shown and refresh() is called; on success only the
	 * progress dialog closes.
	 */
	CompoundButton.OnCheckedChangeListener switchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.d(TAG, "cidb_switch(), isChecked changed to: " + isChecked);
			String progressStr = getString(R.string.progress_setting_cidb_off);
			if (isChecked) {
				progressStr = getString(R.string.progress_setting_cidb_on);
			}
			BroadworksSettings.getInstance().setIsActive("Calling Line ID Delivery Blocking", isChecked);
			mProgressDialog = ProgressDialog.show(mContext, null, progressStr, true);
			XSIActionsWriteSettingsTask xsiActionsWriteSettingsTask = new XSIActionsWriteSettingsTask() {
				@Override
				protected void onPostExecute(String error) {
					super.onPostExecute(error);

					mProgressDialog.dismiss();
					mProgressDialog = null;

					if (error != null) {
						Log.d(TAG, "error changing CIDB active: " + error);
						View rootView = findViewById(android.R.id.content);
						if (rootView != null) {
							Snackbar.make(rootView, getString(R.string.error_changing_clid_failed), Snackbar.LENGTH_LONG).show();
						}
						refresh();
					}

          }
      };
      xsiActionsWriteSettingsTask.execute("Calling Line ID Delivery Blocking");
    }
  };

	// ----------------------------------------------------------------------------------
	// View
	// ----------------------------------------------------------------------------------

	private void updateViewValues() {
		Switch mSwitch = (Switch) findViewById(R.id.setting_cidb_switch);
		if (mSwitch != null) {
			// The listener is detached before setChecked so this programmatic update does not fire
			// switchCheckedChangeListener and start a server write.
			mSwitch.setOnCheckedChangeListener(null);
			mSwitch.setChecked(BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking"));
                mSwitch.setOnCheckedChangeListener(switchCheckedChangeListener);
            }

		mSelectedPosition = -1;
		String callingLineIdPhoneNumber = "";
		if (mIsMobile) {
			callingLineIdPhoneNumber = BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(this, "CLID_Mobile");
		} else {
			callingLineIdPhoneNumber = BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(this, "CLID_Fixed");
		}
		// check anonymous
		if ((!mIsMobile) && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
			// On the fixed screen, active blocking selects the anonymous row at index 0 before any
			// number match is tried.
			if (BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking")) {
				mSelectedPosition = 0;
			}
		}
		// Otherwise the first row whose number equals the stored caller ID wins. For example, with
		// rows ["", "111", "222"], blocking inactive and a stored "222", the loop gives 2. No
		// match leaves -1.
		if (mSelectedPosition == -1) {
			if (callingLineIdPhoneNumber != null) {
				for (int i = 0; i < mNumbers.size(); i++) {
					if (mSelectedPosition == -1) {
						if (callingLineIdPhoneNumber.equals(mNumbers.get(i))) {
							mSelectedPosition = i;
						}
					}
				}
			}
		}

		Log.d(TAG, "updateViewValues(), mIsMobile: " + mIsMobile);
		Log.d(TAG, "updateViewValues(), isAssigned(BroadWorksService.kCIDB): " + BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking"));
		if (BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
			Log.d(TAG, "updateViewValues(), isActive(BroadWorksService.kCIDB): " + BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking"));
		}
		Log.d(TAG, "updateViewValues(), callingLineIdPhoneNumber: " + callingLineIdPhoneNumber + ", mSelectedPosition: " + mSelectedPosition);
		for (int i = 0; i < mNumbers.size(); i++) {
			Log.d(TAG, "updateViewValues(), mNumbers[" + i + "]: " + mNumbers.get(i) + "(" + mNumberTypes.get(i) + ")" + (mSelectedPosition == i ? " <--" : ""));
		}

		TextView mTextView = (TextView) findViewById(R.id.description_for_clid);
		if (mTextView != null) {
			// The original text is captured only once, before it can be overwritten, so a later
			// valid selection can restore it.
			if (mDescription == null) {
				mDescription = mTextView.getText();
			}
			if (mSelectedPosition != -1) {
				mTextView.setText(mDescription);
			} else {
				mTextView.setText(R.string.error_invalid_callingLineIdPhoneNumber);
            }
        }
        // Redraws the rows so getView places the checkmark at the new mSelectedPosition.
        mAdapter.notifyDataSetChanged();
    }

	// ----------------------------------------------------------------------------------
	// Responding to Broadcasts
	// ----------------------------------------------------------------------------------

	/**
	 * Our broadcast receiver to receive broadcast notifications that our XSI settings state has changed
	 *
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String eventData = intent.getStringExtra(("eventData"));
            String userId = intent.getStringExtra("userId");

            // broadcast from action?
            if ("BroadcastFromXSIActions".equals(action)) {
                // Action broadcasts refresh the view only when their eventData is
                // "PersonalAssistant"; all others are ignored.
                String appName = "PersonalAssistant";
                if (appName.equals(eventData)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + error);
                    updateViewValues();
				}
            }
            // broadcast from event service?
			if ("BroadcastFromXSIEvents".equals(action)) {
                // Event broadcasts refresh the view only when their userId is the logged-in user's
                // name.
                String myUserId = Preferences.getInstance().getUsername();
                if (myUserId.equals(userId)) {
                    Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + error);
                    updateViewValues();
                }
			}
		}
    };

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // refresh view
        updateViewValues();
        // register broadcast
        IntentFilter mIntentFilter = new IntentFilter("BroadcastFromXSIEvents");
        // The view is refreshed before the receiver is registered, so it reflects current settings
        // even if no broadcast arrives. onPause unregisters the receiver, so each registration is
        // paired with an unregistration.
        mIntentFilter.addAction("BroadcastFromXSIActions");
        registerReceiver(updateReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // unregister broadcast
        unregisterReceiver(updateReceiver);
    }

    // ----------------------------------------------------------------------------------
    // Listview
    // ----------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> _av, View _v, final int _index, final long _id) {
        Log.d(TAG, "Listview, onItemClick: " + _index);
        if ((!mIsMobile) && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
            BroadworksSettings.getInstance().isActive("Calling Line ID Delivery Blocking");
        }

        // selecting the first entry (anonymous) turns CIDB on, any other entry turns it off
        if ((!mIsMobile) && BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking")) {
            // Index 0 is the anonymous row here, so tapping it makes blocking active and tapping
            // any other row makes it inactive. The local setting changes before the write task
            // sends it.
            BroadworksSettings.getInstance().setIsActive("Calling Line ID Delivery Blocking", _index == 0);
            new XSIActionsWriteSettingsTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);
                    // On failure refresh() is called. On success the activity closes only for the
                    // anonymous row, because other rows close after the number write below.
                    if (error != null) {
                        Log.d(TAG, "error changing CIDB active: " + error);
                        View rootView = findViewById(android.R.id.content);
                        if (rootView != null) {
                            Snackbar.make(rootView, getString(R.string.error_changing_clid_failed), Snackbar.LENGTH_LONG).show();
                        }
                        refresh();
                    }
                    else if (_index == 0) {
                        finish();
                    }
                }
            }.execute("Calling Line ID Delivery Blocking");
        }

        // A number write is needed for the mobile CLID, or for any non-anonymous row on a fixed
        // CLID. Picking the anonymous row needs only the CIDB write above, so the activity closes
        // once that write succeeds.
        if ( (mIsMobile) || !BroadworksSettings.getInstance().isAssigned("Calling Line ID Delivery Blocking") || (_index != 0)) {
            // For a non-anonymous fixed row with blocking assigned, this runs alongside the
            // blocking write above, so two server writes are in flight at once. The type sent
            // follows mCLID_type, which agrees with mIsMobile.
            final String numberType = mCLID_type.equals("CLID_Mobile") ? "MOBILE" : "FIXED";
            mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.settings_clid_changing_clid_message), true);
            ONEAppServicePutTask mONEAppServicePutTask = new ONEAppServicePutTask() {
                @Override
                protected void onPostExecute(String error) {
                    super.onPostExecute(error);

                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                    // On failure the stored number is left as it was, and the redraw keeps the
                    // checkmark on the previously loaded row.
                    if (error != null) {
                        Log.d(TAG, "error changing CLID (" + numberType + "): " + error);
                        View rootView = findViewById(android.R.id.content);
                        if (rootView != null) {
                            Snackbar.make(rootView, getString(R.string.error_changing_clid_failed), Snackbar.LENGTH_LONG).show();
                        }
                        mAdapter.notifyDataSetChanged();
                        refresh();
                    }
                    else {
                        // The log shows the old number. The local copy takes the tapped row's
                        // number only after the server has accepted it.
                        Log.d(TAG, "callingLineIdPhoneNumber for " + mCLID_type + " is now: " + BroadworksSettings.getInstance().mONEAppConfig.getCallingLineIdPhoneNumber(mContext, mCLID_type));
                        BroadworksSettings.getInstance().mONEAppConfig.setCallingLineIdPhoneNumber(mContext, mCLID_type, mNumbers.get(_index));
                        finish();
                    }
                }
            };
            mONEAppServicePutTask.execute(numberType, mNumbers.get(_index));
        }
        // mSelectedPosition is not changed on a tap, so this redraw keeps the checkmark where
        // updateViewValues last put it.
        mAdapter.notifyDataSetChanged();
    }

	// adapter
    public class CLIDAdapter extends ArrayAdapter<String> {
        public CLIDAdapter(Context applicationContext, List<String> _numbers) {
            super(applicationContext, R.layout.contactdetail_presence_row, _numbers);
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String s = null;

		// An empty number at row 0 is the anonymous entry and shows the private label. Every other
		// row shows its translated type key followed by the number in parentheses, e.g. the type
		// text then " (111)".
		if ((position == 0) && (mNumbers.get(position).length() == 0)) {
			s = getString(R.string.settings_clid_private);
		}
		else {
			s = Translator.getInstance().getString(mNumberTypes.get(position)) + " (" + mNumbers.get(position) + ")";
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Recycled row views are reused, with only their text and checkmark reset below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.setting_commpilot_express_row, parent, false);
		}
        ImageView mCheckmark = (ImageView) convertView.findViewById(R.id.setting_commpilot_express_checkmark);
        TextView mTextView = (TextView) convertView.findViewById(R.id.setting_commpilot_express_name);
        mTextView.setText(s);
        if (mSelectedPosition == position) {
            mCheckmark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkmark's space, so the row text lines up
            // whether or not the row is checked.
            mCheckmark.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
  }

}
