/*
 * Shows the app's about screen: HTML text whose links open through ACTION_VIEW, the app name, and
 * buttons that open support websites. setTextViewHTML parses the HTML, and makeLinkClickable
 * replaces each link span with a ClickableSpan of its own. onResume repeats the text setup, so the
 * text is rebuilt each time the screen returns. The first support button is hidden by a
 * preference; the second is always hidden.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class SettingAboutActivity extends CCBWActivity {

    String TAG = "ccbw.SettingAboutActivity";
    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The base class gets this activity's tag before its onCreate runs.
		super.TAG = TAG;
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.setting_about);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.settings_about);

        TextView text=(TextView) findViewById(R.id.about_text);
        if (text != null) {
            // Plain HTML is set first, then replaced by the version from setTextViewHTML whose
            // links respond to taps.
            text.setText(Html.fromHtml(getString(R.string.about_text)));

            setTextViewHTML(text, getString(R.string.about_text));
        }

        // show our brand
        TextView account_copyright_notice = (TextView) findViewById(R.id.account_copyright_notice);
        if (account_copyright_notice != null) {
            account_copyright_notice.setText(
                    Preferences.getInstance().getAppName()
            );
        }

        Button button = findViewById(R.id.about_open_support_site_in_browser);
        if (null != button) {
            // The button stays in the layout but is hidden when the preference turns it off; it
            // gets its listener either way.
            if (!Preferences.getInstance().shouldShowOpenSupportWebsiteButton()) {
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "open_support_site_in_browser.onClick()");

                    Uri uri = Uri.parse(getString(R.string.about_support_url));

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // resolveActivity returns null when no app can view the URL; the tap then does
                    // nothing, instead of startActivity throwing ActivityNotFoundException.
                    if (null != intent.resolveActivity(getPackageManager())) {
                        startActivity(intent);
                    }
                }
            });
        }

        button = findViewById(R.id.about_open_support_site2_in_browser);
        if (null != button) {
            // This button is always hidden, though it is still given a listener.
            button.setVisibility(View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "open_support_site_in_browser.onClick()");

                    Uri uri = Uri.parse(getString(R.string.about_support_url2));

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (null != intent.resolveActivity(getPackageManager())) {
                        startActivity(intent);
                    }
                }
            });
        }

    }

    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        TextView text=(TextView) findViewById(R.id.about_text);
        if (text != null) {
            text.setText(Html.fromHtml(getString(R.string.about_text)));

            setTextViewHTML(text, getString(R.string.about_text));
        }

    }

    /**
     * Swaps one URLSpan for a ClickableSpan over the same start, end and flags, so the linked text
     * keeps its range and styling rules while taps run the onClick here. Removing the original
     * leaves the new span as the only link on that range.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // Open the link's URL in a browser
                Log.d(TAG, "makeLinkClickable.onClick(), span.getURL(): " + span.getURL());

                Uri uri = Uri.parse(span.getURL());

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (null != intent.resolveActivity(getPackageManager())) {
                    startActivity(intent);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Converts the HTML to spanned text, wraps every URLSpan through makeLinkClickable, and sets
     * the result. LinkMovementMethod is what delivers taps to the clickable spans; without it the
     * links would not respond.
     */
    protected void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
