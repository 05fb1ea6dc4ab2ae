/*
 * An about screen that shows exactly one of four stacked panels (main, legal, attributions,
 * thanks), chosen by the integer "type" extra. The main panel offers store-rating and feedback
 * buttons, the app version and a list of entries. Tapping Legal, Attributions or Thanks starts a
 * fresh instance of this same activity with type 1, 2 or 3, and that instance shows only the
 * matching panel. The legal, attributions and thanks texts are read from raw resources into their
 * text views on every creation, whichever panel is visible. INIControls must run before CheckType,
 * because it assigns the panel fields that CheckType uses.
 */
package com.quameno.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameno.R;

import java.io.InputStream;
import java.util.ArrayList;

public class ActivityAbout extends AppCompatActivity
{
    /**
     * Panels stacked in one layout; for types 0 to 3, CheckType makes exactly one of them VISIBLE
     * and the rest INVISIBLE.
     */
    private RelativeLayout rl_Main;
    private RelativeLayout rl_Legal;
    private RelativeLayout rl_attributions;
    private RelativeLayout rl_thanks;

    /**
     * Kept as a field so the item click listener can read items back from it.
     */
    private ListView listviewItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setupActionBar();

        Intent intent = getIntent();
        // 0 is main, 1 legal, 2 attributions and 3 thanks; a missing extra gives 0. Any other
        // value matches no branch in CheckType, so the panels keep their layout visibility.
        int type            = intent.getIntExtra("type", 0);
        // Drawable resource id for the app image; 0, which is also the default, keeps the image
        // set in the layout.
        int icon            = intent.getIntExtra("icon", 0);

        // Both default to true, so a launch without these extras lists all five entries.
        boolean attrib      = intent.getBooleanExtra("withAttributions", true);
        boolean thanks      = intent.getBooleanExtra("withThanks", true);

        // Order matters: CheckType dereferences the panel fields assigned here.
        INIControls(icon, attrib, thanks);

        CheckType(type);
    }
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The home id is the Up arrow enabled in setupActionBar; finishing pops this screen and
        // returns to whatever launched it.
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the panels, wires both buttons, fills the three text panels and the version label,
     * then builds the entry list whose contents depend on the two flags.
     */
    private void INIControls(int icon, boolean withAttributions, boolean withThanks)
    {
        rl_Main              = (RelativeLayout)this.findViewById(R.id.rl_about_main);
        rl_Legal             = (RelativeLayout)this.findViewById(R.id.rl_about_legal);
        rl_attributions      = (RelativeLayout)this.findViewById(R.id.rl_about_attributions);
        rl_thanks            = (RelativeLayout)this.findViewById(R.id.rl_about_thanks);

        Button      bPostComment  = (Button)this.findViewById(R.id.b_about_postcomment);
        bPostComment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String packageName = getPackageName();

                // The market scheme targets an installed store app; if no activity can handle it,
                // ActivityNotFoundException sends the same package id to the store's web page
                // instead.
                try
                {
                    //Try Google play
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });

        // Captures the activity for the anonymous listener, where this would refer to the
        // listener.
        final Activity me = this;
        Button      bSendFeedback = (Button)this.findViewById(R.id.b_about_sendfeedback);
        bSendFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(me, ActivitySendFeedback.class);
                me.startActivity(intent);
            }
        });

        if(icon != 0)
        {
            ImageView ivApp = (ImageView)this.findViewById(R.id.iv_about_app);
            ivApp.setImageDrawable(getBaseContext().getResources().getDrawable( icon ) );
        }

        TextView    tvLegal         = (TextView)this.findViewById(R.id.tv_about_legal);
        try
        {
            // Reads the raw resource into one buffer sized by available() and decodes it with the
            // platform default charset.
            InputStream is = this.getResources().openRawResource(R.raw.legal);
            byte[] b = new byte[is.available()];
            is.read(b);
            is.close();

            tvLegal.setText(new String(b));
        }
        catch (Exception e)
        {
        }

        // Same read-and-decode steps as the legal text, for the attributions panel.
        TextView    tvAttributions  = (TextView)this.findViewById(R.id.tv_about_attributions);
        try
        {
            InputStream is = this.getResources().openRawResource(R.raw.attributions);
            byte[] b = new byte[is.available()];
            is.read(b);
            is.close();

            tvAttributions.setText(new String(b));
        }
        catch (Exception e)
        {
        }

        // Same steps again, for the thanks panel.
        TextView    tvThanks        = (TextView)this.findViewById(R.id.tv_about_thanks);
        try
        {
            InputStream is = this.getResources().openRawResource(R.raw.thanks);
            byte[] b = new byte[is.available()];
            is.read(b);
            is.close();

            tvThanks.setText(new String(b));
        }
        catch (Exception e)
        {
        }

        //Indicate which version of the app you are on.
        try
        {
            // Flags 0 request only the basic package info; on NameNotFoundException the version
            // label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            TextView    tvVersion       = (TextView)this.findViewById(R.id.tv_about_version);
            // For example, versionName "2.1" is shown as "Version 2.1".
            tvVersion.setText( String.format("Version %s", version ) );
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        listviewItems = (ListView) findViewById(R.id.lv_about_items);

        // The insertion order fixes list positions: 0 to 2 are always Website, Legal and Privacy
        // Policy, while positions 3 and 4 depend on the flags.
        ArrayList<String> itemArray = new ArrayList<String>();
        itemArray.add("Website");
        itemArray.add("Legal");
        itemArray.add("Privacy Policy");
        if(withAttributions)
            itemArray.add("Attributions");
        if(withThanks)
            itemArray.add("Thanks");

        final String[] items = itemArray.toArray(new String[itemArray.size()]);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items);

        listviewItems.setAdapter(adapter);

        listviewItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int nItemIndex, long id)
            {
                String itemValue  = (String)listviewItems.getItemAtPosition(nItemIndex);

                // Dispatch is by position, not by text. With withAttributions false and withThanks
                // true, the list is Website, Legal, Privacy Policy, Thanks, so position 3 goes to
                // showThanks through the else branch. Position 4 exists only when both flags are
                // true.
                if(nItemIndex == 0)
                {
                    showWebsite();
                }
                else if(nItemIndex == 1)
                {
                    showLegal();
                }
                else if(nItemIndex == 2)
                {
                    showPrivacy();
                }
                else if(nItemIndex == 3)
                {
                    if(withAttributions)
                        showAttributions();
                    else
                        showThanks();
                }
                else if(nItemIndex == 4)
                {
                    showThanks();
                }

            }
        });
    }
    /**
     * Applies the panel visibility and action bar title for the given type; type 0 keeps the
     * default title.
     */
    private void CheckType(int type)
    {
        if(type == 0)     //Type: Main
        {
            rl_Main.setVisibility(View.VISIBLE);
            rl_Legal.setVisibility(View.INVISIBLE);
            rl_attributions.setVisibility(View.INVISIBLE);
            rl_thanks.setVisibility(View.INVISIBLE);
        }
        else if(type == 1) //Type: Legal
        {
            rl_Main.setVisibility(View.INVISIBLE);
            rl_Legal.setVisibility(View.VISIBLE);
            rl_attributions.setVisibility(View.INVISIBLE);
            rl_thanks.setVisibility(View.INVISIBLE);
            setTitle("Legal");
        }
        else if(type == 2) //Type: Attributions
        {
            rl_Main.setVisibility(View.INVISIBLE);
            rl_Legal.setVisibility(View.INVISIBLE);
            rl_attributions.setVisibility(View.VISIBLE);
            rl_thanks.setVisibility(View.INVISIBLE);
            setTitle("Attributions");
        }
        else if(type == 3) //Type: Thanks
        {
            rl_Main.setVisibility(View.INVISIBLE);
            rl_Legal.setVisibility(View.INVISIBLE);
            rl_attributions.setVisibility(View.INVISIBLE);
            rl_thanks.setVisibility(View.VISIBLE);
            setTitle("Thanks");
        }
    }

    private void showMain()
    {
    }
    /**
     * Starts a new screen with only the type extra, so that instance sees icon 0 and both flags
     * true. Only its legal panel is visible, though.
     */
    private void showLegal()
    {
        Intent intent = new Intent(this, ActivityAbout.class);
        intent.putExtra("type", 1);

        this.startActivity(intent);
    }
    /**
     * Same pattern with type 2, for the attributions panel.
     */
    private void showAttributions()
    {
        Intent intent = new Intent(this, ActivityAbout.class);
        intent.putExtra("type", 2);

        this.startActivity(intent);
    }
    /**
     * Same pattern with type 3, for the thanks panel.
     */
    private void showThanks()
    {
        Intent intent = new Intent(this, ActivityAbout.class);
        intent.putExtra("type", 3);

        this.startActivity(intent);
    }
    /**
     * Opens the URL from the app_website string resource in a viewer; an empty string opens
     * nothing.
     */
    private void showWebsite()
    {
        String webPage = getResources().getString(R.string.app_website);
        if(webPage != null && webPage.length() > 0)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
    }
    /**
     * Same as showWebsite, for the privacy policy URL resource.
     */
    private void showPrivacy()
    {
        String privacyPolicy = getResources().getString(R.string.app_website_privacypolicy);
        if(privacyPolicy != null && privacyPolicy.length() > 0)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy)));
    }
}
