/*
 * Loads a thread from its first page for the fragment, adding nothing when the data arrives.
 */
package com.evdavan.sdk.ui.forum;

class InitialThemeTask extends ThemeDetailFragment.ThemeDataTask {
    InitialThemeTask(ThemeDetailFragment fragment, boolean append)
    {
        fragment.super(append);
        outer = fragment;
    }

    @Override
    void onDataLoaded()
    {
    }

    final ThemeDetailFragment outer;
}
