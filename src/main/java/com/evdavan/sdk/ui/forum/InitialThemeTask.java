package com.evdavan.sdk.ui.forum;

class InitialThemeTask extends ThemeDetailFragment.ThemeDataTask {
    InitialThemeTask(ThemeDetailFragment themedetailfragment, boolean flag)
    {
        // The qualified super call supplies the enclosing fragment that the inner task class
        // needs.
        themedetailfragment.super(flag);
        outer = themedetailfragment;
    }

    @Override
    void onDataLoaded()
    {
    }

    final ThemeDetailFragment outer;
}
