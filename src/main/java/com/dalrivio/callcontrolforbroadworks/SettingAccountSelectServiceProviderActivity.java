/*
 * Lets the user pick a service provider from a list built from the providers in
 * BroadworksSettings, with an "other" row appended last. On create, the provider name stored in
 * Preferences picks the checked row; if that name is not in the list, "other" is checked and saved
 * instead. Tapping a listed provider saves its name and copies its host, XSI action and event
 * prefixes, domain and group filter into Preferences. Tapping "other" saves that name and clears
 * the prefixes and domain, and either tap then closes the activity.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

public class SettingAccountSelectServiceProviderActivity extends CCBWActivity {
    String TAG = "ccbw.SettingAccountSelectServiceProviderActivity";
    ArrayList<String> mServiceproviders = null;
    ArrayAdapter<String> mAdapter;
    int mSelectedProviderIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set on the base class before its onCreate runs, so the base class's own TAG field
        // carries this activity's tag.
        super.TAG = TAG;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_serviceprovider);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.serviceprovider_list_header);

        // Rows follow provider order, so row i maps to mCCBWServiceProviders.get(i), and the
        // "other" row always sits at an index equal to the provider count.
        mServiceproviders = new ArrayList<String>();
        if (BroadworksSettings.getInstance().mCCBWServiceProviders != null) {
            for (int i = 0; i < BroadworksSettings.getInstance().mCCBWServiceProviders.size(); i++) {
                mServiceproviders.add(BroadworksSettings.getInstance().mCCBWServiceProviders.get(i).providername);
                if (Preferences.getInstance().getServiceProvider().equals(BroadworksSettings.getInstance().mCCBWServiceProviders.get(i).providername)) {
                    mSelectedProviderIndex = i;
                }
            }
        }
        mServiceproviders.add(getString(R.string.serviceprovider_list_other));

        // The checked row is the first list entry equal to the stored name. Example: providers A
        // and B give [A, B, other]; a stored "B" selects 1, while a stored "C" finds nothing, so
        // row 2 ("other") is checked and "other" is written back to Preferences.
        if ((mSelectedProviderIndex = mServiceproviders.indexOf(Preferences.getInstance().getServiceProvider())) < 0) {
            mSelectedProviderIndex = mServiceproviders.indexOf(getString(R.string.serviceprovider_list_other));
            Preferences.getInstance().setServiceProvider(getString(R.string.serviceprovider_list_other));
        }

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, mServiceproviders);
        // This adapter draws the rows, with a checkmark only on mSelectedProviderIndex.
        mAdapter = new ServiceProviderAdapter(this, mServiceproviders);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedProviderIndex = position;
                Preferences.getInstance().setServiceProvider(mServiceproviders.get(mSelectedProviderIndex));
                // Only positions below the provider count are real providers; the appended "other"
                // row falls to the else branch, which leaves the hostname unchanged.
                if (BroadworksSettings.getInstance().mCCBWServiceProviders != null
                        && mSelectedProviderIndex < BroadworksSettings.getInstance().mCCBWServiceProviders.size()) {
                    Preferences.getInstance().setHostname(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).BWXSPURL);
                    Preferences.getInstance().set_xsi_actions_prefix(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).xsi_actions);
                    Preferences.getInstance().set_xsi_events_prefix(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).xsi_events);
                    Preferences.getInstance().setDefaultDomain(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).domain);
                    Log.d(TAG, "setOnItemClickListener() - " + Preferences.getInstance().getServiceProvider() + ", " + Preferences.getInstance().getDefaultDomain() + ", " + Preferences.getInstance().getHostname() + ", groupfilter: " + BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).groupfilter);
                    // Picking a listed provider always turns off acceptance of invalid
                    // certificates.
                    Preferences.getInstance().setAllowInvalidCertificates(false);
                    Preferences.getInstance().setShouldFilterContactsOnGroupId(BroadworksSettings.getInstance().mCCBWServiceProviders.get(mSelectedProviderIndex).groupfilter);
                } else {
                    Preferences.getInstance().set_xsi_actions_prefix(null);
                    Preferences.getInstance().set_xsi_events_prefix(null);
                    Preferences.getInstance().setDefaultDomain(null);
                }
                finish();
            }
        });

        {
            // Shows the app name in the notice view when the layout has one.
            TextView notice = (TextView)findViewById(R.id.account_copyright_notice);
            if (notice != null) {
                notice.setText(Preferences.getInstance().getAppName());
            }
        }
    }

    /**
     * The checkmark state comes from the outer activity's mSelectedProviderIndex each time a row
     * is drawn.
     */
    public class ServiceProviderAdapter extends ArrayAdapter<String> {
        public ServiceProviderAdapter(Context context, ArrayList<String> serviceproviders) {
            super(context, R.layout.setting_serviceprovider_row, serviceproviders);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String provider = getItem(position);
            // Only the displayed text goes through Translator; the list keeps the untranslated
            // names, which are the ones compared with and saved to Preferences.
            provider = Translator.getInstance().getString(provider);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A recycled row is reused; otherwise one is inflated without attaching, since
            // ListView adds it to the parent itself.
            View rowView = convertView;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.setting_serviceprovider_row, parent, false);
            }

            ImageView imageView = (ImageView) rowView.findViewById(R.id.setting_serviceprovider_row_checkmark);
            TextView textView = (TextView) rowView.findViewById(R.id.setting_serviceprovider_row_name);
            textView.setText(provider);

            // INVISIBLE rather than GONE keeps the checkmark's space, so names stay aligned
            // whether checked or not.
            if (mSelectedProviderIndex == position) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }

}
