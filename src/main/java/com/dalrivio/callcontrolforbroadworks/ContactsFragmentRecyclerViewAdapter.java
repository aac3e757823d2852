/*
 * Binds a list of directory entries to contact rows in a fast-scroll RecyclerView, showing the
 * name, an optional photo, a coloured presence icon and a phone number. While binding a row
 * outside scrolling, it also asks for missing data: a call-state subscription when the hook status
 * is unknown, and a BlueCloud presence when none is stored. mIsScrolling, set from outside, gates
 * that work. addItems swaps the list and updates the expanded-row state before refreshing the
 * view.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudPresence;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.DirectoryDetails;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

/***********
 * ContactsFragmentRecyclerViewAdapter
 ***********/

public class ContactsFragmentRecyclerViewAdapter extends RecyclerView.Adapter<ContactsFragmentRecyclerViewAdapter.RecyclerViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private static final String TAG = MainActivity.TAG_PREFIX + ContactsFragmentRecyclerViewAdapter.class.getSimpleName();
    private ViewGroup mParent;

    /**
     * -1 means no row is expanded; mPreviouslyRowCount keeps the size of the last list passed to
     * addItems, so a new list can be compared with it.
     */
    private int mExpandedPosition = -1;
    private int mPreviouslyExpandedPosition = -1;
    private int mPreviouslyRowCount = -1;

    /**
     * Guards the expanded-position update in addItems.
     */
    private final Object lock = new Object();

    private Context mContext;
    private List<DirectoryDetails> mEnterpriseDirectory;

    private CCBWDatabase mDB;
    private View.OnClickListener onClickListener;

    private int mRowLayoutId;
    private boolean mFirstnameFirst;

    /**
     * While true, onBindViewHolder skips its log line, subscriptions and presence requests, so
     * rows bound during fast scrolling send no requests.
     */
    public boolean mIsScrolling;

    static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private final View mView;

        ImageView photo;
        ImageView presence_icon;
        TextView name;
        TextView number;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            mView = itemView;

            photo = itemView.findViewById(R.id.contact_fragment_row_photo);
            presence_icon = itemView.findViewById(R.id.contact_fragment_row_presence_icon);
            name = itemView.findViewById(R.id.contact_fragment_row_name);
            number = itemView.findViewById(R.id.contact_fragment_row_number);
        }
    }

    public ContactsFragmentRecyclerViewAdapter(Context context, List<DirectoryDetails> contacts, View.OnClickListener onClickListener, int rowLayoutId) {

        mEnterpriseDirectory = contacts;
        this.onClickListener = onClickListener;
        mContext = context;

        mDB = CCBWDatabase.getInstance(mContext);

        mIsScrolling = false;

        mExpandedPosition = -1;
        mPreviouslyExpandedPosition = -1;
        mPreviouslyRowCount = -1;

        mRowLayoutId = rowLayoutId;
        // An exact string compare against the stored sort order; any other value, null included,
        // selects the alternate sort name for section letters.
        mFirstnameFirst = "Firstname, LastName".equals(Preferences.getInstance(mContext).getSortOrder());

    }

    @Override
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the first character of the name the list is sorted by; the
        // chosen field must be non-null and non-empty.
        DirectoryDetails user = mEnterpriseDirectory.get(position);

        if (mFirstnameFirst) {
            return user.sortName.substring(0, 1);
        } else {
            return user.alternate_sortName.substring(0, 1);
        }
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        mParent = parent;

        View view = LayoutInflater.from(parent.getContext()).inflate(mRowLayoutId, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {

        Context context = holder.itemView.getContext();

        final DirectoryDetails details = mEnterpriseDirectory.get(position);

        holder.name.setText(details.displayName);

        // Icon
        if (holder.photo != null) {
            if (Preferences.getInstance().isVodafoneOne()) {
                holder.photo.setVisibility(View.GONE);
            } else {

                RoundedBitmapDrawable drawable = null;

                // Photos are looked up only when the contacts permission is granted, first by the
                // main number and then by the mobile number, with 80 as the last argument to
                // loadContactPhoto.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    if (details.number != null) {
                        drawable = ContactUtil.getInstance().loadContactPhoto(mContext, details.number, 80);
                    }
                    if (drawable == null && details.additionalDetails_mobile != null) {
                        drawable = ContactUtil.getInstance().loadContactPhoto(mContext, details.additionalDetails_mobile, 80);
                    }
                }

                if (drawable != null) {
                    // Rows are recycled, so a real photo first clears the tint an earlier fallback
                    // icon may have left, and the fallback sets its tint again.
                    holder.photo.clearColorFilter();
                    holder.photo.setImageDrawable(drawable);
                    holder.photo.setImageAlpha(255);
                } else {
                    holder.photo.setColorFilter(ContextCompat.getColor(context, R.color.primaryTintColor));
                    holder.photo.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_contacts));
                }
            }
        }

        if (details.isVirtualUser) {
            holder.presence_icon.setVisibility(View.INVISIBLE);
        } else {

            // Starting state for non-virtual users is the available icon in light grey, refined by
            // the checks below. Virtual users have the icon hidden, though the colour logic below
            // still runs on it.
            holder.presence_icon.setVisibility(View.VISIBLE);
            holder.presence_icon.setColorFilter(Color.LTGRAY);
            holder.presence_icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_available_yes));
        }

        // Precedence: any busy sign (dnd, pa_active, bc_active or off-hook) wins and shows red, or
        // the DND icon when dnd is set and the preference asks for it. Otherwise on-hook or an
        // Idle busy state gets the presence_available colour, a blocked or not-found status grey,
        // and "requested" light grey; any other status keeps the light grey start.
        if ((details.dnd || details.pa_active || details.bc_active || "Off-Hook".equals(details.hookStatus))) {

            if (details.dnd && Preferences.getInstance(mContext).useDNDPresenceIcon()) {

                holder.presence_icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_dnd));
                holder.presence_icon.setColorFilter(Color.TRANSPARENT);

            } else {

                holder.presence_icon.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_available_no));
                holder.presence_icon.setColorFilter(Color.RED);
            }

        } else if ("On-Hook".equals(details.hookStatus) || "Idle".equals(details.bc_BusyState)) {

            holder.presence_icon.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.presence_available, null));

        } else if ("Blocked by the users Privacy service".equals(details.hookStatus) || "Blocked".equals(details.hookStatus) || "not found".equals(details.hookStatus)) {

            holder.presence_icon.setColorFilter(Color.GRAY);

        } else if ("requested".equals(details.hookStatus)) {

            holder.presence_icon.setColorFilter(Color.LTGRAY);
        }

        // Runs after the block above and can override it: a busy state other than Idle or
        // requested turns the tint red while keeping whichever image was set. For example,
        // "On-Hook" with a non-Idle busy state ends red, and a DND icon gets a red tint.
        if (details.bc_BusyState != null) {

            if (!"Idle".equals(details.bc_BusyState) && !"requested".equals(details.bc_BusyState)) {
                holder.presence_icon.setColorFilter(Color.RED);
            }
        }

        // Subscribe

        if (!mIsScrolling) {
            Log.d(TAG, "onBindViewHolder() for position " + position + " details: " + details.toString());
        }

        if (!details.isVirtualUser) {

            // A null hook status triggers a "Basic Call" subscription for the user; rows bound
            // while scrolling skip it until their next bind.
            if ((details.hookStatus == null) && !mIsScrolling) {

                Log.d(TAG, "onBindViewHolder() for " + details.userId + " hookStatus: " + details.hookStatus + ", calling subscribe(Basic Call, " + details.userId + ")");

                XSIEvents.getInstance(context).subscribe("Basic Call", details.userId, null);
            }
        }

        // The presence fetch runs only when isTDCA holds, "Personal Assistant" is not assigned and
        // the entry has no busy state. A stored presence is only logged. Without one, a known
        // BlueCloud contact whose havePresence check passes gets a getPresence request with the
        // contact's Id.
        if (!mIsScrolling && Preferences.getInstance().isTDCA() && !BroadWorks.getInstance(context).isAssigned("Personal Assistant")) {

            if (details.bc_BusyState == null) {
                BlueCloudPresence blueCloudPresence = CCBWDatabase.getInstance(mContext).blueCloudPresenceDao().getBlueCloudPresence(details.userId);
                if (blueCloudPresence != null) {

                    Log.d(TAG, "onBindViewHolder() for " + details.userId + " BlueCloudPresence: " + blueCloudPresence.toString());

                } else {

                    BlueCloudContact blueCloudContact = CCBWDatabase.getInstance(context).blueCloudContactDao().getBlueCloudContact(details.userId);
                    if (blueCloudContact != null) {

                        // Known BlueCloud contact without a stored presence - request it

                        if (BlueCloud.getInstance(context).havePresence(details.userId)) {

                            Log.d(TAG, "onBindViewHolder() for " + details.userId + " found no bc presence - requesting.");

                            BlueCloud.getInstance(context).getPresence(details.userId, blueCloudContact.Id);
                        }
                    }
                }
            }
        }

        if (holder.number != null) {
            // Prefers the mobile number, then the main number, then the extension; the
            // empty-string case clears text left by a recycled row.
            if (details.additionalDetails_mobile != null) {
                holder.number.setText(details.additionalDetails_mobile);
            } else if (details.number != null) {
                holder.number.setText(details.number);
            } else if (details.extension != null) {
                holder.number.setText(details.extension);
            } else {
                holder.number.setText("");
            }
        }

        // One click listener is shared by every row; the tag carries the entry, so the listener
        // can tell which contact was tapped.
        holder.itemView.setTag(details);
        holder.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (mEnterpriseDirectory != null) {
            return mEnterpriseDirectory.size();
        }
        return 0;
    }

    public void addItems(List<DirectoryDetails> directory) {
        // The list is replaced even when null; the size-based state below is then left unchanged,
        // but the view is still refreshed.
        mEnterpriseDirectory = directory;
        if (directory != null) {
            synchronized (lock) {
                // For example, after a list of 20 rows, a new list of 1 expands row 0, a list of
                // 12 collapses all rows, and another list of 20 keeps the current expansion.
                if (mEnterpriseDirectory.size() == 1) {
                    // Only one item in the search - expand it..
                    mExpandedPosition = 0;
                } else if (mEnterpriseDirectory.size() != mPreviouslyRowCount) {
                    // We have new search - contact list
                    mExpandedPosition = -1;
                }
            }
            // Re-read so that section letters follow a changed sort order preference.
            mFirstnameFirst = "Firstname, LastName".equals(Preferences.getInstance(mContext).getSortOrder());

            mPreviouslyRowCount = mEnterpriseDirectory.size();

            Log.d(TAG, "addItems(), directory.size(): " + directory.size());
        }

        notifyDataSetChanged();
    }
}
