/*
 * A first-run screen with an intro panel and a task panel; "Get started" switches from the first
 * to the second. It builds one stacked button per string in the "taskItems" extra, and tapping a
 * button broadcasts its index through LocalBroadcastManager. It also broadcasts once it has
 * started and forwards every activity result, so other code can react through the static Get*
 * decoders. The static instance lets that code reach the live screen, and a result with request
 * code 1000 plus i and RESULT_OK marks task i done. Once every task is done, a done image and text
 * appear; long-pressing that image, or destroying the screen, stores false under the get-started
 * preference key.
 */
package com.quameno.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.R;

import java.util.ArrayList;

public class ActivityStartup extends ActivityBase
{
    /**
     * Preference key; SetDone writes false, and onPause reads it with a default of true.
     */
    public static String ACTIVITY_STARTUP_GETSTARTED                            = "main_activity_startup_isGetStarted";

    /**
     * Action of the broadcast sent once the task buttons are built.
     */
    public static String ACTIVITY_STARTUP_BROADCAST_STARTED                     = "notifyStartup_Started";

    /**
     * Action and extra key of the per-button broadcast; read the index with
     * GetButtonPressed_ButtonIndex.
     */
    public static String ACTIVITY_STARTUP_BROADCAST_BUTTON_PRESSED              = "notifyStartup_ButtonPressed";
    public static String ACTIVITY_STARTUP_BROADCAST_BUTTON_PRESSED_KEY_BUTINDEX = "notifyStartup_ButtonPressed_Key_ButtonIndex";

    /**
     * Action and extra keys of the forwarded activity result; decode them with the three
     * GetActivityResult_* helpers.
     */
    public static String ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT             = "notifyStartup_ActivityResult";
    public static String ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_requestCode  = "notifyStartup_ActivityResult_Key_requestCode";
    public static String ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_resultCode   = "notifyStartup_ActivityResult_Key_resultCode";
    public static String ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_data         = "notifyStartup_ActivityResult_Key_data";

    private RelativeLayout rlMain;
    private RelativeLayout rlTasks;

    /**
     * Position in this list equals the index in taskItems, the index in button broadcasts and the
     * offset in request codes.
     */
    private ArrayList<Button> taskButtons = new ArrayList<Button>();
    /**
     * Parallel to taskButtons and all false at first; it is allocated only when taskItems was
     * supplied, so it stays null otherwise.
     */
    private boolean[] taskButtonsStat;

    private TextView tvtasksDone;
    private ImageView ivtasksDone;

    /**
     * Set in INIControls, cleared on long-press completion and in onDestroy; null whenever no
     * screen is live.
     */
    public static ActivityStartup instance;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupActionBar();

        setContentView(R.layout.activity_startup);

        Intent intent = getIntent();
        int icon                = intent.getIntExtra("icon", 0);
        // Null when the extra is absent; then no task buttons are built.
        ArrayList<String> tasks = intent.getStringArrayListExtra("taskItems");

        INIControls(icon, tasks);
    }
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
    }
    /**
     * May return null; callers must check before using it.
     */
    public static ActivityStartup GetInstance()
    {
        return instance;
    }
    private void INIControls(int icon, ArrayList<String> tasks)
    {
        // Assigned before NotifyStarted, so receivers of the started broadcast can already reach
        // this screen through GetInstance.
        instance = this;

        rlMain               = (RelativeLayout)this.findViewById(R.id.rl_startup_main);
        rlTasks              = (RelativeLayout) this.findViewById(R.id.rl_startup_tasks);
        rlMain.setVisibility(View.VISIBLE);
        rlTasks.setVisibility(View.INVISIBLE);

        ivtasksDone          = (ImageView)this.findViewById(R.id.iv_startup_done);
        tvtasksDone          = (TextView)this.findViewById(R.id.tv_startup_done);

        ivtasksDone.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Marks onboarding done, clears the static reference and closes the screen;
                // returning false reports the long click as not consumed.
                SetDone();
                instance = null;
                finish();
                return false;
            }
        });

        if(icon != 0)
        {
            ImageView ivApp = (ImageView)this.findViewById(R.id.iv_startup_app);
            ivApp.setImageDrawable(getBaseContext().getResources().getDrawable( icon ) );
        }

        Button bGetStarted = (Button)this.findViewById(R.id.b_startup_getstarted);
        bGetStarted.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                rlMain.setVisibility(View.INVISIBLE);
                rlTasks.setVisibility(View.VISIBLE);
            }
        });

        // Each button gets a generated id so the next one can be placed BELOW it; the first is
        // pinned to the top of the task panel.
        if(tasks != null)
        {
            for(int i = 0; i < tasks.size(); i++)
            {
                Button button = new Button(this);
                button.setId(View.generateViewId());
                button.setText(tasks.get(i));
                button.setTextSize(14);
                button.setBackgroundResource(R.drawable.shape_rectangle_white);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if(i == 0)
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 100 );

                if(i > 0)
                    params.addRule(RelativeLayout.BELOW, taskButtons.get(i-1).getId());

                // Pixel margins above and below each button.
                params.bottomMargin = 50;
                params.topMargin = 50;
                button.setLayoutParams(params);

                // A final copy of the loop index for the listener; for example, the third button
                // always broadcasts 2.
                final int index = i;
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        NotifyButtonPressed(index);
                    }
                });

                rlTasks.addView(button);
                taskButtons.add(button);
            }

            // Sized after the loop so it matches the button count.
            taskButtonsStat = new boolean[taskButtons.size()];
        }

        // Sent last, once the instance and buttons exist.
        NotifyStarted();
    }
    /**
     * apply() writes the preference asynchronously.
     */
    private void SetDone()
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(ACTIVITY_STARTUP_GETSTARTED, false);
        editor.apply();
    }
    private void NotifyStarted()
    {
        Intent intent = new Intent(ACTIVITY_STARTUP_BROADCAST_STARTED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    private void NotifyButtonPressed(int buttonIndex)
    {
        Intent intent = new Intent(ACTIVITY_STARTUP_BROADCAST_BUTTON_PRESSED);
        intent.putExtra(ACTIVITY_STARTUP_BROADCAST_BUTTON_PRESSED_KEY_BUTINDEX, buttonIndex);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    /**
     * Returns 0 when the key is absent, the same value as the first button.
     */
    public static int GetButtonPressed_ButtonIndex(Intent intent)
    {
        return intent.getIntExtra(ACTIVITY_STARTUP_BROADCAST_BUTTON_PRESSED_KEY_BUTINDEX, 0);
    }
    private void NotifyActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent intent = new Intent(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT);
        intent.putExtra(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_requestCode, requestCode);
        intent.putExtra(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_resultCode, resultCode);
        intent.putExtra(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_data, data);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
    /**
     * Both code decoders return 0 when their key is absent.
     */
    public static int GetActivityResult_requestCode(Intent intent)
    {
        return intent.getIntExtra(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_requestCode, 0);
    }
    public static int GetActivityResult_resultCode(Intent intent)
    {
        return intent.getIntExtra(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_resultCode, 0);
    }
    public static Intent GetActivityResult_data(Intent intent)
    {
        // Returns null when no data intent was forwarded.
        return intent.getParcelableExtra(ACTIVITY_STARTUP_BROADCAST_ACTIVITYRESULT_KEY_data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes from 1000 up map to task button indices
        if(requestCode >= 1000)
        {
            // For example, request code 1002 with RESULT_OK marks button 2 done.
            int buttonIndex = requestCode - 1000;

            if(resultCode == RESULT_OK)
            {
                CheckButtonsStatus(buttonIndex, true);
            }
        }

        // Every result is forwarded, including codes below 1000 and non-OK results.
        NotifyActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colors the button green (done) or white (not done), records the status, then shows the done
     * indicator only if every task is done. Indices at or above the button count are ignored, so
     * with no tasks nothing happens.
     */
    public void CheckButtonsStatus(int buttonIndex, boolean status)
    {
        if(buttonIndex < taskButtons.size())
        {
            if(status)
            {
                taskButtons.get(buttonIndex).setBackgroundResource(R.drawable.shape_rectangle_green);
            }
            else
            {
                taskButtons.get(buttonIndex).setBackgroundResource(R.drawable.shape_rectangle_white);
            }

            taskButtonsStat[buttonIndex] = status;

            //check if all status are done
            boolean done = true;
            // For example, statuses true, true, false make done false, so the indicator stays
            // hidden.
            for(int i = 0; i < taskButtonsStat.length; i++)
            {
                if(taskButtonsStat[i] == false)
                    done = false;
            }

            if(done)
            {
                ivtasksDone.setVisibility(View.VISIBLE);
                tvtasksDone.setVisibility(View.VISIBLE);
            }
            else
            {
                ivtasksDone.setVisibility(View.INVISIBLE);
                tvtasksDone.setVisibility(View.INVISIBLE);
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        // Marks onboarding done however the screen ends, not only through the long-press path.
        SetDone();

        instance = null;
        super.onDestroy();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        boolean bGetStarted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ACTIVITY_STARTUP_GETSTARTED, true);
    }
}
