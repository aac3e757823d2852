package com.dalrivio.callcontrolforbroadworks;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class IntroSlidePageFragment extends Fragment {
    String TAG = "ccbw.IntroSlidePageFragment";
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static IntroSlidePageFragment create(int pageNumber) {
        // A static method cannot read the instance TAG field, so the same tag is written out here.
        Log.d("ccbw.IntroSlidePageFragment", "create(), pageNumber: " + pageNumber);
        IntroSlidePageFragment fragment = new IntroSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        // The page number is kept in the arguments so it survives when the framework re-creates
        // the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This must stay public and take no arguments, because the framework re-creates fragments
     * through it.
     */
    public IntroSlidePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null for a fragment built without create(), and this line would throw.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        Log.d(TAG, "onCreate(), mPageNumber: " + mPageNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(), position: " + mPageNumber);
        // Inflate the slide layout.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.intro_slide, container, false);

        // Show the page number in the notice view.
        TextView copyrightView = (TextView)rootView.findViewById(R.id.account_copyright_notice);
        // The notice view shows the page number, not any notice text.
        if(copyrightView != null) {copyrightView.setText(String.valueOf(mPageNumber));
        }
        LinearLayout backgroundView = (LinearLayout)rootView.findViewById(R.id.intro_slide);
        if(backgroundView != null) {
            // This is the default for numbers outside 0 to 3, so any page still gets a background.
            int resourceId = R.drawable.fav_slide1;
            switch(mPageNumber){
                case 0:
                    resourceId = R.drawable.fav_slide1;
                    break;
                case 1:
                    resourceId = R.drawable.fav_slide2;
                    break;
                case 2:
                    resourceId = R.drawable.introslide3;
                    break;
                case 3:
                    resourceId = R.drawable.introslide4;
                    break;
            }
            backgroundView.setBackgroundResource(resourceId);
            backgroundView.setGravity(Gravity.CENTER);
        }
        return rootView;
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
