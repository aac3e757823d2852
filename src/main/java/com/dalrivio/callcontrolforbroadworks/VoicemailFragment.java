/*
 * Shows the user's voice messages in a list, with one expanded row at a time that plays, shares,
 * calls back or deletes the chosen message. The list is a sorted copy of the message infos held by
 * BroadworksSettings. It is rebuilt by updatelistview after each server fetch and after each
 * "BroadcastFromXSIActions" broadcast that names a voice-messaging event. The selection is kept as
 * a position plus a message id; the row adapter expands the row at that position and prepares a
 * MediaPlayer for it. The row buttons, the options menu and the mark/delete requests all act on
 * that selection, and their server replies update the local list in place.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VoicemailFragment extends ListFragment {
    /**
     * Log tag used by every log call in this class, including the adapter and the listeners.
     */
    String TAG = "ccbw.VoicemailFragment";

    /**
     * Sentinel for mSelectedPosition meaning no row is expanded; every check for a selection
     * compares against it.
     */
    final int kNoneSelected = -1;

    /**
     * Adapter over mVoiceMessageInfos; each change to that list or to the selection is followed by
     * notifyDataSetChanged on it so rows are rebuilt.
     */
    VoicemailFragmentRowAdapter mAdapter = null;
    /**
     * Single player for the expanded row's audio; it is null until prepared and set back to null
     * after each release, so code tests for null before use.
     */
    MediaPlayer mPlayer = null;

    /**
     * Seek bar of the currently expanded row, reassigned each time that row is drawn.
     */
    SeekBar mSeekBar = null;
    /**
     * Runs runUpdateSeekBar on the main thread to move the seek bar during playback.
     */
    Handler mSeekBarHandler = new Handler();

    /**
     * Position of the expanded row in mVoiceMessageInfos, paired with mSelectedMessageId so
     * updatelistview can tell whether the position still points at the same message.
     */
    int mSelectedPosition = kNoneSelected;
    String mSelectedMessageId = null;

    /**
     * Text of the last prepare or playback failure; it is shown when Play is pressed and cleared
     * at the start of each prepareMediaPlayer.
     */
    String mPlaybackError = null;

    /**
     * Local, time-sorted copy of the message infos that backs the list; read flags and deletions
     * are applied here directly after successful server replies.
     */
    public ArrayList<BroadWorksMessageInfo> mVoiceMessageInfos = new ArrayList<BroadWorksMessageInfo>();
    /**
     * Single progress dialog shared by refresh, markMessage and deleteVoicemessage; each callback
     * dismisses it and sets it to null.
     */
    ProgressDialog mProgressDialog = null;

    /**
     * Set in onCreateOptionsMenu; onListItemClick invalidates the menu only once this is non-null.
     */
    private Menu mOptionsMenu = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.voicemail_fragment, container, false);

        ListView lv = (ListView) getActivity().findViewById(android.R.id.list);

        // The adapter is created only when the settings already hold a message list; it wraps
        // mVoiceMessageInfos, which updatelistview fills later in onResume.
        if (BroadworksSettings.getInstance().mVoiceMessageInfos != null) {
            Log.d(TAG, "onCreateView, Settings.getInstance().mVoiceMessageInfos.size():" + mVoiceMessageInfos.size());
            mAdapter = new VoicemailFragmentRowAdapter(getActivity(), mVoiceMessageInfos);
            setListAdapter(mAdapter);
        } else {
            Log.d(TAG, "onCreateView, no messages!");
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Runs only when both mark items are in the menu, so at most one of them is shown: the one
        // that flips the selected message's read state, or neither when nothing is selected.
        if (menu != null && ((menu.findItem(R.id.voicemessageaction_mark_as_read) != null) && (menu.findItem(R.id.voicemessageaction_mark_as_unread) != null))) {
            if (mSelectedPosition != kNoneSelected) {
                Log.d(TAG, "onPrepareOptionsMenu(), " + mSelectedPosition + ", " + mSelectedMessageId + ", read: " + mVoiceMessageInfos.get(mSelectedPosition).read);

                if (mVoiceMessageInfos.get(mSelectedPosition).read) {
                    menu.findItem(R.id.voicemessageaction_mark_as_read).setVisible(false);
                    menu.findItem(R.id.voicemessageaction_mark_as_unread).setVisible(true);
                } else {
                    menu.findItem(R.id.voicemessageaction_mark_as_read).setVisible(true);
                    menu.findItem(R.id.voicemessageaction_mark_as_unread).setVisible(false);
                }
            } else {
                Log.d(TAG, "onPrepareOptionsMenu(), mSelectedPosition == " + "none ");
                menu.findItem(R.id.voicemessageaction_mark_as_read).setVisible(false);
                menu.findItem(R.id.voicemessageaction_mark_as_unread).setVisible(false);
            }
        } else {
            Log.d(TAG, "onPrepareOptionsMenu(), menu or menu.findItem() returned nada!");
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Clears first so inflating the two menu resources does not add their items a second
            // time on a rebuild.
            menu.clear();
            mOptionsMenu = menu;
        }
        inflater.inflate(R.menu.voicemessages, menu);
        inflater.inflate(R.menu.refresh, menu);

        // TODO: Support mark all as [un]read?
        menu.findItem(R.id.voicemessageaction_mark_all_as_unread).setVisible(false);
        menu.findItem(R.id.voicemessageaction_mark_all_as_read).setVisible(false);
        // Hides the mark item that would not change the selected message's state, for example
        // "mark as read" when it is already read.
        if (mSelectedPosition != kNoneSelected) {
            Log.d(TAG, "onCreateOptionsMenu(), " + mSelectedPosition + ", " + mSelectedMessageId + ", read: " + mVoiceMessageInfos.get(mSelectedPosition).read);

            if (mVoiceMessageInfos.get(mSelectedPosition).read) {
                menu.findItem(R.id.voicemessageaction_mark_as_read).setVisible(false);
            } else {
                menu.findItem(R.id.voicemessageaction_mark_as_unread).setVisible(false);
            }
        } else {
            Log.d(TAG, "onCreateOptionsMenu(), mSelectedPosition == " + "none ");
            menu.findItem(R.id.voicemessageaction_mark_as_unread).setVisible(false);
            menu.findItem(R.id.voicemessageaction_mark_as_read).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, "onOptionsItemSelected(), home pressed");
            getActivity().onBackPressed();
            return true;
        }
        // The mark items do nothing without a selection, but they still return true so the event
        // counts as handled.
        if (item.getItemId() == R.id.voicemessageaction_mark_as_unread) {
            Log.d(TAG, "onOptionsItemSelected: mark_as_unread");
            if (mSelectedPosition != kNoneSelected) {
                markMessage("MarkAsUnread");
            }
            return true;
        }
        if (item.getItemId() == R.id.voicemessageaction_mark_as_read) {
            Log.d(TAG, "onOptionsItemSelected: mark_as_read");
            if (mSelectedPosition != kNoneSelected) {
                markMessage("MarkAsRead");
            }
            return true;
        }
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
            Log.d(TAG, "onOptionsItemSelected: refresh");
            return true;
        }


        Log.d(TAG, "onOptionsItemSelected: something else than refresh: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list from the settings, sets the empty-list text for the current service state,
     * and checks whether the selection still holds before redrawing.
     */
    void updatelistview() {
        mVoiceMessageInfos.clear();
        for (int i = 0; i < BroadworksSettings.getInstance().mVoiceMessageInfos.size(); i++) {
            mVoiceMessageInfos.add(BroadworksSettings.getInstance().mVoiceMessageInfos.get(i));
        }

        // Sorts by time in ascending order, so for times 9 and 5 the order becomes 5 then 9; equal
        // times compare as 0 and keep their order because the sort is stable.
        Collections.sort(mVoiceMessageInfos, new Comparator<BroadWorksMessageInfo>() {
            public int compare(BroadWorksMessageInfo message1, BroadWorksMessageInfo message2) {
                return message2.time < message1.time ? 1 : message2.time > message1.time ? -1 : 0;
            }
        });

        if (getView() != null) {
            Log.d(TAG, "updatelistview, mVoiceMessages.size():" + mVoiceMessageInfos.size());

            getListView().setDivider(null);
            // The empty text is chosen in order: service not assigned, visual voicemail on but no
            // messages, voice messaging active but not set up for visual voicemail, else voicemail
            // off.
            if (!BroadworksSettings.getInstance().isAssigned("Voice Messaging User")) {
                ((TextView) getListView().getEmptyView()).setText(getString(R.string.voicemail_fragment_not_assigned));
            } else if (BroadworksSettings.getInstance().haveVisualVoicemail()) {
                ((TextView) getListView().getEmptyView()).setText(getString(R.string.voicemail_fragment_empty));
            } else {
                // visual voicemail disabled or no voicemail service
                if (BroadworksSettings.getInstance().mVoiceMessaging != null && BroadworksSettings.getInstance().mVoiceMessaging.active) { // voice messaging is enabled
                    ((TextView) getListView().getEmptyView()).setText(getString(R.string.voicemail_fragment_not_configured_for_visual_voicemail));
                } else {
                    ((TextView) getListView().getEmptyView()).setText(getString(R.string.voicemail_fragment_voicemail_is_off));
                }
            }

            if (mSelectedPosition == kNoneSelected) {
                mSelectedMessageId = null;
            }
            // Keeps the selection only if its position is still in range and holds the same
            // message id. Example: position 2 with id "m7"; if a refresh moves "m7" to position 1,
            // position 2 now holds another id and the selection is cleared.
            if (mSelectedPosition == kNoneSelected || mSelectedPosition >= mVoiceMessageInfos.size() || mSelectedMessageId == null || !mVoiceMessageInfos.get(mSelectedPosition).messageId.equals(mSelectedMessageId)) {
                mSelectedPosition = kNoneSelected;
                mSelectedMessageId = null;
            } else {
                Log.d(TAG, "updatelistview," + "mSelectedMessageId:" + mSelectedMessageId);
            }

            mAdapter.notifyDataSetChanged();
        } else {
            Log.d(TAG, "updatelistview, no view yet - ignoring");
        }
    }

    /**
     * Fetches messages from the server only when visual voicemail is available; otherwise it does
     * nothing and shows no dialog.
     */
    void refresh() {
        if (BroadworksSettings.getInstance().haveVisualVoicemail()) {
            // Indeterminate and not cancelable, so the user waits until the fetch callback
            // dismisses it.
            mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.refreshing), true, false);
            BroadWorks.getInstance(getContext()).getVoiceMessages(new BroadWorks.DoneCallback() {
                @Override
                public void done(String error) {
                    // The error argument is not checked; the list is rebuilt from whatever the
                    // settings now hold.
                    if (null != mProgressDialog && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    mProgressDialog = null;

                    updatelistview();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Shows the cached messages at once, then fetches fresh ones and rebuilds again when the
        // fetch completes.
        updatelistview();

        if (BroadworksSettings.getInstance().haveVisualVoicemail()) {
            BroadWorks.getInstance(getContext()).getVoiceMessages(new BroadWorks.DoneCallback() {
                @Override
                public void done(String error) {
                    if (null != mProgressDialog && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    mProgressDialog = null;

                    updatelistview();
                }
            });
        }
        // Registered here and unregistered in onPause, so list updates from broadcasts only arrive
        // while the fragment is resumed.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("BroadcastFromXSIActions"));
        VisibilityManager.setIsVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
        Log.d(TAG, "onPause()");

        VisibilityManager.setIsVisible(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the once-a-second seek bar polling before the player is released.
        mSeekBarHandler.removeCallbacks(runUpdateSeekBar);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String error = intent.getStringExtra("error");
            String action = intent.getAction();
            String event = intent.getStringExtra("EventType");
            String userId = intent.getStringExtra("userId");

            // Only voice-messaging events rebuild the list; other broadcasts on this action are
            // ignored.
            if ("voicemessagingmessages.GetMessage".equals(event) || "voicemessagingmessages".equals(event)) {
                Log.d(TAG, "updateReceiver, " + action + ", event: " + event + ", userId: " + userId + ", error: " + error);
                updatelistview();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(), requestCode: " + requestCode + ", resultCode: " + resultCode);
    }

    /**
     * Replaces any existing player with a new one prepared for the message's local audio file, or
     * leaves mPlayer null if there is no file or preparing fails, with mPlaybackError set.
     */
    void prepareMediaPlayer(BroadWorksVoiceMessage message) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // Returns after releasing the old player, so a message without media ends with no player
        // at all.
        if (message == null || message.messageMediaContent == null || message.messageMediaContent.filename == null)
            return;

        mPlayer = new MediaPlayer();

        Log.d(TAG, "prepareMediaPlayer(), filename: " + message.messageMediaContent.filename + ", getSpeakerMode(): " + Preferences.getInstance().getSpeakerMode());

        mPlaybackError = null;

        try {
            // The file is opened from the app's private storage by name; the descriptor is handed
            // to the player before the stream is closed.
            FileInputStream fis = MainActivity.getAppContext().openFileInput(message.messageMediaContent.filename);
            if (fis != null) {
                mPlayer.setDataSource(fis.getFD());
                fis.close();
            } else {
                Log.e(TAG, "prepareMediaPlayer(),  fis is null");
            }

            // Turns the numeric what and extra codes into constant names for the log; a code that
            // is not listed keeps the formatted playback-error text or the plain number.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    String whaterror = String.format(getString(R.string.error_voicemail_playback_error), Integer.toString(what));
                    String extraerror = Integer.toString(extra);

                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            whaterror = ("MEDIA_ERROR_SERVER_DIED");
                            break;
                        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            whaterror = ("MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                            break;
                        case MediaPlayer.MEDIA_ERROR_IO:
                            whaterror = ("MEDIA_ERROR_IO");
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            whaterror = ("MEDIA_ERROR_MALFORMED");
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            whaterror = ("MEDIA_ERROR_UNSUPPORTED");
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            whaterror = ("MEDIA_ERROR_TIMED_OUT");
                            break;

                        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            whaterror = ("MEDIA_ERROR_UNKNOWN");
                            break;
                    }
                    switch (extra) {
                        case MediaPlayer.MEDIA_ERROR_IO:
                            extraerror = ("MEDIA_ERROR_IO");
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            extraerror = ("MEDIA_ERROR_MALFORMED");
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            extraerror = ("MEDIA_ERROR_UNSUPPORTED");
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            extraerror = ("MEDIA_ERROR_TIMED_OUT");
                            break;
                        case MediaPlayer.MEDIA_ERROR_SYSTEM:
                            extraerror = ("MEDIA_ERROR_SYSTEM");
                            break;
                    }

                    Log.d(TAG, "onError(), what: " + what + ", extra: " + extra);
                    Log.d(TAG, "onError(), what: " + whaterror + ", extra: " + extraerror);

                    // Only the what description is stored; the next Play press shows it.
                    mPlaybackError = whaterror;

                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener for it.
                    return true;
                }
            });

            // Only logs; returning true marks each info event as handled.
            mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.d(TAG, "onInfo(), what: " + what + ", extra: " + extra + "," + mediaPlayer.getCurrentPosition());
                    return true;
                }
            });
            // After playback ends, the player is released and the message is marked read if it was
            // unread. The redraw then finds mPlayer null in the selected row, so getView prepares
            // a new player for the next Play.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "onCompletion(), currentPosition: " + mediaPlayer.getCurrentPosition());

                    mPlayer.release();
                    mPlayer = null;
                    // Checks that the selection is set and in range before reading the read flag,
                    // because the list may have changed during playback.
                    if (mVoiceMessageInfos != null && mSelectedPosition != kNoneSelected && mVoiceMessageInfos.size() > mSelectedPosition && mVoiceMessageInfos.get(mSelectedPosition).read == false)
                        markMessage("MarkAsRead");
                    mAdapter.notifyDataSetChanged();

                }
            });

            // The stream is set before prepare() because the stream type has to be chosen before
            // the player is prepared; speaker mode plays on the music stream, otherwise the call
            // stream.
            if (Preferences.getInstance().getSpeakerMode()) {
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

            // Synchronous prepare, so the duration is known when the selected row sets the seek
            // bar maximum.
            mPlayer.prepare();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "prepare() FileNotFoundException: " + e.getMessage());
            mPlaybackError = getString(R.string.error_voicemail_file_not_found);
        } catch (IOException e) {
            Log.e(TAG, "prepare() IOException: " + e.getMessage());
            Log.e(TAG, "prepare() IOException: " + e.getLocalizedMessage());

            // An IOException on a .wav file is reported with the format-error text, and any other
            // file with the exception message.
            if (message.messageMediaContent.filename.endsWith(".wav")) {
                mPlaybackError = getString(R.string.error_voicemail_format_error);
            } else {
                mPlaybackError = String.format(getString(R.string.error_voicemail_playback_error), e.getLocalizedMessage());
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "prepare() IllegalArgumentException: " + e.getMessage());
            mPlaybackError = String.format(getString(R.string.error_voicemail_playback_error), e.getLocalizedMessage());
        }
        // A player that failed to prepare cannot start, so it is released and play prepares again.
        if (mPlaybackError != null) {
            // mPlayer is non-null here because each exception above is thrown after it was
            // created.
            mPlayer.release();
            mPlayer = null;
        }
    }

    void startPlaying(BroadWorksVoiceMessage message) {
        prepareMediaPlayer(message);
        // A null player means preparing failed or there was no file; mPlaybackError then holds the
        // reason, which shows on the next Play press.
        if (mPlayer == null)
            return;

        try {
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "startPlaying() IllegalArgumentException: " + e.getMessage());
            Snackbar.make(getView(), getString(R.string.voicemail_fragment_playback_error), Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds the full message in the settings by messageId, taking the first whose id contains the
     * given id or is contained in it. Example: "abc" matches a stored "x-abc". It returns null
     * when nothing matches.
     */
    BroadWorksVoiceMessage getVoiceMessage(String messageId) {
        BroadWorksVoiceMessage message = null;

        // The loop stops at the first match because the condition also requires message to still
        // be null.
        for (int i = 0; i < BroadworksSettings.getInstance().mVoiceMessages.size() && message == null; i++) {
            if (BroadworksSettings.getInstance().mVoiceMessages.get(i).messageInfo.messageId.contains(messageId) ||
                    messageId.contains(BroadworksSettings.getInstance().mVoiceMessages.get(i).messageInfo.messageId)) {
                message = BroadworksSettings.getInstance().mVoiceMessages.get(i);
            }
        }
        return message;
    }

    void markMessage(String action) {
        // Both dialogs are indeterminate and not cancelable; the reply callback dismisses them.
        if ("MarkAsRead".equals(action))
            mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.voicemail_fragment_marking_as_read), true, false);
        else
            mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.voicemail_fragment_marking_as_unread), true, false);

        // Needs a valid mSelectedPosition. The selected message id is captured here, so the update
        // goes to that message when the reply arrives, wherever the list has moved it.
        final String messageId = mVoiceMessageInfos.get(mSelectedPosition).messageId;
        BroadWorks.getInstance(getContext()).voicemail(action, messageId, new BroadWorks.DoneCallback() {
            @Override
            public void done(String error) {
                if (null != mProgressDialog && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                mProgressDialog = null;

                // On failure the error is shown and the list is refetched, so the read flags shown
                // match the server again.
                if (error != null && !error.isEmpty()) {
                    Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                    refresh();
                } else {
                    // Updates every local entry with that id; the read flag is set from the
                    // requested action, not from the server reply.
                    for (BroadWorksMessageInfo info : mVoiceMessageInfos) {
                        if (!messageId.equals(info.messageId))
                            continue;
                        Log.d(TAG, "voicemail().done, " + info.messageId + ", read: " + info.read);
                        if ("MarkAsRead".equals(action))
                            info.read = true;
                        else
                            info.read = false;
                    }
                    // Rebuilding the menu calls onPrepareOptionsMenu, which swaps the visible mark
                    // item to match the new flag.
                    getActivity().invalidateOptionsMenu();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Asks the server to delete the selected message, then removes it from the local list on
     * success instead of fetching again.
     */
    void deleteVoicemessage() {
        mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.voicemail_fragment_deleting_voicemessage), true, false);

        // Needs a valid selection; the message id is read now, at request time.
        BroadWorks.getInstance(getContext()).voicemail("voicemessagingmessages.DeleteMessage", mVoiceMessageInfos.get(mSelectedPosition).messageId, new BroadWorks.DoneCallback() {
            @Override
            public void done(String error) {
                if (null != mProgressDialog && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                mProgressDialog = null;

                // On failure the list and the selection are left as they were.
                if (error != null && !error.isEmpty()) {
                    Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                } else {
                    // Removes by mSelectedPosition as it stands when the reply arrives, then
                    // clears the selection and rebuilds the menu.
                    mVoiceMessageInfos.remove(mSelectedPosition);
                    mSelectedPosition = kNoneSelected;
                    getActivity().invalidateOptionsMenu();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Asks for confirmation before deleting the selected message; the dialog cannot be dismissed
     * without choosing Yes or No.
     */
    void showDeleteVoicemessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Uses the caller's name, or the caller's address when the name is null or empty.
        String name = mVoiceMessageInfos.get(mSelectedPosition).callingPartyInfo_name;
        if (name == null || name.isEmpty())
            name = mVoiceMessageInfos.get(mSelectedPosition).callingPartyInfo_address;
        builder.setMessage(String.format(getString(R.string.voicemail_fragment_delete_voicemessage), name)).setCancelable(false).setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteVoicemessage();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds each row from a message info, using the expanded layout with media controls for the
     * row at mSelectedPosition and the plain layout for every other row.
     */
    class VoicemailFragmentRowAdapter extends ArrayAdapter<BroadWorksMessageInfo> {

        public VoicemailFragmentRowAdapter(Context context, ArrayList<BroadWorksMessageInfo> messageInfo) {
            super(context, R.layout.voicemail_fragment_row, messageInfo);
        }

        /**
         * Every row button shares mOnClickListener, which tells them apart by view id; a layout
         * without the button is skipped.
         */
        void setButtonListener(View view, int id){
            Button button = (Button) view.findViewById(id);
            if (button != null)
                button.setOnClickListener(mOnClickListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            BroadWorksMessageInfo message = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            View view = null;

            // A recycled view is reused only when its view id equals the layout id asked for;
            // otherwise a new row is inflated.
            if (position == mSelectedPosition) {
                if (convertView == null || convertView.getId() != R.layout.voicemail_fragment_selected_row) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.voicemail_fragment_selected_row, parent, false);
                } else {
                    view = convertView;
                }

                // Prepares audio for the selected message when no player exists, such as right
                // after selection or after playback completed.
                if (mPlayer == null)
                    prepareMediaPlayer(getVoiceMessage(mSelectedMessageId));

                setButtonListener(view, R.id.voicemail_fragment_row_play);
                setButtonListener(view, R.id.voicemail_fragment_row_call);
                setButtonListener(view, R.id.voicemail_fragment_row_share);
                setButtonListener(view, R.id.voicemail_fragment_row_delete);

                setButtonListener(view, R.id.voicemail_fragment_row_speaker);

                // Tints the speaker button's right-side drawable with the accent color while
                // speaker mode is on.
                Button b = (Button) view.findViewById(R.id.voicemail_fragment_row_speaker);
                Drawable[] drawables = b.getCompoundDrawables();
                if (drawables !=null && drawables.length == 4 && drawables[2] != null) {
                    if (Preferences.getInstance().getSpeakerMode())
                        drawables[2].setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                }

                mSeekBar = (SeekBar) view.findViewById(R.id.voicemail_fragment_row_seekbar);

                Button play_btn = (Button) view.findViewById(R.id.voicemail_fragment_row_play);

                // Drawing of the play icon, the seek bar and its polling is skipped when no player
                // could be prepared.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        play_btn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_black_24dp), null, null, null);
                    } else {
                        play_btn.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow_black_24dp), null, null, null);
                    }
                    if (mSeekBar != null) {
                        // The seek bar range is the audio duration in milliseconds, so a progress
                        // value maps straight to a seekTo position.
                        mSeekBar.setMax(mPlayer.getDuration());
                        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Only user drags seek; progress set by updateSeekBar arrives with
                                // fromUser false and is ignored here.
                                if (mPlayer != null && fromUser) {
                                    mPlayer.seekTo(progress);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                        // Starts the once-a-second seek bar updates for this row.
                        updateSeekBar();

                    }
                }
            } else {
                if (convertView == null || convertView.getId() != R.layout.voicemail_fragment_row) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.voicemail_fragment_row, parent, false);
                } else {
                    view = convertView;
                }
            }

            Log.d(TAG, "getView(), position: " + position + ", mSelectedPosition: " + mSelectedPosition + ", messageId: " + (message != null ? message.messageId : "oops -  messageInfo is null"));

            RoundedBitmapDrawable photo = null;

            // Loads a 40-size contact photo for the caller's address when READ_CONTACTS is
            // granted; otherwise, or if no photo is found, a default account icon is shown.
            ImageView photoview = (ImageView) view.findViewById(R.id.voicemail_fragment_row_photo);
            if (photoview != null) {
                if (message.callingPartyInfo_address != null && ActivityCompat.checkSelfPermission(getContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                    photo = ContactUtil.getInstance().loadContactPhoto(getContext(), message.callingPartyInfo_address, 40);
                }
                if (photo != null) {
                    photoview.clearColorFilter();
                    photoview.setImageDrawable(photo);
                    photoview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    // The fallback icon is tinted with the accent color and drawn at alpha 100 out
                    // of 255, so it looks faded.
                    photoview.setColorFilter(getResources().getColor(R.color.colorAccent));
                    photoview.setImageDrawable(ContextCompat.getDrawable(MainActivity.getAppContext(), R.drawable.ic_account));
                    photoview.setImageAlpha(100);
                }
            }

            TextView dateView = (TextView) view.findViewById(R.id.voicemail_fragment_row_date);
            if (dateView != null)
                dateView.setText(DateTimeUtils.getTimeDiffString(message.time));

            TextView durationView = (TextView) view.findViewById(R.id.voicemail_fragment_row_duration);
            if (durationView != null)
                durationView.setText(DateTimeUtils.formatCallDuration(message.duration));

            TextView callingPartyInfo_name = (TextView) view.findViewById(R.id.voicemail_fragment_row_name);
            TextView callingPartyInfo_address = (TextView) view.findViewById(R.id.voicemail_fragment_row_number);
            if (callingPartyInfo_name != null && callingPartyInfo_address != null && dateView != null) {
                String name = null;;
                String number = null;

                // With no name, the address takes the name line and the number line is blank. With
                // a name, the address is shown only when it differs from the name with separators
                // removed; for example, name "12-34" and address "1234" show only the name.
                if (message.callingPartyInfo_name == null) {
                    name = message.callingPartyInfo_address;
                } else {
                    name = message.callingPartyInfo_name;
                    if (message.callingPartyInfo_address != null && !message.callingPartyInfo_address.equals(PhoneNumberUtils.stripSeparators(message.callingPartyInfo_name))) {
                        number = message.callingPartyInfo_address;
                    } else {
                        number = null;
                    }
                }

                callingPartyInfo_name.setText(name);
                callingPartyInfo_address.setText(number);

                // Unread messages show name and date in bold accent color; read ones in normal
                // black.
                if (message.read) {
                    callingPartyInfo_name.setTypeface(null, Typeface.NORMAL);
                    callingPartyInfo_name.setTextColor(Color.BLACK);
                    dateView.setTypeface(null, Typeface.NORMAL);
                    dateView.setTextColor(Color.BLACK);
                } else {
                    callingPartyInfo_name.setTypeface(null, Typeface.BOLD);
                    callingPartyInfo_name.setTextColor(getResources().getColor(R.color.colorAccent));
                    dateView.setTypeface(null, Typeface.BOLD);
                    dateView.setTextColor(getResources().getColor(R.color.colorAccent));
                }

            }

            // The urgent and confidential icons are shown or hidden for each row, so a recycled
            // view never keeps the previous message's state.
            ImageView urgent = (ImageView) view.findViewById(R.id.voicemail_fragment_row_urgent);
            if (urgent != null)
                urgent.setVisibility(message.urgent ? View.VISIBLE : View.GONE);

            ImageView confidential = (ImageView) view.findViewById(R.id.voicemail_fragment_row_confidential);
            if (confidential != null)
                confidential.setVisibility(message.confidential ? View.VISIBLE : View.GONE);

            return view;
        }
    }

    /**
     * Tapping the expanded row collapses it; tapping another row selects it and drops the old
     * player, so the redraw prepares audio for the new message.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "onListItemClick(), position: " + position + ", messageId: " + mVoiceMessageInfos.get(position).messageId);

        // Collapsing keeps the player and mSelectedMessageId, but the button listeners read
        // mSelectedMessageId and are only on the expanded row.
        if (position == mSelectedPosition) {
            mSelectedPosition = kNoneSelected;
        } else {
            mSelectedPosition = position;
            mSelectedMessageId = mVoiceMessageInfos.get(position).messageId;

            // Released before the redraw so getView finds mPlayer null and prepares the newly
            // selected message.
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        }
        mAdapter.notifyDataSetChanged();

        // Rebuilds the menu so the mark items reflect the new selection; skipped until the menu
        // has been created.
        if (mOptionsMenu != null)
            getActivity().supportInvalidateOptionsMenu();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            // Every button acts on the message found through mSelectedMessageId, and all of them
            // are ignored when that message has no media content.
            BroadWorksVoiceMessage message = getVoiceMessage(mSelectedMessageId);
            if (message != null) {
                Log.d(TAG, "button_click(), getVoiceMessage(" + mSelectedMessageId + ") " + message.messageInfo.messageId);

            } else {
                Log.d(TAG, "button_click(), getVoiceMessage(" + mSelectedMessageId + ") is null");
            }

            if (message == null || message.messageMediaContent == null) {
                Log.d(TAG, "button_click(), no message.messageMediaContent for " + mSelectedMessageId);
                return;
            }

            if (v.getId() == R.id.voicemail_fragment_row_play) {
                Log.d(TAG, "button_click(), voicemail_fragment_row_play, getSpeakerMode(): " + Preferences.getInstance().getSpeakerMode());
                // Shows the last prepare or playback error but still goes on, so startPlaying can
                // try preparing again when there is no player.
                if (mPlaybackError != null) {
                    Snackbar.make(getView(), mPlaybackError, Snackbar.LENGTH_LONG).show();
                }

                // With a player, Play toggles pause and resume; without one, it prepares and
                // starts from the beginning.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                    }
                } else {
                    startPlaying(message);
                }

                mAdapter.notifyDataSetChanged();

            } else if (v.getId() == R.id.voicemail_fragment_row_call) {
                // Calls back only when the message has a non-empty address that is not the
                // kUnavailable value; otherwise a snackbar says there is no number.
                if (message.messageInfo != null && message.messageInfo.callingPartyInfo_address != null && !message.messageInfo.callingPartyInfo_address.isEmpty() && !message.messageInfo.callingPartyInfo_address.equals(BroadWorksMessageInfo.kUnavailable)) {
                    Log.d(TAG, "button_click(), voicemail_fragment_row_call, message.messageInfo.callingPartyInfo_address: " + message.messageInfo.callingPartyInfo_address);
                    Calls.getInstance().call(message.messageInfo.callingPartyInfo_address, getContext());
                } else {
                    Snackbar.make(v, getString(R.string.voicemail_fragment_no_number), Snackbar.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.voicemail_fragment_row_share) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("audio/*");

                // Builds a content URI under the app's ".voicemessagefileprovider" authority for
                // the audio file, so the receiving app reads it through that provider.
                String uriString = "content://" + getContext().getPackageName() + ".voicemessagefileprovider/" + message.messageMediaContent.filename;
                Uri uri = Uri.parse(uriString);
                Log.d(TAG, "button_click(), voicemail_fragment_row_share, uri: " + uri.toString());

                // Grants the chosen app read access to that URI for this send.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                // Request code 21; onActivityResult only logs the result.
                startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.voicemail_fragment_share)), 21);
            } else if (v.getId() == R.id.voicemail_fragment_row_delete) {
                Log.d(TAG, "button_click(), voicemail_fragment_row_delete, messageId:" + message.messageInfo.messageId);
                showDeleteVoicemessageDialog();
            } else if (v.getId() == R.id.voicemail_fragment_row_speaker) {
                // Flips the speaker preference and then prepares the player again, because the
                // audio stream type is set only in prepareMediaPlayer before prepare(); any
                // playback under way stops.
                Preferences.getInstance().setSpeakerMode(!Preferences.getInstance().getSpeakerMode());
                Log.d(TAG, "button_click(), voicemail_fragment_row_speaker, speakermode changed to: " + Preferences.getInstance().getSpeakerMode());
                prepareMediaPlayer(message);
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            } else {
                Log.d(TAG, "button_click(), unhandled button...");
            }
        }
    };

    /**
     * Posted by updateSeekBar and removed in onDestroy; each run moves the seek bar once and
     * schedules the next run.
     */
    Runnable runUpdateSeekBar = new Runnable() {

        @Override
        public void run() {
            updateSeekBar();
        }
    };

    /**
     * Sets the seek bar to the player's position and reschedules itself 1000 ms later; the chain
     * stops once mPlayer or mSeekBar is null.
     */
    void updateSeekBar() {
        if (mPlayer != null && mSeekBar != null) {
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
            mSeekBarHandler.postDelayed(runUpdateSeekBar, 1000);
        }
    }
}
