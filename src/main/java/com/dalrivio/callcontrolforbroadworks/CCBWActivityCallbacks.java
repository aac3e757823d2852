/*
 * Tracks which activity classes sit between resume and stop, so isAnyActivityVisible() tells
 * whether any screen of the app is showing; it must be registered with the Application to receive
 * these callbacks. The set holds classes, not instances, so two live instances of one class count
 * once, and stopping either removes the entry.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class CCBWActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = MainActivity.TAG_PREFIX + CCBWActivityCallbacks.class.getSimpleName();

    private Set<Class<Activity>> visibleActivities = new HashSet<>();

    @Override
    public void onActivityResumed(Activity activity) {
        visibleActivities.add((Class<Activity>) activity.getClass());
        Log.d(TAG, "onActivityResumed: " + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        visibleActivities.remove((Class<Activity>) activity.getClass());
        Log.d(TAG, "onActivityStopped: " + activity.getLocalClassName());
    }

    /**
     * True after any resume that no stop of the same class has yet matched.
     */
    public boolean isAnyActivityVisible() {
        return !visibleActivities.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
