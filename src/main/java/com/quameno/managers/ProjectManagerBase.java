/*
 * Base for project managers: holds the Android context set through INI, an optional listener for
 * update and close events, and an ExitFinal flag. Close and UpdateSettingsData do nothing here, so
 * calling them on this class has no effect.
 */
package com.quameno.managers;

import android.content.Context;

public class ProjectManagerBase
{

    public interface ProjectManagerListener
    {
        void onUpdated();

        void onClosed();

    }

    protected Context contextM;
    public boolean ExitFinal = false;

    public static String PREFERENCE_ID = "AppPreferences";

    protected ProjectManagerListener listener;

    public void SetListener(ProjectManagerListener listener)
    {
        this.listener = listener;
    }

    public ProjectManagerListener GetListener()
    {
        return this.listener;
    }

    public ProjectManagerBase(Context contextM)
    {
        INI(contextM);
    }

    protected void INI(Context context)
    {
        contextM = context;
    }

    public void Close(boolean all)
    {
    }

    public void UpdateSettingsData()
    {
    }
}
