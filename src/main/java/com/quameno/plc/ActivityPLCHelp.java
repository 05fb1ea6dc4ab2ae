package com.quameno.plc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quameno.s7plcdroid.R;

/**
 * Help screen with two swipeable pages. The launching intent may pass "startupIndex" (which page
 * to show) and "enableSlide" (whether swiping is allowed).
 */
public class ActivityPLCHelp extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link PLCHelpViewPager} that will host the section contents.
     */
    private PLCHelpViewPager mViewPager;
    private int startupIndex = 0;
    private boolean enableSlide = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plchelp);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (PLCHelpViewPager) findViewById(com.quameno.R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        Intent intent = getIntent();
        // getItem reads startupIndex and enableSlide, so these two extras decide the content of
        // every page. The defaults are 0 and true, which gives a normal two-page pager.
        startupIndex = intent.getIntExtra("startupIndex", 0);
        enableSlide = intent.getBooleanExtra("enableSlide", true);

        // With sliding off, the pager is locked, and getItem also returns the startup page for
        // both positions.
        mViewPager.setPagingEnabled(enableSlide);
        mViewPager.setCurrentItem(startupIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_plchelp, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragmentProjects extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragmentProjects() {
        }

        /**
         * Returns a new instance of this fragment.
         */
        public static PlaceholderFragmentProjects newInstance() {
            PlaceholderFragmentProjects fragment = new PlaceholderFragmentProjects();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_plchelp_projects, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText("2");

            return rootView;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragmentConnectivity extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragmentConnectivity() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragmentConnectivity newInstance(int sectionNumber) {
            PlaceholderFragmentConnectivity fragment = new PlaceholderFragmentConnectivity();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activity_plchelp_connectivity, container, false);

            Button btnConfirm = (Button) rootView.findViewById(R.id.b_help_confirm);

            btnConfirm.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press paints the button green and reports RESULT_OK to whoever
                    // started this activity. Returning false leaves the long click unconsumed.
                    view.setBackgroundColor(getActivity().getResources().getColor(R.color.GreenON));

                    ((AppCompatActivity)getContext()).setResult(RESULT_OK, null);

                    return false;
                }
            });

            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // When sliding is disabled, every position is built from startupIndex, so no page
            // other than the startup one can appear.
            if(enableSlide)
                return getFragment(position);
            else
                return getFragment(startupIndex);
        }

        private Fragment getFragment(int index)
        {
            switch(index)
            {
                case 0:
                // Any index except 1 falls through to the connectivity page. For example, a
                // startupIndex of 5 or -1 shows connectivity rather than failing.
                default:
                    // getItem is called to instantiate the fragment for the given page.
                    return PlaceholderFragmentConnectivity.newInstance(index);
                case 1:
                    return PlaceholderFragmentProjects.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }
}
