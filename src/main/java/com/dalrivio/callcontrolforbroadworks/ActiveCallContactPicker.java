/*
 * Shows a contact picker during an active call: the user either searches directory contacts in a
 * list or types a number on a bottom-sheet keypad, and the chosen number is then called or
 * blind-transferred through Calls. The public mode field chooses the action bar title, the keypad
 * icon, whether the keypad starts open, and whether the number is transferred or called. The list
 * is fed by LiveData from DirectoryDetailsViewModel, queried with mSourceQuery (source filter set
 * by the tab and preferences) followed by mSearchQuery (search terms). requeryLiveData swaps that
 * LiveData whenever either part changes. Choosing a contact row opens ContactDetailActivity and
 * dials the number it returns, and both paths pop this fragment off the back stack afterwards.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetailsViewModel;
import com.simplecityapps.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so the list adapter, which receives this fragment in
 * onCreateView, can send row taps to onClick.
 */
public class ActiveCallContactPicker extends Fragment implements View.OnClickListener {
    private static final String TAG = MainActivity.TAG_PREFIX + ActiveCallContactPicker.class.getSimpleName();

    /**
     * Compared with the ActiveCallNewActivity.PickerMode* constants in onCreateView, keypad_click
     * and onActivityResult, so it has to be set before the view is created.
     */
    public int mode;

    private DirectoryDetailsViewModel mViewModel;
    /**
     * Paired with mLiveData: it is the observer attached to the current LiveData, and it is
     * detached before mLiveData is replaced so the old query stops feeding the adapter.
     */
    private Observer mObserver;
    private LiveData<List<DirectoryDetails>> mLiveData;
    /**
     * A parenthesised OR of source filters with a trailing space, for example "(" +
     * AV_filter_enterprise + " OR " + AV_filter_personal + ") ", placed in front of mSearchQuery.
     */
    private String mSourceQuery;
    /**
     * Either empty or of the form " AND (searchdata like '%a%' AND searchdata like '%b%')", which
     * narrows the source filter.
     */
    private String mSearchQuery;

    public String callId = null;
    /**
     * Digits typed on the keypad; shown in keypad_number_label and used by the call button.
     */
    public String mNumber = "";
    public FastScrollRecyclerView mRecyclerView;
    private ContactsFragmentRecyclerViewAdapter mRecyclerViewAdapter;

    /**
     * The framework SearchView from the layout. It is hidden during view creation, and the action
     * bar uses the AppCompat mSearchView instead.
     */
    private android.widget.SearchView search_button;

    private ActionBar mBar;

    private SearchView mSearchView;
    private FloatingActionButton mFab;
    private TabLayout mTabLayout;
    private LinearLayout activecall_keypad;
    /**
     * Stays null when the layout has no keypad, which is why the fab click checks it.
     */
    BottomSheetBehavior activecall_keypad_SheetBehavior;
    private TextView keypad_number_label;

    @Override
    public View onCreateView(LayoutInflater  inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Reset so a recreated view starts with an empty number rather than one left from an
        // earlier view.
        mNumber = "";

        View view = inflater.inflate(R.layout.activecall_contactpicker, container, false);

        // Digit keys are wired by their frame ids so the whole frame takes the tap; keypad_click
        // accepts both the frame id and the inner button id.
        setButtonOnClickListener(view, R.id.keypad_one_button_frame);
        setButtonOnClickListener(view, R.id.keypad_two_button_frame);
        setButtonOnClickListener(view, R.id.keypad_three_button_frame);
        setButtonOnClickListener(view, R.id.keypad_four_button_frame);
        setButtonOnClickListener(view, R.id.keypad_five_button_frame);
        setButtonOnClickListener(view, R.id.keypad_six_button_frame);
        setButtonOnClickListener(view, R.id.keypad_seven_button_frame);
        setButtonOnClickListener(view, R.id.keypad_eight_button_frame);
        setButtonOnClickListener(view, R.id.keypad_nine_button_frame);
        setButtonOnClickListener(view, R.id.keypad_star_button);
        setButtonOnClickListener(view, R.id.keypad_zero_button_frame);
        setButtonOnClickListener(view, R.id.keypad_hash_button);

        keypad_number_label = view.findViewById(R.id.keypad_number_label);
        if(null != keypad_number_label){
            keypad_number_label.setText(mNumber);
        }

        setButtonOnClickListener(view, R.id.keypad_call);
        setButtonOnClickListener(view, R.id.keypad_delete_button);

        TextView title;
        title = view.findViewById(R.id.activecall_title);

        // The host must be an AppCompatActivity with a support action bar, since the result is
        // cast and then used without a null check.
        mBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        mBar.show();
        // Blind transfer swaps the call icon on the keypad for the forward icon.
        if (mode == ActiveCallNewActivity.PickerModeBlindTransfer) {
            mBar.setTitle(R.string.activecall_contactpicker_blind_transfer);

            ImageButton imageButton = view.findViewById(R.id.keypad_call);
            if(null != imageButton){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.activecall_forward));
            }
        } else if ((mode == ActiveCallNewActivity.PickerModeAddCall) ||
                (mode == ActiveCallNewActivity.PickerModeKeypad)) {
            mBar.setTitle(R.string.activecall_contactpicker_add);
        } else {
            mBar.setTitle(R.string.app_name_in_footer);
        }
        // Needed so onCreateOptionsMenu runs and installs the action bar search view.
        setHasOptionsMenu(true);

        title.setVisibility(View.GONE);

        activecall_keypad = view.findViewById(R.id.activecall_keypad);
        if (activecall_keypad != null) {
            // get the bottom sheet view
            activecall_keypad_SheetBehavior = BottomSheetBehavior.from(activecall_keypad);

            // Keypad mode opens the sheet right away; the other modes start hidden and the fab
            // reveals it.
            if (mode == ActiveCallNewActivity.PickerModeKeypad) {
                activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
            activecall_keypad_SheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // BottomSheetBehavior state values: 1 dragging, 2
                    // settling, 3 expanded, 4 collapsed, 5 hidden.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        Log.d(TAG, "onStateChanged(), newState: STATE_DRAGGING (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_SETTLING) {
                        Log.d(TAG, "onStateChanged(), newState: STATE_SETTLING (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        Log.d(TAG, "onStateChanged(), newState: STATE_EXPANDED (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        Log.d(TAG, "onStateChanged(), newState: STATE_HIDDEN (" + newState + ")");
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        Log.d(TAG, "onStateChanged(), newState: STATE_COLLAPSED (" + newState + ")");
                        // A collapsed state is turned into hidden, so the sheet is either fully
                        // open or gone, and dragging it down dismisses it.
                        activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    } else {
                        Log.d(TAG, "onStateChanged(), newState: " + newState);
                    }
                }
                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
        }

        mTabLayout = view.findViewById(R.id.tabs);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected(), position: " + tab.getPosition());
                // Rebuilds the source filter for the chosen tab. Tab 1 uses the phone filter
                // alone; any other tab uses enterprise, plus personal and group when the
                // preferences enable them.
                mSourceQuery = "(";
                if (tab.getPosition() == 1) {
                    mSourceQuery += DirectoryDetails.AV_filter_phone;
                } else {
                    mSourceQuery += DirectoryDetails.AV_filter_enterprise;
                    if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
                        mSourceQuery += " OR " + DirectoryDetails.AV_filter_personal;
                    }
                    if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
                        mSourceQuery += " OR " + DirectoryDetails.AV_filter_group;
                    }
                }
                mSourceQuery += ") ";

                Log.d(TAG, "mTabLayout.onTabSelected() " + tab.getText() + ", mSourceQuery: " + mSourceQuery);
                // The current search terms are kept, so switching tabs re-filters the same search.
                requeryLiveData(mSourceQuery + mSearchQuery);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabUnselected(), position: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabReselected(), position: " + tab.getPosition());
            }
        });

        mFab = view.findViewById(R.id.fab);
        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activecall_keypad_SheetBehavior != null) {
                        Log.d(TAG, "mFab.onClick(), showing keypad");
                        activecall_keypad_SheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        Log.e(TAG, "mFab.onClick(), activecall_keypad_SheetBehavior is null!");
                    }
                }
            });
        }

        search_button = view.findViewById(R.id.search);
        search_button.setOnQueryTextListener(mOnQueryTextListener);
        search_button.setOnClickListener(mOnClickListener);
        search_button.setQueryHint("lala");

        // The initial filter matches the non-phone tab. With both preferences on it is "(" +
        // enterprise + " OR " + personal + " OR " + group + ") ".
        mSourceQuery =
                "(" +
                        DirectoryDetails.AV_filter_enterprise;
        if (Preferences.getInstance(getContext()).shouldIncludePersonalContacts()) {
            mSourceQuery += " OR " + DirectoryDetails.AV_filter_personal;
        }
        if (Preferences.getInstance(getContext()).shouldIncludeCommonContacts()) {
            mSourceQuery += " OR " + DirectoryDetails.AV_filter_group;
        }

        mSourceQuery += ") ";

        // Starts with no search terms, so the first query is the source filter alone.
        mSearchQuery = "";

        // The layout search widget is collapsed to its icon and hidden; searching then happens in
        // the action bar.
        search_button = view.findViewById(R.id.search);
        if (null != search_button) {
            search_button.onActionViewExpanded();
            search_button.setIconified(true);
            search_button.setVisibility(View.GONE);
        }

        // Drops the focus that onActionViewExpanded may have given the widget, 300 ms after view
        // creation; the runnable reads the field when it runs.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        search_button.clearFocus();
                    }
                },
                300);

        Context context = view.getContext();
        mRecyclerView = view.findViewById(R.id.list);

        // Scoped to the activity, so the ViewModel outlives this fragment's view and is shared
        // with other fragments of that activity.
        mViewModel = ViewModelProviders.of(getActivity()).get(DirectoryDetailsViewModel.class);
        // Not attached here; onResume attaches it to mLiveData.
        mObserver =
                new Observer<List<DirectoryDetails>>() {
                    @Override
                    public void onChanged(List<DirectoryDetails> directory) {
                        Log.d(TAG, "onCreateView(), onChanged() - directory.size(): " + directory.size());
                        // In case of any changes
                        // Update the UI
                        mRecyclerViewAdapter.addItems(directory);
                    }
                };

        // The query combines the filter string with the sort order from Preferences.
        mLiveData = mViewModel.getEnterpriseDirectory(mSourceQuery + mSearchQuery, Preferences.getInstance(getContext()).getSortOrder());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The adapter starts empty, and the observer fills it with addItems when the LiveData
        // emits.
        List<DirectoryDetails> dummyEnterpriseDirectory = new ArrayList<>();

        mRecyclerViewAdapter = new ContactsFragmentRecyclerViewAdapter(getContext(), dummyEnterpriseDirectory, this, R.layout.contact_fragment_row);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);
        // The adapter's mIsScrolling flag follows the fast-scroll state, and a full
        // notifyDataSetChanged on stop rebinds every row shown during the scroll.
        mRecyclerView.setOnFastScrollStateChangeListener(new OnFastScrollStateChangeListener() {
            @Override
            public void onFastScrollStart() {
                mRecyclerViewAdapter.mIsScrolling = true;
            }
            @Override
            public void onFastScrollStop() {
                mRecyclerViewAdapter.mIsScrolling = false;
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Attaches keypad_click when the id resolves to a Button, ImageButton or FrameLayout. Other
     * view types get no listener, a missing id is only logged, and a null view does nothing.
     */
    void setButtonOnClickListener(View view, int id) {
        if(null != view) {
            View object = view.findViewById(id);

            if (null != object) {
                if (object instanceof Button) {
                    ((Button)object).setOnClickListener(this::keypad_click);
                } else
                if (object instanceof ImageButton) {
                    ((ImageButton)object).setOnClickListener(this::keypad_click);
                } else
                if (object instanceof android.widget.FrameLayout) {
                    ((android.widget.FrameLayout)object).setOnClickListener(this::keypad_click);
                }

            } else {
                Log.e(TAG, "setButtonOnClickListener() - could not find id " + id);
            }
        }
    }

    /**
     * Maps the tapped view's id to an action in an if-chain where the first match wins. Tapping 1,
     * 2, 3 gives "123", and delete then gives "12". The label is refreshed at the end for every
     * branch.
     */
    public void keypad_click(View view) {
        if ((view.getId() == R.id.keypad_one_button) ||
            (view.getId() == R.id.keypad_one_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_one_button");
            mNumber += "1";
        } else
        if ((view.getId() == R.id.keypad_two_button) ||
            (view.getId() == R.id.keypad_two_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_two_button");
            mNumber += "2";
        } else
        if ((view.getId() == R.id.keypad_three_button) ||
            (view.getId() == R.id.keypad_three_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_three_button");
            mNumber += "3";
        } else
        if ((view.getId() == R.id.keypad_four_button) ||
            (view.getId() == R.id.keypad_four_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_four_button");
            mNumber += "4";
        } else
        if ((view.getId() == R.id.keypad_five_button) ||
            (view.getId() == R.id.keypad_five_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_five_button");
            mNumber += "5";
        } else
        if ((view.getId() == R.id.keypad_six_button) ||
            (view.getId() == R.id.keypad_six_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_six_button");
            mNumber += "6";
        } else
        if ((view.getId() == R.id.keypad_seven_button) ||
            (view.getId() == R.id.keypad_seven_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_seven_button");
            mNumber += "7";
        } else
        if ((view.getId() == R.id.keypad_eight_button) ||
            (view.getId() == R.id.keypad_eight_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_eight_button");
            mNumber += "8";
        } else
        if ((view.getId() == R.id.keypad_nine_button) ||
            (view.getId() == R.id.keypad_nine_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_nine_button");
            mNumber += "9";
        } else
        if ((view.getId() == R.id.keypad_zero_button) ||
            (view.getId() == R.id.keypad_zero_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_zero_button" + " || view.getId() == R.id.keypad_one_button_frame");
            mNumber += "0";
        } else
        if (view.getId() == R.id.keypad_star_button) {
            Log.d(TAG, "keypad_click(), keypad_star_button");
            mNumber += "*";
        } else
        if ((view.getId() == R.id.keypad_hash_button) ||
            (view.getId() == R.id.keypad_one_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_hash_button");
            mNumber += "#";
        } else
        if ((view.getId() == R.id.keypad_delete_button) ||
            (view.getId() == R.id.keypad_one_button_frame)) {
            Log.d(TAG, "keypad_click(), keypad_delete_button");
            // The length check makes delete on an empty number a no-op instead of calling
            // substring(0, -1).
            if (mNumber.length() > 0) {
                mNumber = mNumber.substring(0, mNumber.length() - 1);
            }
        } else
        if (view.getId() == R.id.keypad_call) {
            Log.d(TAG, "keypad_click(), keypad_call");

            // A non-empty number is transferred in blind-transfer mode and called otherwise. It is
            // then saved as the last called number, and the picker is popped.
            if ((null != mNumber) && (mNumber.length() > 0)) {
                if (mode == ActiveCallNewActivity.PickerModeBlindTransfer) {
                    Log.d(TAG, "keypad_click(), transferring to " + mNumber);
                    Calls.getInstance().transfer(mNumber, getActivity());
                } else {
                    Log.d(TAG, "keypad_click(), calling " + mNumber);
                    Calls.getInstance().call(mNumber, getActivity());
                }
                Preferences.getInstance().setLastCalledNumber(mNumber);
                getParentFragmentManager().popBackStack();
            } else {
                // With an empty number, the call button only loads the last called number into the
                // field; pressing it again dials that number.
                mNumber = Preferences.getInstance().getLastCalledNumber();
            }
        } else {
            // Ids not matched above end up here and change nothing except the label refresh below.
            Log.d(TAG, "button_click(), unregistered button, id: " + view.getId() + ", tag: " + view.getTag());
        }
        if (null != keypad_number_label) {
            keypad_number_label.setText(mNumber);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu()");

        // Clears items already in the menu before this fragment inflates its own, so the menu ends
        // up with only the contact picker items.
        if (null != menu) {
            menu.clear();
        }

        inflater.inflate(R.menu.contactpicker, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The menu item's action view must be an AppCompat SearchView, or this cast fails.
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(onQueryTextListener);
        // The fab is hidden when search opens and shown again when the query field loses focus.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean inFocus) {
                Log.d(TAG, "onFocusChange(), hasFocus: " + inFocus);

                if (!inFocus) {
                    mFab.show();
                }
            }});

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "setOnSearchClickListener.onClick()");
                mFab.hide();
            }
        });
    }

    /**
     * Listener for the layout SearchView; it builds mSearchQuery the same way as
     * onQueryTextListener below.
     */
    private android.widget.SearchView.OnQueryTextListener mOnQueryTextListener =
            new android.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.d(TAG, "onQueryTextSubmit(), query = " + query);

                    // Returning false leaves submit to the default handling, since filtering
                    // already happens on each text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.d(TAG, "onQueryTextSubmit(), newText = " + newText);

                    mSearchQuery = "";
                    if (newText != null && newText.length() > 0) {
                        // Splitting on runs of non-word characters separates terms. "ann smith"
                        // becomes " AND (searchdata like '%ann%' AND searchdata like '%smith%')".
                        // A leading space gives an empty first term, whose '%%' pattern matches
                        // every row.
                        String[] values = newText.split("\\W+");
                        if (values != null && values.length > 0) {

                            mSearchQuery += " AND ";
                            for (int i = 0; i < values.length; i++) {
                                mSearchQuery += (i == 0 ? "(" : " AND ");
                                mSearchQuery += "searchdata like '%" + values[i] + "%'";
                            }
                            mSearchQuery += ")";
                        }
                    }

                    // Cleared text leaves mSearchQuery empty, so the list falls back to the source
                    // filter alone.
                    requeryLiveData(mSourceQuery + mSearchQuery);
                    return true;
                }
            };

    /**
     * Listener for the action bar SearchView, set in onCreateOptionsMenu; the filter is rebuilt on
     * every text change.
     */
    private SearchView.OnQueryTextListener onQueryTextListener =
            new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    Log.d(TAG, "onQueryTextSubmit(), s = " + s);

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    Log.d(TAG, "onQueryTextChange(), s = " + s);

                    mSearchQuery = "";
                    if (s != null && s.length() > 0) {
                        // Same term splitting as above, for example "bob" becomes " AND
                        // (searchdata like '%bob%')".
                        String[] values = s.split("\\W+");
                        if (values != null && values.length > 0) {

                            mSearchQuery += " AND ";
                            for (int i = 0; i < values.length; i++) {
                                mSearchQuery += (i == 0 ? "(" : " AND ");
                                mSearchQuery += "searchdata like '%" + values[i] + "%'";
                            }
                            mSearchQuery += ")";
                        }
                    }

                    requeryLiveData(mSourceQuery + mSearchQuery);
                    return true;
                }
            };

    /**
     * Tapping the layout widget moves focus to the action bar SearchView, which is null until
     * onCreateOptionsMenu has run.
     */
    private View.OnClickListener mOnClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick()");
                    mSearchView.requestFocus();
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // onPause sets mObserver to null, so after a pause this step is skipped and the requery
        // below creates a new observer.
        if (mObserver != null) {
            if (mLiveData != null) {
                mLiveData.observe(this, mObserver);
            }
        }

        IntentFilter filter = new IntentFilter("FromContactsUtil");
        // Re-fetches with the latest filter parts. This only takes effect if requeryLiveData finds
        // the fragment added and visible.
        requeryLiveData(mSourceQuery + mSearchQuery);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        // Detaching stops list updates while paused, and nulling the field stops onResume or
        // requeryLiveData from removing it a second time.
        if (mObserver != null) {
            mLiveData.removeObserver(mObserver);
        }
        mObserver = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // Hides the action bar shown in onCreateView.
        mBar.hide();
    }

    /**
     * List rows carry their DirectoryDetails as the view tag. A tagged tap opens
     * ContactDetailActivity in picker mode with the userId and the current mode, and its result
     * comes back to onActivityResult with request code 0. Plain buttons are only logged.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null && v.getTag() instanceof DirectoryDetails) {
            DirectoryDetails details = (DirectoryDetails) v.getTag();
            Log.d(TAG, "onClick(), details = " + details.toString());
            Log.d(TAG, "onClick(), userId = " + details.userId);
            Log.d(TAG, "onClick(), source = " + details.source);

            Bundle bundle = new Bundle();

            Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
            bundle.putString("userId", details.userId);

            bundle.putBoolean("pickermode", true);
            bundle.putInt("pickeraction", mode);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0, bundle);
        } else if (v instanceof Button) {
            Button b = (Button) v;

            Log.d(TAG, "keypad_click() " + b.getText());

        } else {
            Log.d(TAG, "onClick() - unknown v");
        }
    }

    /**
     * On RESULT_OK the "number" extra is transferred or called according to mode, and the picker
     * is popped. Without data the number stays null and is passed on as is. Any other result
     * leaves the picker open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK == resultCode) {
            String number = null;
            if (null != data) {
                number = data.getStringExtra("number");
            }

            Log.d(TAG, "onActivityResult(), resultCode: OK (" + resultCode + "), number:" + number);

            if (mode == ActiveCallNewActivity.PickerModeBlindTransfer) {
                Calls.getInstance().transfer(number, getActivity());
            } else {
                Calls.getInstance().call(number, getActivity());
            }
            getParentFragmentManager().popBackStack();
        } else {
            Log.d(TAG, "onActivityResult(), resultCode: " + resultCode + ", doing nothing");
        }
    }

    /**
     * Called on tab changes, search text changes and onResume. When the fragment is added and
     * visible, it detaches the observer from the old LiveData, fetches a new one for the query and
     * sort order, and attaches a fresh observer. Otherwise nothing happens, but mSourceQuery and
     * mSearchQuery still hold the latest parts for the next call.
     */
    void requeryLiveData(String queryString) {
        Log.d(TAG, "requeryLiveData(), query: " + queryString);

        if (isAdded() && isVisible()) {
            if (mObserver != null) {
                mLiveData.removeObserver(mObserver);
            }
            mObserver = null;

            mLiveData = mViewModel.getEnterpriseDirectory(queryString, Preferences.getInstance(getContext()).getSortOrder());

            mObserver =
                    new Observer<List<DirectoryDetails>>() {
                        @Override
                        public void onChanged(List<DirectoryDetails> directory) {
                            Log.d(TAG, "requeryLiveData(), onChanged() - directory.isEmpty(): " + directory.isEmpty());
                            // In case of any changes
                            // Update the UI
                            mRecyclerViewAdapter.addItems(directory);
                        }
                    };

            // Observing with this fragment as lifecycle owner ties delivery to its lifecycle, so
            // updates stop once it is destroyed.
            mLiveData.observe(this, mObserver);
        }
    }
}
