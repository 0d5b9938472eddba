/*
 * Keeps two lists. sdkActivities is filled by register and unregister and emptied by finishAll and
 * its aliases. appActivities and resumedActivity are updated by the Application lifecycle
 * callbacks that init installs once. Listeners added with addLifecycleListener hear create,
 * resume, pause and destroy of any activity after init. Reads use appActivities once init has run
 * and sdkActivities before that.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the SDK's own activities (register/unregister from BaseActivity), which the finish
 * methods close, and, once init has run, every activity of the app through the lifecycle
 * callbacks, which getTopActivity and getCurrentActivity read. The game's activities are never
 * finished here.
 */
public class ActivityStack {

    /**
     * Each method is called after the stack has been updated for that event.
     */
    public interface LifecycleListener {
        void onCreate(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onDestroyed(Activity activity);
    }

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final List<Activity> sdkActivities = new ArrayList<>();
    /** Every live activity of the app, the most recently created or resumed last. */
    private final List<Activity> appActivities = new ArrayList<>();
    private final List<LifecycleListener> listeners = new ArrayList<>();
    /**
     * Set on every resume and cleared only when that activity is destroyed, so it can still point
     * at a paused or stopped activity.
     */
    private Activity resumedActivity;
    private Application application;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call installs the callbacks; later calls return early, so listeners never
     * fire twice for one event. Activities created before init are missing from appActivities
     * until they resume.
     */
    public void init(Context context) {
        if (application != null) {
            return;
        }
        // Any Context works here, since the Application is taken from getApplicationContext.
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                moveToTop(activity);
                // Listeners are iterated over a copy, so a listener can add another during the
                // call without a ConcurrentModificationException.
                for (LifecycleListener l : new ArrayList<>(listeners)) {
                    l.onCreate(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                moveToTop(activity);
                resumedActivity = activity;
                for (LifecycleListener l : new ArrayList<>(listeners)) {
                    l.onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (LifecycleListener l : new ArrayList<>(listeners)) {
                    l.onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removed here so that appActivities stops holding references to destroyed
                // activities.
                appActivities.remove(activity);
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
                for (LifecycleListener l : new ArrayList<>(listeners)) {
                    l.onDestroyed(activity);
                }
            }
        });
    }

    /**
     * remove followed by add keeps each activity in the list once; for example, [A, B] becomes [B,
     * A] when A resumes.
     */
    private void moveToTop(Activity activity) {
        appActivities.remove(activity);
        appActivities.add(activity);
    }

    public void addLifecycleListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    /**
     * Registering the same activity again moves it to the end instead of adding a duplicate.
     */
    public void register(Activity activity) {
        sdkActivities.remove(activity);
        sdkActivities.add(activity);
    }

    public void unregister(Activity activity) {
        sdkActivities.remove(activity);
    }

    /**
     * Finishes every registered SDK activity that is not already finishing.
     */
    public void finishAll() {
        // The list is copied and cleared before anything is finished, so unregister calls made
        // during the loop cannot disturb the iteration.
        List<Activity> copy = new ArrayList<>(sdkActivities);
        sdkActivities.clear();
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void finishAllActivities() {
        finishAll();
    }

    public void clearStack() {
        finishAll();
    }

    public void onLoginSuccess() {
        finishAll();
    }

    public void onAccountChanged() {
        finishAll();
    }

    /**
     * The newest activity of the app that is not finishing; the SDK's own when init never ran.
     */
    public Activity getTopActivity() {
        // The search runs from the newest entry backwards; for example, [Game, Login] with Login
        // finishing returns Game, and an empty or all-finishing list returns null.
        List<Activity> source = application != null ? appActivities : sdkActivities;
        for (int i = source.size() - 1; i >= 0; i--) {
            if (!source.get(i).isFinishing()) {
                return source.get(i);
            }
        }
        return null;
    }

    public Context getTopContext() {
        return getTopActivity();
    }

    /**
     * The last resumed activity still alive.
     */
    public Activity getCurrentActivity() {
        if (application == null) {
            return getTopActivity();
        }
        // Unlike getTopActivity, this returns null instead of falling back to an older activity
        // when the last resumed one is finishing or destroyed.
        return resumedActivity == null || resumedActivity.isFinishing() ? null : resumedActivity;
    }
}
