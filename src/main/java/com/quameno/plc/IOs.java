/*
 * Shows one list of PLCTag rows, for modeType 0 (inputs), 1 (outputs) or 2 (both), and lets the
 * user filter it by text and category from the app bar and act on a multi-selection through a
 * contextual action bar. The host pushes tag lists in through UpdateView. UpdateView keeps
 * lastIOsTags, the one list shared with IOsAdapter as its unfiltered source, then rebuilds the
 * category spinner and tells the adapter to redraw. The search box and the spinner feed one
 * PLCTagFilter that remembers both constraints. Every edit, add, move, remove and save request
 * goes out through IOsListener. Views exist only after onCreateView; SetEnable and
 * UpdateCategoryItems wait on the Initialized flag, and UpdateMenu waits on the options menu.
 */
package com.quameno.plc;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quameno.s7plcdroid.R;
import com.quameno.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IOs#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IOs extends Fragment {

    /**
     * Set to true at the end of INIControls, once the views and the adapter exist. Until then
     * SetEnable only records its argument and UpdateCategoryItems returns without doing anything.
     */
    private boolean Initialized = false;

    /**
     * Receives every request this fragment makes. Each call site checks for null, so without a
     * listener the actions simply do nothing.
     */
    private IOsListener listener;
    private ListView lvIOs;
    private TextView tvIOStatus;
    private TextView tvIOCount;
    /**
     * Created in INIControls over lastIOsTags, so it is null until the view is built. UpdateView
     * and InvalidateView check for that.
     */
    private IOsAdapter lvAdapIOs;

    /**
     * Action view of the category menu item, assigned in UpdateMenu. It stays null until the
     * options menu is built, and UpdateCategoryItems returns early while it is null.
     */
    private Spinner spin_category;
    private Menu menuMain;
    private Menu menuSelection;


    private final int res_bit_on = R.drawable.ic_check_box_black_24dp;
    private final int res_bit_off = R.drawable.ic_check_box_outline_blank_black_24dp;
    private OnFragmentInteractionListener mListener;
    /**
     * 0 stands for inputs, 1 for outputs and 2 for both, as the row comments in getView show. It
     * picks the visible menu actions, the row widgets, the move targets and which tags (tag.mode
     * == modeType) supply categories.
     */
    public int modeType = 0;
    /**
     * Always rebuilt as "All" at index 0, "Unsorted" at index 1, then each other category in
     * first-seen order. OpenMoveDialog depends on this layout when it maps dialog entries back to
     * names.
     */
    private List<String> spin_cat_Array = new ArrayList<String>();

    /**
     * Callbacks to the host. A modeType argument carries the list kind in use. onAddIO gets 0 from
     * the add-input action and 1 from the add-output action.
     */
    public interface IOsListener {
        void onEditIO(PLCTag plcTag, int modeType);
        void onEditIO(int position, int modeType);
        void onSaveIO(ArrayList<PLCTag> plcTagArray);
        void onRemoveIO(ArrayList<PLCTag> plcTagArray);
        void onAddIO(int modeType);
        void onDataUpdated(PLCTag plcTag);
        void onAddtoHMI(PLCTag[] plcTags);
        void onMoveIOs(PLCTag[] plcTags,int modeType);
        void onConfigAutoCat();
    }

    public IOs() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle stays empty. The mode, the listener and the data are supplied later
     * through SetMode, SetListener and UpdateView.
     */
    public static IOs newInstance() {
        IOs fragment = new IOs();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Without this, onCreateOptionsMenu would never be called, and the fragment could not show
        // its own menu group or hide those of the other screens.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ios, container, false);
        // Must run before any UpdateView notify, before the search listener in UpdateMenu uses
        // lvAdapIOs, and before categories can be built.
        INIControls(view);
        return view;
    }

    /**
     * Owned by the fragment and shared by reference with the adapter as originalValues. UpdateView
     * changes it in place with clear and addAll, so the adapter and the filter keep seeing the
     * current data.
     */
    private ArrayList<PLCTag> lastIOsTags = new ArrayList<PLCTag>();
    /**
     * Last value given to SetEnable. It is applied again when the view is built (INIControls) and
     * when the menu is built (onCreateOptionsMenu).
     */
    private boolean Enabled = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu reference is kept so that later calls to UpdateMenu can change it.
        menuMain = menu;
        UpdateMenu(Enabled);
    }

    /**
     * Hides the other screens' menu groups and shows the IO group only when enabled. It wires the
     * search text to text filtering (mode 0) and the spinner to category filtering (mode 1), then
     * refills the spinner. Listeners are set again on each call, replacing the previous ones.
     */
    private void UpdateMenu(boolean enabled) {

        if (menuMain==null)
            return;

        MenuItem searchItem = menuMain.findItem(R.id.app_bar_search);
        searchItem.setVisible(true);

        MenuItem itmSpinner = menuMain.findItem(R.id.action_ios_category);

        menuMain.setGroupVisible(R.id.menu_grp_hmi, false);
        menuMain.setGroupVisible(R.id.menu_grp_proj, false);
        menuMain.setGroupVisible(R.id.menu_grp_ios, enabled);
        menuMain.setGroupVisible(R.id.menu_grp_conn, false);
        menuMain.setGroupVisible(R.id.menu_grp_drawing, false);


        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Every keystroke refilters by substring of name or address; an empty string leaves the
        // text unrestricted. Submit returns false, so the SearchView keeps its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                lvAdapIOs.getFilter().filter(newText);
                return true;
            }


        });

        // Mode 0 offers "add input", mode 1 "add output", and mode 2 neither action and no
        // category spinner.
        if (modeType==0) {
            MenuItem item = menuMain.findItem(R.id.action_add_input);
            item.setVisible(true);
            menuMain.findItem(R.id.action_add_output)
                    .setVisible(false);
            itmSpinner.setVisible(true);
        }
        else if (modeType==1) {
            menuMain.findItem(R.id.action_add_input).setVisible(false);
            menuMain.findItem(R.id.action_add_output).setVisible(true);
            itmSpinner.setVisible(true);
        }else if (modeType==2) {
            menuMain.findItem(R.id.action_add_input).setVisible(false);
            menuMain.findItem(R.id.action_add_output).setVisible(false);
            itmSpinner.setVisible(false);
        }

        spin_category = (Spinner) MenuItemCompat.getActionView(itmSpinner);



        spin_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Choosing "All" becomes a null constraint, which removes the category
                // restriction. The count shows "0" until publishResults writes the real number.
                String str = spin_category.getAdapter().getItem(position).toString();
                if(str.equals("All"))
                    str=null;

                final String ft = str;
                if(tvIOCount!=null)
                    tvIOCount.setText("0");
                lvAdapIOs.getFilter(1).filter(ft);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        if (enabled) {
            searchView.setVisibility(View.VISIBLE);
            spin_category.setVisibility(View.VISIBLE);

            searchItem.setVisible(true);

        } else{


            MenuItem item = menuMain.findItem(R.id.action_add_input);
            item.setVisible(false);
            menuMain.findItem(R.id.action_add_output).setVisible(false);


            searchView.setVisibility(View.INVISIBLE);
            spin_category.setVisibility(View.INVISIBLE);
            searchItem.setVisible(false);
            itmSpinner.setVisible(false);
        }

        // Refills the spinner from the current tags and moves it back to "All".
        UpdateCategoryItems();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_input:
                if(listener!=null)
                    listener.onAddIO(0);
                break;
            case R.id.action_add_output:
                if(listener!=null)
                    listener.onAddIO(1);
                break;
            case R.id.action_config_autocat:
                if(listener!=null)
                    listener.onConfigAutoCat();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Passes the uri on only while mListener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void SetListener(IOsListener listener) {
        this.listener = listener;
    }

    public IOsListener GetListener() {
        return this.listener;
    }

    /**
     * Binds the status, count and list views and puts the list in modal multi-choice mode: a long
     * press starts the action bar defined below. Building the adapter over lastIOsTags ties the
     * list to whatever UpdateView has stored.
     */
    private void INIControls(View view) {
        tvIOStatus = (TextView) view.findViewById(R.id.tv_io_status);
        tvIOCount = (TextView) view.findViewById(R.id.tv_io_count);
        lvIOs = (ListView) view.findViewById(R.id.lv_io);

        registerForContextMenu(lvIOs);

        lvIOs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int i, long l) {

                PLCTag item = (PLCTag) av.getItemAtPosition(i);
            }
        });

        // Important code to make list view focusable
        lvIOs.setItemsCanFocus(true);
        lvIOs.setFocusableInTouchMode(true);

        // The adapter gets the fragment's own list object, not a copy, so the changes UpdateView
        // makes in place reach it directly.
        lvAdapIOs = new IOsAdapter(IOs.this, lastIOsTags);
        lvIOs.setAdapter(lvAdapIOs);

        lvIOs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lvIOs.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            // The ListView's checked state and the adapter's selection set are kept in step here.
            // toggleSelection is called with changeChoice false, so the ListView is not told back
            // about a change it just reported.
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {

                // Capture total checked items
                final int checkedCount = lvIOs.getCheckedItemCount();
                // Set the CAB title according to total checked items
                mode.setTitle(checkedCount + " Selected");

                // Uses the ListView's count, which already includes this change. The adapter is
                // updated only after this call.
                FixMenuVisibility(checkedCount);

                // Calls toggleSelection method from IOsAdapter Class
                lvAdapIOs.toggleSelection(position);


            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {


                mode.getMenuInflater().inflate(R.menu.plctag_menu, menu);
                menuSelection = menu;

                // Set up as if one row is checked, because the mode starts with the first
                // long-pressed row.
                FixMenuVisibility(1);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false; // Return false if nothing is done
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

                // Calls getSelectedIds method from IOsAdapter Class

                final SparseBooleanArray selected = lvAdapIOs.getSelectedIds();


                switch (item.getItemId()) {

                    case R.id.lv_plctag_remove:

                        // The removal happens inside the dialog's Yes handler, while mode.finish
                        // runs right after show. That still works because removeSelection gives
                        // the adapter a new array, so the captured selected array keeps the old
                        // positions.
                        new AlertDialog.Builder(getContext())
                                .setMessage("Delete selected items.\n\nAre you sure?")
                                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        ArrayList<PLCTag> plcTags = new ArrayList<PLCTag>();
                                        // Starts from a copy of the full list, so rows hidden by
                                        // the filter stay. Each selected tag is then taken out
                                        // with List.remove(Object), which removes the first equal
                                        // element.
                                        plcTags.addAll(lastIOsTags);

                                        for (int i = (selected.size() - 1); i >= 0; i--) {
                                            if (selected.valueAt(i)) {
                                                PLCTag selecteditem = lvAdapIOs.getItem(selected.keyAt(i));

                                                plcTags.remove(selecteditem);
                                            }
                                        }

                                        // The copy is now shorter, so UpdateView takes its
                                        // size-changed path and replaces the shared list's
                                        // contents before the host is told.
                                        UpdateView(plcTags);

                                        if(listener!=null)
                                            listener.onRemoveIO(plcTags);
                                    }
                                })
                                .setNegativeButton("No", null).show();

                        // Close CAB
                        mode.finish();
                        return true;

                    case R.id.lv_plctag_move:
                        PLCTag[] plcTags = getSelectedTags();
                        // OpenMoveDialog is called only when something is selected; it closes the
                        // action mode itself once the move is confirmed.
                        if(plcTags!=null && plcTags.length>0)
                            OpenMoveDialog(mode, plcTags);
                        return true;

                    case R.id.lv_plctag_edit:
                        // Walks forward and stops at the first set entry, so only the lowest
                        // selected position is edited.
                        for (int i = 0; i < selected.size(); i++) {
                            if (selected.valueAt(i)) {
                                PLCTag selecteditem = lvAdapIOs.getItem(selected.keyAt(i));
                                if(listener!=null)
                                    listener.onEditIO(selecteditem, modeType);
                                break;
                            }
                        }
                        return true;

                    case R.id.lv_plctag_modify_value:
                        // Walks backward and stops at the first set entry, so it acts on the
                        // highest selected position. Its menu item is shown only in mode 1 with
                        // one row checked.
                        for (int i = (selected.size() -1); i >= 0 ; i--) {
                            if (selected.valueAt(i)) {
                                PLCTag selecteditem = lvAdapIOs.getItem(selected.keyAt(i));
                                if(listener!=null)
                                    listener.onDataUpdated(selecteditem);
                                break;
                            }
                        }
                        return true;

                    case R.id.lv_plctag_selectall:
                        for (int i = 0; i < lvAdapIOs.getCount(); i++) {
                            // selectView with changeChoice true checks the row in the ListView
                            // first. The adapter entry is written afterwards, so each position
                            // ends up selected whatever the ListView callback did in between.
                            lvAdapIOs.selectView(i, true,true);
                        }
                        return true;

                    case R.id.lv_plctag_add_hmi:
                        // getSelectedTags returns null or a non-empty array, and both cases are
                        // checked before the host is called.
                        PLCTag[] palcTag = getSelectedTags();
                        if(palcTag!=null && palcTag.length>0)
                            if(listener!=null)
                                listener.onAddtoHMI(palcTag);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Clears only the adapter's set. OpenMoveDialog also calls clearChoices on the
                // ListView itself.
                lvAdapIOs.removeSelection();
            }



        });


        // Set only after every view and the adapter exist; SetEnable can then apply the state
        // recorded earlier.
        Initialized = true;
        SetEnable(Enabled);

    }

    /**
     * Returns the selected tags in descending position order, because the loop runs backward.
     * Example: positions 1 and 4 selected gives [tag at 4, tag at 1]. Returns null, not an empty
     * array, when nothing is selected.
     */
    private PLCTag[] getSelectedTags(){
        final SparseBooleanArray selected = lvAdapIOs.getSelectedIds();

        ArrayList<PLCTag> plcTags = new ArrayList<PLCTag>();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                PLCTag selecteditem = lvAdapIOs.getItem(selected.keyAt(i));
                plcTags.add(selecteditem);
                positions.add(selected.keyAt(i));
            }
        }


        if (plcTags.size() > 0) {//Selected
            PLCTag[] plcTagArray = new PLCTag[plcTags.size()];
            plcTagArray = plcTags.toArray(plcTagArray);

            return plcTagArray;

        }
        return null;
    }

    /**
     * With exactly one row checked it sets the per-mode actions: mode 0 shows add-to-HMI and edit,
     * mode 1 also shows modify value, and mode 2 hides all of them and remove. With none checked
     * it hides the three single-row actions. With two or more it changes nothing, so the items
     * keep what was set at one.
     */
    private void FixMenuVisibility(int checkedCount){
        if(menuSelection!=null){

            if(checkedCount==1)
            {
                if (modeType == 0) {
                    menuSelection.findItem(R.id.lv_plctag_add_hmi).setVisible(true);
                    menuSelection.findItem(R.id.lv_plctag_edit).setVisible(true);
                    menuSelection.findItem(R.id.lv_plctag_modify_value).setVisible(false);
                } else if (modeType == 1) {
                    menuSelection.findItem(R.id.lv_plctag_add_hmi).setVisible(true);
                    menuSelection.findItem(R.id.lv_plctag_edit).setVisible(true);
                    menuSelection.findItem(R.id.lv_plctag_modify_value).setVisible(true);
                }else if (modeType == 2) {
                    menuSelection.findItem(R.id.lv_plctag_add_hmi).setVisible(false);
                    menuSelection.findItem(R.id.lv_plctag_modify_value).setVisible(false);
                    menuSelection.findItem(R.id.lv_plctag_edit).setVisible(false);
                    menuSelection.findItem(R.id.lv_plctag_remove).setVisible(false);
                }
            }
            else if(checkedCount<1){
                menuSelection.findItem(R.id.lv_plctag_add_hmi).setVisible(false);
                menuSelection.findItem(R.id.lv_plctag_modify_value).setVisible(false);
                menuSelection.findItem(R.id.lv_plctag_edit).setVisible(false);
            }
        }
    }

    /**
     * tvIOStatus and tvIOCount are bound together in INIControls, so checking one stands for both
     * having been bound.
     */
    private void SetCount(int count){
        if (tvIOStatus != null) {
            tvIOCount.setText(String.valueOf(count));
        }
    }


    /**
     * A null msg hides the status label and any other text shows it. The call does nothing before
     * the view is built.
     */
    public void SetStatusMsg(String msg) {
        if (tvIOStatus != null) {
            if(msg!=null) {
                tvIOStatus.setVisibility(View.VISIBLE);
                tvIOStatus.setText(msg);
            }
            else{
                tvIOStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds the move targets for the current mode. Example in mode 0 with categories
     * ["All","Unsorted","A"]: ["Outputs","New Category","Unsorted","A"]. In mode 2 the list is
     * just ["Inputs","Outputs"]. Choosing an entry opens a confirmation, and only Ok acts.
     */
    public void OpenMoveDialog(final android.view.ActionMode mode, final PLCTag[] selectedTags) {

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setTitle("Select Location");


        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        if(modeType==0) {
            arrayAdapter.add("Outputs");
        }
        else if(modeType==1) {
            arrayAdapter.add("Inputs");
        }else if(modeType==2) {
            arrayAdapter.add("Inputs");
            arrayAdapter.add("Outputs");
        }
        if(modeType==0 || modeType==1)
        {
            arrayAdapter.add("New Category");
            // Starting at 1 skips "All", which is a filter setting and not a category a tag can be
            // given.
            for (int i = 1; i < spin_cat_Array.size(); i++) {
                arrayAdapter.add(spin_cat_Array.get(i));
            }
        }

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // setAdapter makes a tap on an entry close this dialog and report the entry's index as
        // which.
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {


                final int finalWhich = which;
                final android.support.v7.app.AlertDialog.Builder builderInner = new android.support.v7.app.AlertDialog.Builder(getActivity());

                // List entry 0 is always the other IO list. In mode 0 it means a move to type 1
                // and in mode 1 a move to type 0. In mode 2, entries 0 ("Inputs") and 1
                // ("Outputs") keep which as the type.
                int toType = which;
                if(which==0) {
                    if (modeType == 0) {
                        toType = 1;
                    } else if (modeType == 1) {
                        toType = 0;
                    }
                }

                final int toTypeFinal = toType;

                builderInner.setTitle("Are you sure?");
                builderInner.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderInner.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int whichButton) {

                        // Entry 0 in modes 0 and 1, or any entry in mode 2, is a move between
                        // lists and goes to the host with the type worked out above.
                        if(finalWhich==0 || modeType==2){

                            if(listener!=null)
                                listener.onMoveIOs(selectedTags,toTypeFinal);
                        }
                        else if(finalWhich==1){

                            AlertDialog.Builder builderCat = new AlertDialog.Builder(getContext());
                            builderCat.setTitle("Category");

                            // Set up the input
                            final EditText input = new EditText(getContext());
                            input.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });

                            builderCat.setView(input);

                            // Set up the buttons
                            builderCat.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Taken exactly as typed, case and spaces included, and an
                                    // empty name is accepted.
                                    String newCatName = input.getText().toString();

                                    // For each tag: assign the category, rebuild the spinner,
                                    // select the new name, filter to it and send the whole list to
                                    // onSaveIO. The host therefore gets one save per selected tag.
                                    for (int i=0;i<selectedTags.length;i++) {
                                        selectedTags[i].category = newCatName;

                                        UpdateCategoryItems();
                                        // If the name is not found after the rebuild, the last
                                        // spinner entry is selected.
                                        int catCount = spin_cat_Array.size() - 1;
                                        for (int j = 0; j < spin_cat_Array.size(); j++) {
                                            String cat = spin_cat_Array.get(j);
                                            if (cat.equals(newCatName)) {
                                                catCount = j;
                                                break;
                                            }
                                        }
                                        spin_category.setSelection(catCount);


                                        // Typing "All" clears the category filter instead of
                                        // matching a category of that name.
                                        String catFilter = newCatName.equals("All") ? null : newCatName;

                                        lvAdapIOs.getFilter(1).filter(catFilter);

                                        // The host always gets the full shared list, not the
                                        // filtered rows.
                                        ArrayList<PLCTag> plcTags = new ArrayList<PLCTag>();
                                        plcTags.addAll(lastIOsTags);


                                        if (listener != null)
                                            listener.onSaveIO(plcTags);
                                    }
                                }
                            });
                            builderCat.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            // show returns at once, so the cleanup below runs before the user
                            // answers this dialog. selectedTags was captured earlier and stays
                            // valid.
                            builderCat.show();


                        }

                        if(finalWhich>1) {
                            // which - 1 relies on the dialog order built above: entry 0 is the
                            // other list, entry 1 is New Category, and then come the categories
                            // from index 1. So which = 3 picks spin_cat_Array[2]. It is read once,
                            // as UpdateCategoryItems rebuilds the list in the loop.
                            String newCat = spin_cat_Array.get(finalWhich - 1);
                            // Same steps as the new-category path, for a category that already
                            // exists. The spinner index is looked up again after each rebuild.
                            for (int i = 0; i < selectedTags.length; i++) {
                                selectedTags[i].category = newCat;
                                String cat = newCat;
                                UpdateCategoryItems();
                                spin_category.setSelection(spin_cat_Array.indexOf(cat));


                                if (cat.equals("All"))
                                    cat = null;

                                lvAdapIOs.getFilter(1).filter(cat);

                                ArrayList<PLCTag> plcTags = new ArrayList<PLCTag>();
                                plcTags.addAll(lastIOsTags);


                                if (listener != null)
                                    listener.onSaveIO(plcTags);
                            }
                        }

                        // Runs for every branch: clears the adapter's selection and the ListView's
                        // checks, closes the action bar and dismisses the confirmation.
                        lvAdapIOs.removeSelection();
                        lvIOs.clearChoices();

                        // Close CAB
                        mode.finish();
                        dialog.dismiss();


                    }
                });

                builderInner.show();
            }
        });
        builder.show();


    }

    /**
     * Stores the mode and passes the current list back through UpdateView. With a non-empty list
     * every tag matches itself, so this only redraws the rows; the menu and the spinner are not
     * rebuilt here.
     */
    public void SetMode(int modeType) {
        this.modeType = modeType;
        UpdateView();
    }



    /**
     * Does nothing until the spinner, the views and a context exist. It then lists "All",
     * "Unsorted" and each distinct category of tags in the current mode. Example: categories
     * [null,"A","B","A"] give ["All","Unsorted","A","B"].
     */
    public void UpdateCategoryItems(){

        if(spin_category==null || !Initialized)
            return;

        if(getContext() == null)
            return;

        spin_cat_Array.clear();
        spin_cat_Array.add("All");
        spin_cat_Array.add("Unsorted");


        for(int i=0;i<lastIOsTags.size();i++){
            // Only tags whose mode equals modeType add categories.
            if(lastIOsTags.get(i).mode == modeType) {//Filter

                // A null category is written into the tag itself as "Unsorted". The filter's
                // lowercase comparison then has a string for these tags.
                if(lastIOsTags.get(i).category ==null)
                    lastIOsTags.get(i).category ="Unsorted";
                boolean catFound = false;
                for (int j=0;j<spin_cat_Array.size();j++)
                {
                    if(spin_cat_Array.get(j).equals(lastIOsTags.get(i).category))
                    {
                        catFound = true;
                        break;
                    }
                }
                if(catFound == false)
                    spin_cat_Array.add(lastIOsTags.get(i).category);
            }
        }


        // A new ArrayAdapter over spin_cat_Array itself is set on every call. Selecting index 0
        // returns the spinner to "All".
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (getContext(), android.R.layout.simple_spinner_item, spin_cat_Array);

        spinnerArrayAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);

        spin_category.setAdapter(spinnerArrayAdapter);
        spin_category.setSelection(0);



    }

    /**
     * Always records the flag and changes views only after INIControls; before that, INIControls
     * applies it later. Enabled shows the list and the count. Disabled hides them and shows "No
     * Project Selected" in red.
     */
    public void SetEnable(boolean enable){
        Enabled = enable;
        if (Initialized) {
            if (enable) {

                tvIOStatus.setVisibility(View.INVISIBLE);
                tvIOCount.setVisibility(View.VISIBLE);
                tvIOStatus.setText("");
                tvIOStatus.setTextColor(Color.BLUE);
                lvIOs.setVisibility(View.VISIBLE);
            } else {
                tvIOStatus.setVisibility(View.VISIBLE);
                tvIOCount.setVisibility(View.INVISIBLE);

                tvIOStatus.setText("No Project Selected");
                // getContext is null while the fragment is detached; the colour change is then
                // skipped and only the text is set.
                if(getContext()!=null)
                    tvIOStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.RedOFF));
                lvIOs.setVisibility(View.INVISIBLE);


            }
        }
    }

    /**
     * Applies the current list again, for example after a mode change.
     */
    private void UpdateView() {
        UpdateView(lastIOsTags);
    }

    /**
     * Takes one of three paths. If the current list is empty, or the sizes differ, the contents
     * are replaced, categories rebuilt and the adapter notified. Otherwise each incoming tag is
     * matched to a stored tag and its fields are copied into that stored object, so the objects
     * held by the adapter and the filter stay the same. Example: stored [A,B] and incoming [A',B']
     * with the same names and IDs are copied in place; incoming [A',C] has no match for C and
     * forces a full replace.
     */
    public void UpdateView(ArrayList<PLCTag> plcTagArray) {

        boolean Reftesh = false;
        if(lastIOsTags.size()==0){

            lastIOsTags.clear();
            lastIOsTags.addAll(plcTagArray);
            UpdateCategoryItems();
            if(lvAdapIOs!=null)
                lvAdapIOs.notifyDataSetChanged();

        }else if(lastIOsTags.size()!=plcTagArray.size()){
            lastIOsTags.clear();
            lastIOsTags.addAll(plcTagArray);
            UpdateCategoryItems();
            if(lvAdapIOs!=null)
                lvAdapIOs.notifyDataSetChanged();

        }else{

            for(int j=0;j<plcTagArray.size();j++) {
                boolean Match = false;
                for (int i = 0; i < lastIOsTags.size(); i++) {
                    if ((plcTagArray.get(j).name.compareTo(lastIOsTags.get(i).name)) == 0 &&
                            (plcTagArray.get(j).ID.compareTo(lastIOsTags.get(i).ID)) == 0 &&
                            lastIOsTags.get(i).category == plcTagArray.get(j).category) {
                        Match = true;


                        // Copies into the existing object rather than swapping it, so rows keep
                        // pointing at the objects already shown.
                        lastIOsTags.get(i).ID = plcTagArray.get(j).ID;   //refresh
                        lastIOsTags.get(i).name = plcTagArray.get(j).name;   //refresh
                        lastIOsTags.get(i).address = plcTagArray.get(j).address;   //refresh
                        lastIOsTags.get(i).ioType = plcTagArray.get(j).ioType;
                        lastIOsTags.get(i).dataType = plcTagArray.get(j).dataType;
                        lastIOsTags.get(i).category = plcTagArray.get(j).category;

                        lastIOsTags.get(i).alarmEnabled = plcTagArray.get(j).alarmEnabled;
                        lastIOsTags.get(i).alarmStatus = plcTagArray.get(j).alarmStatus;
                        lastIOsTags.get(i).alarmCount = plcTagArray.get(j).alarmCount;


                        // The value is copied only in mode 0, and only when its string form
                        // differs. SetValue receives the incoming GetValue result.
                        if (modeType == 0) {
                            if (!lastIOsTags.get(i).GetValueString().equals(plcTagArray.get(j).GetValueString())) {
                                //has changed
                                lastIOsTags.get(i).SetValue(plcTagArray.get(j).GetValue());

                            }
                        }
                        break;//exit for
                    }
                }

                // One unmatched incoming tag is enough to stop the scan and fall back to replacing
                // everything.
                if (!Match) {
                    Reftesh = true;
                    break;
                }else{
                    // Redraws after each matched tag, so refreshed values show even while the scan
                    // continues.
                    if(lvAdapIOs!=null)
                        lvAdapIOs.notifyDataSetChanged();
                }

            }

            // Full replace: contents swapped in place, categories rebuilt from the new tags, rows
            // redrawn.
            if(Reftesh) {//refresh
                lastIOsTags.clear();
                lastIOsTags.addAll(plcTagArray);
                UpdateCategoryItems();

                if(lvAdapIOs!=null)
                    lvAdapIOs.notifyDataSetChanged();
            }


        }
    }

    /**
     * Redraws rows from the data already held, for tag objects changed elsewhere in place.
     */
    public void InvalidateView(){

        if(lvAdapIOs!=null)
            lvAdapIOs.notifyDataSetChanged();
    }

    /**
     * Adapter with two lists. originalValues is the full shared list (lastIOsTags); values is what
     * is shown. Both start as the same object, and after filtering values is a new filtered list.
     * Positions in getItem and in the selection set refer to values.
     */
    private class IOsAdapter extends ArrayAdapter<PLCTag> implements Filterable{

        private final IOs ios;
        private ArrayList<PLCTag> values = null;
        private ArrayList<PLCTag> originalValues = null;
        private ListView LV = null;
        private SparseBooleanArray mSelectedItemsIds;
        PLCTagFilter mFilter = new PLCTagFilter();

        public IOsAdapter(IOs ios, ArrayList<PLCTag> values) {
            // The resource id -1 is never inflated, because getView builds each row from its own
            // layout.
            super(ios.getContext(), -1, values);
            this.ios = ios;
            this.values = values;
            this.originalValues = values;
            mSelectedItemsIds = new SparseBooleanArray();

        }

        @Override
        public int getCount() {
            // Counts the shown list, which publishResults may have replaced with a filtered one.
            if(values!=null) {
                return values.size();
            }
            else
                return 0;
        }

        public void remove(ArrayList<PLCTag> object) {
            originalValues.remove(object);
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        /**
         * Flips the stored flag for one position without touching the ListView's own check state.
         */
        public void toggleSelection(int position) {
            boolean value = !mSelectedItemsIds.get(position);
            selectView(position, value,false);
        }

        /**
         * Replaces the array instead of clearing it; any earlier reference to the old array keeps
         * its contents.
         */
        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }

        /**
         * With changeChoice true, the ListView check is mirrored through LV, which is captured in
         * getView and stays null until a row has been drawn. Only true entries are stored, since
         * false removes the key, so size() equals the number of selected rows.
         */
        public void selectView(int position, boolean value, boolean changeChoice) {
            if(changeChoice && LV!=null)
                LV.setItemChecked(position,value);

            if (value)
                mSelectedItemsIds.put(position, value);
            else
                mSelectedItemsIds.delete(position);

            notifyDataSetChanged();
        }

        /**
         * Out-of-range or negative positions return null instead of throwing.
         */
        @Override
        public PLCTag getItem(int position) {
            if(values!=null && position>=0 && position <values.size())
                return values.get(position);
            else
                return null;
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }



        /**
         * Reuses recycled rows through IOsAdapterViewHolder. It colours a row by the ListView's
         * check state and fills its widgets by mode, data type and alarm state. Because views are
         * recycled, every widget state is set again on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            IOsAdapterViewHolder viewHolder;

            if (rowView == null) {

                LayoutInflater inflater = (LayoutInflater) ios.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.plctagview_item, parent, false);

                viewHolder = new IOsAdapterViewHolder();

                TextView tv_name = (TextView) rowView.findViewById(R.id.tv_plctag_item_name);

                TextView tv_address = (TextView) rowView.findViewById(R.id.tv_plctag_item_address);
                ImageView ivStatus = (ImageView) rowView.findViewById(R.id.iv_plctag_item_status);
                EditText et_value = (EditText) rowView.findViewById(R.id.et_plctag_item_value);
                TextView tvType = (TextView) rowView.findViewById(R.id.tv_plctag_item_type);
                ImageView ivModify = (ImageView) rowView.findViewById(R.id.iv_plctag_item_modify);


                TextView tvAlarm = (TextView) rowView.findViewById(R.id.tv_plctag_item_alarm);
                TextView tvAlarmCount = (TextView) rowView.findViewById(R.id.tv_plctag_item_alarm_count);

                viewHolder.tvName = tv_name;
                viewHolder.tvAddress = tv_address;
                viewHolder.ivStatus = ivStatus;
                viewHolder.etValue = et_value;
                viewHolder.textViewType = tvType;
                viewHolder.ivModify = ivModify;

                viewHolder.tvAlarm = tvAlarm;
                viewHolder.tvAlarmC = tvAlarmCount;

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (IOsAdapterViewHolder) rowView.getTag();
            }

            // The first parent seen is kept as LV, so selectView can mirror checks into the list
            // later.
            if (LV == null)
                LV = (ListView) parent;

            if (LV.isItemChecked(position))
                rowView.setBackgroundColor(getActivity().getResources().getColor(R.color.LightBlue));
            else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
                rowView.setSelected(false);
            }

            // Keeps the count label in step with the number of shown rows each time a row is
            // drawn.
            if (ios != null)
                ios.SetCount(values.size());

            if(values==null)
                return rowView;

            if(values.size()<=position)
                return rowView;


            if(values.get(position)==null)
                return rowView;


            TextView tv_name = viewHolder.tvName;
            TextView tv_address = viewHolder.tvAddress;
            ImageView ivStatus = viewHolder.ivStatus;
            EditText et_value = viewHolder.etValue;
            TextView tvType = viewHolder.textViewType;
            ImageView ivModify = viewHolder.ivModify;

            final TextView tvAlarm = viewHolder.tvAlarm;
            TextView tvAlarmC = viewHolder.tvAlarmC;
            ValueAnimator alarmAnimation = viewHolder.tvAlarmColorAnimation;



            tvType.setText(values.get(position).GetTypeString());

            tv_name.setText(values.get(position).name);
            tv_address.setText(values.get(position).GetAddressString());

            ivStatus.setEnabled(false);
            et_value.setEnabled(false);

            // Mode 0 hides the modify icon. Mode 1 shows it, orange when valueSetExternally is set
            // and green otherwise. Mode 2 hides the bit and value widgets.
            if (modeType == 0) {//Input
                ivStatus.setEnabled(false);
                et_value.setEnabled(false);
                et_value.setFocusable(false);
                ivModify.setVisibility(View.INVISIBLE);

            } else if (modeType == 1) {//Outputs
                ivStatus.setEnabled(false);
                et_value.setEnabled(false);
                et_value.setFocusable(false);
                ivModify.setVisibility(View.VISIBLE);
                if (values.get(position).valueSetExternally)
                    ivModify.setColorFilter(getActivity().getBaseContext().getResources().getColor(R.color.Orange));
                else
                    ivModify.setColorFilter(getActivity().getBaseContext().getResources().getColor(R.color.Green));

            } else if (modeType == 2) {//Inputs & Outputs
                ivStatus.setEnabled(false);
                et_value.setEnabled(false);
                ivStatus.setVisibility(View.INVISIBLE);
                et_value.setVisibility(View.INVISIBLE);

            }

            // Alarm label and counter show only for tags with alarms enabled, and the label colour
            // reflects alarmStatus.
            if(values.get(position).alarmEnabled) {

                tvAlarm.setVisibility(View.VISIBLE);
                tvAlarmC.setVisibility(View.VISIBLE);

                tvAlarmC.setText(String.valueOf(values.get(position).alarmCount));


                if (values.get(position).alarmStatus){

                    if(alarmAnimation==null){
                        Integer colorFrom = getActivity().getBaseContext().getResources().getColor(com.quameno.R.color.LightSlateGray);
                        Integer colorTo = getActivity().getBaseContext().getResources().getColor(com.quameno.R.color.IndianRed);
                        // Fades the alarm text between two colours over 1000 ms each way and
                        // reverses forever, so one full pulse takes 2 s.
                        alarmAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                        alarmAnimation.setDuration(1000);
                        alarmAnimation.setRepeatCount(ValueAnimator.INFINITE);
                        alarmAnimation.setRepeatMode(ValueAnimator.REVERSE);

                        alarmAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                tvAlarm.setTextColor((Integer) animator.getAnimatedValue());
                            }

                        });

                        alarmAnimation.start();
                        // Kept in the view holder, so later binds of this row view restart or stop
                        // the same animator instead of stacking new ones.
                        viewHolder.tvAlarmColorAnimation = alarmAnimation;
                    }else{
                        if(!alarmAnimation.isRunning())
                            alarmAnimation.start();
                    }
                }
                else {

                    if(alarmAnimation!=null && alarmAnimation.isRunning()){
                        // end() leaves the animator on a final colour through its listener. The
                        // line after it has to run afterwards to set the resting colour.
                        alarmAnimation.end();
                    }

                    tvAlarm.setTextColor(ios.getActivity().getBaseContext().getResources().getColor(com.quameno.R.color.LightSlateGray));
                }

            }
            else{
                tvAlarm.setVisibility(View.INVISIBLE);
                tvAlarmC.setVisibility(View.INVISIBLE);
            }

            if (modeType != 2) {

                // BIT tags show a filled or empty checkbox from the boolean value. Every other
                // type shows its value as text.
                if (values.get(position).dataType == Utils.DataType.BIT) {
                    ivStatus.setVisibility(View.VISIBLE);
                    et_value.setVisibility(View.INVISIBLE);
                    if (ios.getActivity() != null && ios.getActivity().getBaseContext() != null && ios.getActivity().getBaseContext().getResources() != null) {
                        if ((boolean) values.get(position).GetValue())
                            ivStatus.setImageDrawable(ios.getActivity().getBaseContext().getResources().getDrawable(R.drawable.ic_check_box_black_24dp));
                        else
                            ivStatus.setImageDrawable(ios.getActivity().getBaseContext().getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp));

                    }
                } else {
                    ivStatus.setVisibility(View.INVISIBLE);
                    et_value.setVisibility(View.VISIBLE);

                    Object valuex = values.get(position).GetValue();
                    // Turns a signed byte into its unsigned form: -1 becomes 0x100 - 1 = 255, and
                    // 127 stays 127.
                    if (values.get(position).dataType == Utils.DataType.BYTE) {
                        int b = Integer.parseInt(String.valueOf(valuex));
                        b = b < 0 ? 0x100 + b : b;
                        valuex = b;
                    }
                    et_value.setText(String.valueOf(valuex));
                }
            }

            return rowView;
        }

        /**
         * Both getFilter methods return the same filter object with its mode set: 0 for the search
         * text, 1 for the category. Because that object remembers the last constraint of each
         * kind, a new text is combined with the current category, and the reverse.
         */
        @Override
        public Filter getFilter() {
            mFilter.FilterMode = 0;
            return mFilter;
        }

        public Filter getFilter(int FilterMode) {
            mFilter.FilterMode = FilterMode;
            return mFilter;
        }

        /**
         * FilterModeDesc and FilterModeCat hold the last lowercase text and category; null in
         * either means that kind is unrestricted.
         */
        private class PLCTagFilter extends Filter {

            String FilterModeDesc = null;
            String FilterModeCat = null;
            int FilterMode = 0;

            /**
             * Filter runs this off the UI thread. The constraint is stored under the current mode,
             * then every tag of the full list is kept if it passes both tests. Example: the
             * "Unsorted" category plus search "q1" keeps tags whose category is "unsorted"
             * ignoring case and whose name or address contains "q1".
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String filterString = null;
                if(constraint!=null)
                    filterString = constraint.toString().toLowerCase();

                if(FilterMode ==0){
                    FilterModeDesc = filterString;
                }
                else if(FilterMode ==1){
                    FilterModeCat = filterString;
                }

                FilterResults results = new FilterResults();

                // Always filters from the full list, not from the last result, so loosening a
                // constraint brings rows back.
                final ArrayList<PLCTag> list = originalValues;

                int count = list.size();
                final ArrayList<PLCTag> nlist = new ArrayList<PLCTag>(count);

                String filterableName;
                String filterableAddress;
                String filterableCategory;

                boolean catFilter = false;
                for (int i = 0; i < count; i++) {


                    filterableName = list.get(i).name;
                    filterableAddress = list.get(i).GetAddressString();
                    filterableCategory = list.get(i).category;

                    catFilter = false;

                    if(FilterModeCat==null) {
                        catFilter = true;
                    }
                    else if(filterableCategory.toLowerCase().equals(FilterModeCat)){
                        catFilter = true;
                    }

                    if(catFilter==true) {
                        if (FilterModeDesc == null) {
                            nlist.add(list.get(i));
                        } else if (filterableName.toLowerCase().contains(FilterModeDesc) || filterableAddress.toLowerCase().contains(FilterModeDesc)) {
                            nlist.add(list.get(i));
                        }
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

                return results;
            }

            /**
             * Runs on the UI thread and swaps the shown list for the result. Selection keys set
             * earlier now refer to positions in this new list.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                values = (ArrayList<PLCTag>) results.values;
                if (ios != null)
                    ios.SetCount(values.size());
                notifyDataSetChanged();
            }


        }
    }

    /**
     * Widgets of one row, found once when the row view is inflated, plus that row's alarm
     * animator, which lives as long as the recycled view.
     */
    static class IOsAdapterViewHolder {
        TextView tvName;
        TextView tvAddress;
        ImageView ivStatus;
        EditText etValue;
        TextView textViewType;
        ImageView ivModify;

        TextView tvAlarm;
        TextView tvAlarmC;
        ValueAnimator tvAlarmColorAnimation;

    }


    /**
     * Receives the uri passed to onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
