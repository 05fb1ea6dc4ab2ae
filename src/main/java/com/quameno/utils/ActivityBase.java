package com.quameno.utils;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities (ActivityStartup extends it). It adds nothing to AppCompatActivity
 * and sets no content view, so a subclass may still request window features after super.onCreate.
 */
public class ActivityBase extends AppCompatActivity
{
}
