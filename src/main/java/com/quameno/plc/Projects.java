/*
 * Keeps a list of PLC connection projects in a SharedPreferences file named by prefID and shows it
 * in a ListView. Dialogs create, edit, remove, select and disconnect projects, and document
 * pickers import or export the stored data or load tag spreadsheets. Stored entries are read into
 * ProjectsData, the working objects that SelectProject picks from, and UpdateProjects mirrors them
 * as copies in lastProjects, the list the adapter draws. Changes go the other way: SaveProject
 * writes one key group per project and SaveProjects rewrites the index from the displayed rows,
 * and both reload and redraw afterwards. contextM and prefID must be set before the view is
 * created, and loads, additions, removals, selections and tag imports are reported to the optional
 * ProjectsListener.
 */
package com.quameno.plc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.s7plcdroid.R;
import com.quameno.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Projects#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Projects extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * newInstance puts an empty Bundle, so reading this key and ARG_PARAM1 in onCreate yields null
     * for both.
     */
    private static final String ARG_PARAM2 = "param2";
    /**
     * Key of the index string, which lists each project's settings ID followed by '$'. Each
     * settings ID is also the prefix of that project's own keys; for example ProjID "42" gives
     * index "42DataSettings$" and a name stored under "42DataSettingsName".
     */
    private static final String PROJECT_SETTINGS = "ProjectSettingsID";
    /**
     * Working objects as last loaded from preferences. RetrieveProjects replaces this list with a
     * new one, and tapping a row selects the object at the same position here rather than the row
     * copy.
     */
    private ArrayList<ProjectData> ProjectsData = new ArrayList<>();
    /**
     * Copies that the adapter draws. The adapter holds this exact list object, so the code clears
     * and refills it instead of assigning a new list.
     */
    private ArrayList<ProjectData> lastProjects = new ArrayList<>();
    private ArrayList<ProjectData> lastProjectsInfo = new ArrayList<>();
    /**
     * Tags read from the chosen spreadsheet. The PLC step of the wizard resets this to an empty
     * list, and the final step saves it together with NPDTemp.
     */
    public ArrayList<PLCTag> importedTags;
    private ListView listviewProjects;
    private ProjectsAdapter listviewAdapProjects;
    /**
     * Project the user has selected, or null when there is none. UpdateProjects copies its
     * isSelected, isConnected and isLocked flags onto the matching row copy.
     */
    public ProjectData SelectedProject;
    private boolean Initialized = false;
    private String mParam1;
    private String mParam2;
    /**
     * Receives load, add, edit, select, remove and tag-import events. Every call site checks it
     * for null, so running without a listener is allowed.
     */
    private Projects.ProjectsListener listener;
    private OnFragmentInteractionListener mListener;
    /**
     * Name of the SharedPreferences file that holds the projects. The folder import also uses it
     * as the file name stem, looking for prefID plus ".txt".
     */
    private String prefID = null;
    /**
     * Must be set before onCreateView. Without it no adapter is built, RetrieveProjects returns an
     * empty list, and CheckAuth refuses every new project.
     */
    public Context contextM;

    public Projects() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment Projects.
     */
    public static Projects newInstance() {
        // The Bundle is left empty, so mParam1 and mParam2 both end up null in onCreate.
        Projects fragment = new Projects();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_projects, container, false);
        // INIControls wires up the list and performs the first load, so the rows are already
        // filled when the view is returned.
        INIControls(view);
        return view;
    }

    /**
     * Assumes the host has already inflated a menu containing these items and groups. Only the
     * project group is shown here, and findItem would return null for a missing item, making
     * setVisible throw.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem ipAddItem = menu.findItem(R.id.action_add_plc_ip);
        ipAddItem.setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        searchItem.setVisible(false);
        menu.setGroupVisible(R.id.menu_grp_hmi, false);
        menu.setGroupVisible(R.id.menu_grp_proj, true);
        menu.setGroupVisible(R.id.menu_grp_ios, false);
        menu.setGroupVisible(R.id.menu_grp_conn, false);
        menu.setGroupVisible(R.id.menu_grp_drawing, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add starts the wizard with no project, which means a new one. Import and export only
        // open a document picker; the chosen Uri arrives later in onActivityResult.
        int id = item.getItemId();
        if (id == R.id.action_add_project) {
            CreateNewProject(contextM, null);
        } else if (id == R.id.action_import_project) {
            ImportProjects();
        } else if (id == R.id.action_export_project) {
            ExportProjects();
        }
        return super.onOptionsItemSelected(item);
    }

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

    /**
     * The host registers its callbacks here. Set it before the view is created so the first
     * onProjectsLoaded is not missed.
     */
    public void SetListener(Projects.ProjectsListener listener) {
        this.listener = listener;
    }

    public Projects.ProjectsListener GetListener() {
        return this.listener;
    }

    /**
     * Binds the ListView: a tap selects or disconnects a project, and a long press starts a
     * contextual action bar for remove, edit, tag import and select-all. It then loads the stored
     * projects.
     */
    private void INIControls(View view) {
        listviewProjects = (ListView) view.findViewById(R.id.lv_projects);
        registerForContextMenu(listviewProjects);

        listviewProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ProjectData o = (ProjectData) adapterView.getItemAtPosition(position);
                if (ProjectsData != null) {
                    // The position indexes ProjectsData directly. This relies on the row copies in
                    // lastProjects keeping the same order as ProjectsData, and it hands
                    // SelectProject the working object rather than the row copy.
                    ProjectData ck = ProjectsData.get(position);
                    SelectProject(ck);
                }
            }
        });

        // ArrayAdapter needs a Context, so the adapter and the multi-choice handling are set up
        // only when contextM is available.
        if (contextM != null) {
            // The adapter receives lastProjects itself, so a later clear and addAll on that list
            // shows up once the adapter is notified.
            listviewAdapProjects = new ProjectsAdapter(this, lastProjects);
            listviewProjects.setAdapter(listviewAdapProjects);
            // In this mode a long press starts the action mode. The ListView keeps its own checked
            // states, and the adapter mirrors them in mSelectedItemsIds.
            listviewProjects.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listviewProjects.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // Here you can do something when items are selected/de-selected,
                    // such as update the title in the CAB
                    mode.setTitle(listviewProjects.getCheckedItemCount() + " Selected");
                    // Calls toggleSelection method from ListViewAdapter Class
                    listviewAdapProjects.toggleSelection(position);
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.lv_projectdata_remove:
                            // Calls getSelectedIds method from ListViewAdapter Class
                            final SparseBooleanArray selecteds = listviewAdapProjects
                                    .getSelectedIds();
                            // SparseBooleanArray keys are sorted ascending, so the prompt names
                            // only the lowest checked row even when several are checked.
                            final ProjectData selecteditem = listviewAdapProjects.getItem(selecteds.keyAt(0));
                            if (selecteditem != null) {
                                AlertDialog.Builder msg =  new AlertDialog.Builder(contextM).setMessage("Remove '" + selecteditem.ProjName + "'.\n\nAre you sure?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                // Each removed project is announced with its own
                                                // IDs; remove also tells whether the selected one
                                                // was among them.
                                                String settingsID = null;
                                                String tagsSettingsID = null;
                                                boolean remove = false;
                                                // Walks from the highest checked position down.
                                                // Removing a row shifts every later row up by one,
                                                // so going downward keeps the remaining positions
                                                // valid. For example, with rows 1 and 3 checked,
                                                // removing 3 first leaves row 1 where it was;
                                                // removing 1 first would move the old row 3 to
                                                // position 2.
                                                for (int i = (selecteds.size() - 1); i >= 0; i--) {
                                                    if (selecteds.valueAt(i)) {
                                                        ProjectData item = listviewAdapProjects.getItem(selecteds.keyAt(i));
                                                        boolean removeItem = false;
                                                        // With nothing selected, no removal can clear the
                                                        // selection, so the comparison is skipped.
                                                        if (SelectedProject != null) {
                                                            // removeItem is true only when the project being removed
                                                            // is the selected one, so the selection is cleared
                                                            // below and announced as null.
                                                            if (item.GetSettingsID().equals(SelectedProject.GetSettingsID())) {
                                                                removeItem = true;
                                                                remove = true;
                                                            }
                                                        }
                                                        // The entry is removed inside a for-each, which is
                                                        // only allowed because the loop breaks at once.
                                                        // Without the break, the next iteration would throw
                                                        // ConcurrentModificationException. The == test
                                                        // compares String references; UpdateProjects assigns
                                                        // each row copy's ProjID reference from the
                                                        // ProjectsData entry.
                                                        for(ProjectData project : ProjectsData) {
                                                            if (project.ProjID == item.ProjID) {
                                                                ProjectsData.remove(project);
                                                                break;
                                                            }
                                                        }
                                                        // Both IDs are derived from ProjID, for example
                                                        // "42DataSettings" and "42PLCTagsDataSettings", and
                                                        // are passed to the listener so it can handle that
                                                        // project's stored data.
                                                        settingsID = item.GetSettingsID();
                                                        tagsSettingsID = item.GetPLCTagsSettingsID();
                                                        // Remove selected items following the ids
                                                        listviewAdapProjects.remove(item);
                                                        if (listener != null) {
                                                            listener.onRemoveProject(settingsID, tagsSettingsID, lastProjects, removeItem);
                                                        }
                                                    }
                                                }
                                                // Rewrites the index from the remaining rows, so
                                                // removed projects drop out of it. Their individual
                                                // keys stay in the file, but RetrieveProjects reads
                                                // only IDs listed in the index.
                                                SaveProjects();
                                                // The selection is cleared once, after every
                                                // removal, and announced as null so the host can
                                                // drop its connection state.
                                                if (remove) {
                                                    SelectedProject = null;
                                                    if (listener != null) {
                                                        listener.onProjectSelected(SelectedProject);
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton("No", null);
                                // show returns at once. The action mode is finished right after,
                                // and onDestroyActionMode replaces the adapter's selection array,
                                // but this handler keeps the old array captured in selecteds, so
                                // it still sees the checked rows when the user answers.
                                msg.show();
                            }
                            // Close CAB
                            mode.finish();
                            return true;
                        // Opens the wizard for the first checked row only. onEditProject fires as
                        // soon as the wizard opens, not when the edit is saved.
                        case R.id.lv_projectdata_edit:

                            // Calls getSelectedIds method from ListViewAdapter Class
                            final SparseBooleanArray selecdeds = listviewAdapProjects
                                    .getSelectedIds();
                            for (int i = 0; i < selecdeds.size(); i++) {
                                if (selecdeds.valueAt(i)) {
                                    ProjectData selecteditems = listviewAdapProjects.getItem(selecdeds.keyAt(i));
                                    // Passing the existing project makes the wizard prefill its
                                    // fields and keep its ProjID, so saving writes over the same
                                    // keys instead of adding an entry.
                                    CreateNewProject(contextM, selecteditems);
                                    if (listener != null) {
                                        listener.onEditProject(selecteditems);
                                    }
                                    break;
                                }
                            }
                            return true;
                        // onCreateActionMode hides this item. When it runs, it records the first
                        // checked row in currSelectedItem, and SetFileChose later saves the
                        // imported tags against that row.
                        case R.id.lv_projectdata_import_tags:

                            // Calls getSelectedIds method from ListViewAdapter Class
                            final SparseBooleanArray selectedXs = listviewAdapProjects
                                    .getSelectedIds();
                            for (int i = 0; i < selectedXs.size(); i++) {
                                if (selectedXs.valueAt(i)) {
                                    // This is a row copy from lastProjects. Only its
                                    // ProjID-derived IDs and its stored fields matter when
                                    // SetFileChose saves it.
                                    currSelectedItem = listviewAdapProjects.getItem(selectedXs.keyAt(i));
                                    ShowFileChooser(contextM);
                                    break;
                                }
                            }
                            return true;
                        // Passing true for updateListview also sets the ListView's own checked
                        // state, which getView reads for the highlight colour. The adapter's set
                        // then marks every position.
                        case R.id.lv_projectdata_selectall:
                            // Selects all
                            for (int i = 0; i < listviewAdapProjects.getCount(); i++) {
                                listviewAdapProjects.selectView(i, true, true);

                            }
                            return true;
                        default:
                            return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Inflate the menu for the CAB
                    MenuInflater inflater = mode.getMenuInflater();
                    // The CAB menu is inflated on every new action mode, so the tag-import item is
                    // hidden again each time.
                    inflater.inflate(R.menu.projectdata_menu, menu);
                    MenuItem tagsItem = menu.findItem(R.id.lv_projectdata_import_tags);
                    tagsItem.setVisible(false);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Here you can make any necessary updates to the activity when
                    // the CAB is removed. By default, selected items are deselected/unchecked.
                    listviewAdapProjects.removeSelection();
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Here you can perform updates to the CAB due to
                    // an invalidate() request
                    return false;
                }
            });
        }

        // Nothing shown here reads this flag after it is set.
        Initialized = true;
        if (listviewAdapProjects != null) {
            listviewAdapProjects.notifyDataSetChanged();
        }
        // Refilling lastProjects from a copy of itself keeps the list object the adapter holds,
        // while the notifications force every row to be drawn again.
        if (lastProjects != null) {
            ArrayList<ProjectData> tempP = new ArrayList<>();
            tempP.addAll(lastProjects);
            lastProjects.clear();
            lastProjects.addAll(tempP);
            if (listviewAdapProjects != null) {
                listviewAdapProjects.notifyDataSetChanged();
                listviewAdapProjects.notifyDataSetInvalidated();
            }
        }
        // RetrieveProjects also notifies the listener. overwrite false lets UpdateProjects rebuild
        // the row copies whenever the stored IDs differ from those shown.
        UpdateProjects(RetrieveProjects(), false);
    }

    /**
     * Selects which preferences file holds the projects. Set it before the view is created, since
     * INIControls loads from it straight away.
     */
    public void SetPrefID(String projectsID) {
        prefID = projectsID;
    }

    public static interface ProjectsListener {
        public void onViewCreated(View view);
        public void onProjectsLoaded(ArrayList<ProjectData> projectData);
        /**
         * Called after the wizard saves. importedtags is an empty list when no spreadsheet was
         * chosen, because the PLC step resets it.
         */
        public void onProjectAdded(ProjectData npdTemp, ArrayList<PLCTag> importedtags);
        public void onEditProject(ProjectData selecteditem);
        /**
         * Receives null when the selection is cleared by a removal or a confirmed disconnect.
         */
        public void onProjectSelected(ProjectData selectedproject);
        /**
         * The list passed is lastProjects after the row has been removed. selectednull is true
         * when the removed project was the selected one.
         */
        public void onRemoveProject(String Projectid, String plctagsid, ArrayList<ProjectData> lastProjects, boolean selectednull);
        public void onImportedTags(ArrayList<PLCTag> importedtags);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * ShowFileChooser starts this request through the host activity, so its result reaches this
     * fragment's onActivityResult only if the activity passes it on. The other two codes are
     * started by the fragment itself.
     */
    public static final int IMPORT_FILE_SELECT_CODE = 200;
    public static final int EXPORT_PROJECTS_FILE_SELECT_CODE = 201;
    public static final int IMPORT_PROJECTS_FILE_SELECT_CODE = 202;
    private static String AppExtension = ".s7plcdroiddata";

    /**
     * Opens the system document picker for any file type. The chosen Uri comes back under
     * IMPORT_PROJECTS_FILE_SELECT_CODE and goes to ImportProjects(Uri).
     */
    public void ImportProjects() {
        String mimeType = "*/*";
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Open file"), IMPORT_PROJECTS_FILE_SELECT_CODE);
    }

    /**
     * Utils reports success as a boolean. Only on success is the list reloaded from the
     * preferences under prefID and redrawn; a null Uri or a failed load just shows a toast.
     */
    public void ImportProjects(Uri selectedFile) {
        if (selectedFile != null) {
            if (Utils.loadSharedPreferencesFromFile(contextM, prefID, selectedFile)) {
                UpdateProjects(RetrieveProjects(), false);
            } else {
                Toast.makeText(contextM, "File selected is not suitable.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(contextM, "No file selected.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks in the given folder for a file named prefID plus ".txt". The loader's result is not
     * checked here, so the list is reloaded and redrawn either way.
     */
    public void ImportProjects(DocumentFile selectedFolder){
        if (contextM != null) {
            DocumentFile selectedFile = selectedFolder.findFile(prefID + ".txt");
            if(selectedFile == null){
                Toast.makeText(contextM, "No data found in this folder.", Toast.LENGTH_LONG).show();
            } else {
                Utils.loadSharedPreferencesFromFile(contextM, prefID, selectedFile);
                UpdateProjects(RetrieveProjects(), false);
            }
        }
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user choose a target file. The Uri returns under
     * EXPORT_PROJECTS_FILE_SELECT_CODE, where write permission is taken before ExportProjects(Uri)
     * runs.
     */
    public void ExportProjects() {
        String mimeType = "*/*";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Save file"), EXPORT_PROJECTS_FILE_SELECT_CODE);
    }

    /**
     * Hands the whole preferences file under prefID to Utils for writing to the chosen document.
     */
    public void ExportProjects(Uri selectedFile){
        Utils.saveSharedPreferencesToFile(contextM, prefID, selectedFile);
    }

    /**
     * Rows are redrawn only when a flag actually changes. For example, connected going from false
     * to true with isLocked unchanged sets updateList, while repeating the same values only
     * reassigns them.
     */
    public void UpdateSelectedProjectStatus(boolean connected, boolean isLocked) {
        if (SelectedProject != null) {
            boolean updateList = false;
            if (SelectedProject.isConnected != connected) {
                updateList = true;
            }
            if (SelectedProject.isLocked != isLocked) {
                updateList = true;
            }
            SelectedProject.isConnected = connected;
            SelectedProject.isLocked = isLocked;
            if (updateList) {
                // UpdateProjects copies SelectedProject's flags onto the row whose settings ID
                // matches, which is how the status dot and lock icon change.
                UpdateProjects(ProjectsData, false);
            }
        }
    }

    /**
     * Inner class: it uses the fragment's getActivity() for resources and draws values, which is
     * lastProjects. mSelectedItemsIds mirrors the action-mode checks, and LV is taken from the
     * first getView call.
     */
    public class ProjectsAdapter extends ArrayAdapter<ProjectData> {
        private ArrayList<ProjectData> values;
        private SparseBooleanArray mSelectedItemsIds;
        private final Projects projects;
        private ListView LV = null;

        public ProjectsAdapter(Projects projects, ArrayList<ProjectData> values) {
            // The resource ID -1 is never used, because getView is overridden and inflates its own
            // row layout.
            super(projects.contextM, -1, values);
            this.projects = projects;
            this.values = values;
            mSelectedItemsIds = new SparseBooleanArray();
        }

        /**
         * Reads values directly, so a position outside the list throws IndexOutOfBoundsException.
         */
        @Override
        public ProjectData getItem (int position) {
            if (values != null) {
                return values.get(position);
            }
            return null;
        }

        @Override
        public int getCount () {
            if (values != null) {
                return values.size();
            }
            return 0;
        }

        /**
         * Flips only the adapter's mark. It is called from the ListView's own check callback, so
         * it must not set the ListView state again.
         */
        public void  toggleSelection(int position) {
            selectView(position, !mSelectedItemsIds.get(position), false);
        }

        /**
         * A new array is created rather than cleared, so a reference already handed out by
         * getSelectedIds, such as the one held by the remove dialog, keeps its contents.
         */
        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
            notifyDataSetChanged();
        }
        /**
         * Checked positions are put and unchecked ones deleted, so the array holds only checked
         * rows and its size equals the checked count.
         */
        public void selectView(int position, boolean value, boolean updateListview) {
            // LV is set only after at least one row has been drawn, so the ListView's state can be
            // updated only from then on.
            if ((updateListview) && (LV != null)){
                LV.setItemChecked(position, value);
            }
            if (value) {
                mSelectedItemsIds.put(position, value);
            }
            else {
                mSelectedItemsIds.delete(position);
            }
            notifyDataSetChanged();
        }

        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }

        /**
         * Reuses convertView when the ListView offers one. The highlight comes from the ListView's
         * checked state, not from mSelectedItemsIds.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {
            // 1. Create inflater
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) projects.contextM
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 2. Get rowView from inflater
                rowView = inflater.inflate(R.layout.projectview_item, parent, false);
            }
            // Every row's parent is the same ListView, so capturing it once is enough for
            // selectView.
            if (LV == null) {
                LV = (ListView) parent;
            }

            // A recycled row may still carry the highlight colour from another position, so the
            // else branch resets it explicitly.
            if (LV.isItemChecked(position)) {
                rowView.setBackgroundColor(getActivity().getResources().getColor(R.color.LightBlue));
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
                rowView.setSelected(false);
            }
            // 3. Get the views from the rowView and fill them
            if (values != null) {
                ImageView ivIcon = (ImageView) rowView.findViewById(R.id.iv_project_item_icon);
                TextView tvtTitle = (TextView) rowView.findViewById(R.id.tv_project_item_title);
                TextView tvDesc = (TextView) rowView.findViewById(R.id.tv_project_item_description);
                ImageView tgAvail = (ImageView) rowView.findViewById(R.id.iv_project_item_avail);
                ImageView tgFav = (ImageView) rowView.findViewById(R.id.iv_project_item_fav);
                TextView tvPLCName = (TextView) rowView.findViewById(R.id.tv_project_item_plcname);
                TextView tvPLCType = (TextView) rowView.findViewById(R.id.tv_project_item_plctype);
                TextView tvPLCAddress = (TextView) rowView.findViewById(R.id.tv_project_item_plcaddress);
                TextView tvTagsInfo = (TextView) rowView.findViewById(R.id.tv_project_item_tags);

                // The lock icon is tinted red when the project is locked, and kept invisible
                // rather than gone so the row layout does not shift.
                if (values.get(position).isLocked) {
                    tgAvail.setVisibility(View.VISIBLE);
                    tgAvail.setColorFilter(getActivity().getBaseContext().getResources().getColor(com.quameno.R.color.Red));
                } else {
                    tgAvail.setVisibility(View.INVISIBLE);
                }

                // Status dot: green when selected and connected, orange when selected but not
                // connected, gray when not selected.
                if (values.get(position).isSelected) {
                    if (values.get(position).isConnected) {
                        tgFav.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(R.drawable.shape_circle_green));
                    } else {
                        tgFav.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(R.drawable.shape_circle_orange));
                    }
                } else {
                    tgFav.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(R.drawable.shape_circle_gray));
                }

                // Other types, such as the default Unknown, set no image, so a recycled row keeps
                // whatever icon it last showed.
                if (values.get(position).plcType == ConnectionPLC.PLCType.S7_300) {
                    ivIcon.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(R.drawable.img_plc_s7300));
                } else if (values.get(position).plcType == ConnectionPLC.PLCType.S7_1200) {
                    ivIcon.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(R.drawable.img_plc_s71200));
                } else if (values.get(position).plcType == ConnectionPLC.PLCType.S7_1500) {
                    ivIcon.setImageDrawable(getActivity().getBaseContext().getResources().getDrawable(R.drawable.img_plc_s71500));
                }
                tvtTitle.setText(values.get(position).ProjName);
                tvDesc.setText(values.get(position).ProjDesc);
                tvPLCName.setText(values.get(position).plcName);
                // plcType must be non-null here. A constant named A_B is shown as "A B".
                tvPLCType.setText(values.get(position).plcType.name().replace("_", " "));
                tvPLCAddress.setText(values.get(position).plcIPAddress);
                // GetTagsInfo returns null unless three counts are stored, and a null text leaves
                // this field empty.
                tvTagsInfo.setText(values.get(position).plcTagsInfo);
            }

            return rowView;
        }
    }

    /**
     * Plain project record. Only the ID, name, description and PLC fields are written to
     * preferences; the three status flags live in memory only.
     */
    public static class ProjectData {
        public String ProjID;
        public String ProjName;
        public String ProjDesc;
        public boolean status;
        public boolean connected;
        public String plcName;
        public boolean enabled;
        public String plcIPAddress = null;
        public String plcPass;
        /**
         * Defaults to Unknown rather than null, because getView calls name() on it.
         */
        public ConnectionPLC.PLCType plcType = ConnectionPLC.PLCType.Unknown;
        public String plcTagsSettingsID;
        public String plcTagsPath = null;
        public String plcTagsInfo = null;
        public boolean isSelected = false;
        public boolean isConnected = false;
        public boolean isLocked = false;

        public ProjectData(){
        }
        /**
         * The getter is called only for its side effect of filling plcTagsSettingsID; its return
         * value is discarded.
         */
        public ProjectData(String id, String name, String desc){
            ProjID = id;
            ProjName = name;
            ProjDesc = desc;
            GetPLCTagsSettingsID();
        }

        /**
         * Both getters write the same field, so plcTagsSettingsID holds whichever ID was asked for
         * last. ProjID "42" gives "42DataSettings", and a null ProjID gives "nullDataSettings"
         * through string concatenation.
         */
        public String GetSettingsID(){
            plcTagsSettingsID = ProjID + "DataSettings";
            return plcTagsSettingsID;
        }

        /**
         * ProjID "42" gives "42PLCTagsDataSettings". This is the key passed to the tag storage in
         * ConnectionPLC.
         */
        public String GetPLCTagsSettingsID(){
            plcTagsSettingsID = ProjID + "PLCTagsDataSettings";
            return plcTagsSettingsID;
        }

        /**
         * Two records match when their settings IDs, and so their ProjIDs, are equal as text.
         * Since GetSettingsID never returns null, only a null pdata gives false.
         */
        public boolean Compare(ProjectData pdata) {
            if ((pdata != null)
                && (GetSettingsID() != null)
                && (pdata.GetSettingsID() != null)) {
                return GetSettingsID().equals(pdata.GetSettingsID());
            } else {
                return false;
            }
        }
    }

    /**
     * Rebuilds ProjectsData from the index string, stopping once the project limit is reached. It
     * carries the selection flags onto the new object for the selected project, notifies the
     * listener and returns the new list.
     */
    public ArrayList<ProjectData> RetrieveProjects() {
        ArrayList<ProjectData> projectData = new ArrayList<>();
        if (contextM == null) {
            return projectData;
        }
        SharedPreferences preferences = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        String datStr = preferences.getString(PROJECT_SETTINGS, null);
        if (datStr != null) {
            // Pattern.quote is needed because a bare "$" is a regex end anchor. split drops the
            // trailing empty piece, so "1DataSettings$2DataSettings$" gives the two IDs.
            String[] strDetails = datStr.split(Pattern.quote("$"));
            for (String datDet : strDetails) {
                String id = preferences.getString(datDet + "ID", null);
                String name = preferences.getString(datDet + "Name", null);
                // Listed IDs without a stored name are skipped.
                if (name != null) {
                    String description = preferences.getString(datDet + "Description", null);
                    ProjectData pData = new ProjectData(id, name, description);
                    pData.plcName = preferences.getString(datDet + "PLCName", null);
                    pData.plcIPAddress = preferences.getString(datDet + "PLCIPAddress", null);
                    pData.plcPass = preferences.getString(datDet + "PLCPass", null);
                    // valueOf throws when the stored type is missing or is not a constant name.
                    // SaveProject always writes one, so entries it created can be read back.
                    pData.plcType = ConnectionPLC.PLCType.valueOf(preferences.getString(datDet + "PLCType", null));
                    pData.plcTagsInfo = GetTagsInfo(pData.GetPLCTagsSettingsID());
                    // The current count is passed with overwrite true, so no toast appears. With a
                    // limit of 10, the first ten named entries load and the loop stops at the
                    // eleventh.
                    if (CheckAuth(contextM, projectData.size(), true)) {
                        projectData.add(pData);
                    } else {
                        break;
                    }
                }
            }
        }
        // ProjectsData now holds new objects, so SelectedProject no longer belongs to it. The
        // lookup below copies its flags onto the new equal object, while SelectedProject itself
        // still refers to the old one.
        ProjectsData = projectData;
        ProjectData ad = GetProjectDataReference(SelectedProject);
        if (ad != null) {
            ad.isSelected = SelectedProject.isSelected;
            ad.isConnected = SelectedProject.isConnected;
        }
        if (listener != null) {
            listener.onProjectsLoaded(projectData);
        }
        return projectData;
    }

    private String GetTagsInfo(String plcTagsID) {
        return GetTagsInfo(contextM, prefID, plcTagsID);
    }
    /**
     * Expects exactly three counts from ConnectionPLC and returns null for any other size. For
     * example, [12, 5, 7] becomes "Total: 12 Inputs: 5 Outputs: 7".
     */
    private static String GetTagsInfo(Context context, String prefID, String plcTagsID) {
        String taginfo = null;
        ArrayList<Integer> dataInfo = ConnectionPLC.GetSettingsDataInfo(context, prefID, plcTagsID);
        if (dataInfo.size() == 3) {
            taginfo = "Total: " + dataInfo.get(0).toString() + " Inputs: " + dataInfo.get(1).toString() + " Outputs: " + dataInfo.get(2).toString();
        }
        return taginfo;
    }

    /**
     * overwrite first removes the index so it is rebuilt from this project alone; SaveProjects
     * uses that for its first row. refreshListView reloads from preferences and redraws
     * afterwards.
     */
    private void SaveProject(ProjectData npdTemp, boolean overwrite, boolean refreshListView) {
        SharedPreferences preferences = contextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (overwrite) {
            // Putting null for a key removes it. apply updates the in-memory preferences at once,
            // so the read further down already sees the removal.
            editor.putString(PROJECT_SETTINGS, null);
            editor.apply();
        }
        if (contextM != null) {
            if (npdTemp != null) {
                // Read after a possible reset so an overwrite starts a new list
                String datStr = preferences.getString(PROJECT_SETTINGS, null);
                String id = npdTemp.GetSettingsID();
                if (datStr!=null) {
                    // A substring test: the ID and its '$' are appended only when that text
                    // appears nowhere in the index.
                    if (!datStr.contains(id)) {
                        datStr = datStr + id + "$";
                    }
                }
                else {
                    datStr = id + "$";
                }
                editor.putString(PROJECT_SETTINGS, datStr);
                // Every field goes under the settings ID prefix. isSelected, isConnected, isLocked
                // and plcTagsPath are not written.
                editor.putString(id + "ID", npdTemp.ProjID);
                editor.putString(id + "Name", npdTemp.ProjName);
                editor.putString(id + "Description", npdTemp.ProjDesc);

                editor.putString(id + "PLCName", npdTemp.plcName);
                editor.putString(id + "PLCIPAddress", npdTemp.plcIPAddress);
                editor.putString(id + "PLCPass", npdTemp.plcPass);
                // RetrieveProjects reads this back with valueOf, so the stored text must be the
                // constant's name.
                editor.putString(id + "PLCType", npdTemp.plcType.toString());
                editor.apply();
                if (ProjectsData != null) {
                    for (int i = 0; i < ProjectsData.size(); i++) {
                        if ((ProjectsData.get(i).ProjID != null) && (npdTemp.ProjID != null)) {
                            if (ProjectsData.get(i).ProjID.equals(npdTemp.ProjID)) {
                                break;
                            } else {
                                ProjectsData.add(npdTemp);
                            }
                        }
                    }
                }
                // Reloads from preferences and then redraws from the freshly loaded ProjectsData,
                // so the rows reflect exactly what was stored.
                if (refreshListView) {
                    RetrieveProjects();
                    UpdateProjects(ProjectsData, false);
                }
            } else if (refreshListView) {
                RetrieveProjects();
                UpdateProjects(ProjectsData, false);
            }
        }
    }

    /**
     * Finds the ProjectsData entry equal to ck by settings ID. This is how flags move between an
     * object the code holds and the copy loaded most recently. Returns null for null ck or no
     * match.
     */
    private ProjectData GetProjectDataReference(ProjectData ck) {
        if (ck != null) {
            for (int i = 0; i < ProjectsData.size(); i++) {
                if (ProjectsData.get(i).Compare(ck)) {
                    return ProjectsData.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Looks an entry up by its settings ID text, for example "42DataSettings". Returns null when
     * either the list or the text is null, or when nothing matches.
     */
    private ProjectData GetProjDataFromSetting(String Settings) {
        if ((ProjectsData != null) && (Settings != null)) {
            for (int i = 0; i < ProjectsData.size(); i++) {
                if (Settings.equals(ProjectsData.get(i).GetSettingsID())) {
                    return ProjectsData.get(i);
                }
            }
        }
        return null;
    }

    /**
     * The tags are stored first under the project's tag settings ID. The project is then saved and
     * the list redrawn, and only then is onProjectAdded sent.
     */
    private void SaveProject(ProjectData npdTemp, ArrayList<PLCTag> plcTagsTemp) {
        ConnectionPLC.SaveSettingsData(contextM, prefID, npdTemp, plcTagsTemp);
        SaveProject(npdTemp, false, true);
        if (listener != null) {
            listener.onProjectAdded(npdTemp, plcTagsTemp);
        }
    }

    public void UpdateCurrentProject() {
        if (SelectedProject != null) {
            // Counts are read from storage under the selected project's tag settings ID. The
            // result is null when three counts are not available.
            String tagsInfo = GetTagsInfo(SelectedProject.GetPLCTagsSettingsID());
            // The rows draw copies made from ProjectsData, so changed counts go there and on to
            // them. Unchanged counts (every PLC read calls this) leave the rows alone.
            ProjectData ad = GetProjectDataReference(SelectedProject);
            if (ad != null && !TextUtils.equals(ad.plcTagsInfo, tagsInfo)) {
                ad.plcTagsInfo = tagsInfo;
                UpdateProjects(ProjectsData, false);
            }
            // Set on SelectedProject even when no loaded entry matches it, so the selected object
            // always holds the latest counts.
            SelectedProject.plcTagsInfo = tagsInfo;
            if (listviewAdapProjects != null) {
                listviewAdapProjects.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the tag counts before writing, then saves the selected project without resetting
     * the index and redraws the list.
     */
    public void SaveCurrentProject() {
        if (SelectedProject != null) {
            UpdateCurrentProject();
            SaveProject(SelectedProject, false, true);
        }
    }

    /**
     * Rewrites the index in row order. Only the first call resets it and only the last redraws;
     * for three rows that is (row 0, reset, no redraw), (row 1, no, no), (row 2, no, redraw). With
     * no rows, a single null save clears the index and shows an empty list.
     */
    public void SaveProjects() {
        if (lastProjects != null) {
            if (lastProjects.size() > 0) {
                for (int i = 0; i < lastProjects.size(); i++) {
                    boolean reset = false;
                    if (i == 0) {
                        reset = true;
                    }
                    if (i == (lastProjects.size() - 1)) {
                        SaveProject(lastProjects.get(i), reset, true);
                    } else {
                        SaveProject(lastProjects.get(i), reset, false);
                    }
                }
            } else {
                SaveProject(null, true, true);
            }
        }
    }

    /**
     * SelectedProject must be set when this is called, because the prompt uses its name. Nothing
     * changes until the user confirms.
     */
    private void Disconnect() {
        if (contextM != null) {
            AlertDialog.Builder msg = new AlertDialog.Builder(contextM).setMessage("Disconnect '" + SelectedProject.ProjName + "'.\n\nAre you sure?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flags are cleared and the rows redrawn while SelectedProject is
                            // still set, so UpdateProjects copies the cleared flags onto its row.
                            // Once SelectedProject is null, UpdateProjects leaves row flags alone.
                            SelectedProject.isSelected = false;
                            SelectedProject.isConnected = false;
                            UpdateProjects(ProjectsData, false);
                            SelectedProject = null;
                            if (listener != null) {
                                listener.onProjectSelected(SelectedProject);
                            }
                        }
                    })
                    .setNegativeButton("No", null);
            msg.show();
        }
    }

    /**
     * An unknown or null settings ID gives null, and SelectProject then does nothing.
     */
    public void SelectProject(String settings) {
        SelectProject(GetProjDataFromSetting(settings));
    }

    /**
     * A tap on a project: a different project becomes the selection, and tapping the selected one
     * again asks to disconnect it. Nothing happens for null ck.
     */
    public void SelectProject(ProjectData ck) {
        if (ck != null) {
            if (ProjectsData != null) {
                // The test reduces to this: nothing is selected yet, or the tapped project's
                // ProjID reference differs from the selected one's.
                if (!((SelectedProject != null)
                    && ((SelectedProject == null) || (SelectedProject.ProjID == ck.ProjID)))) {
                    SelectedProject = ck;
                    // Only one entry may carry isSelected, so every entry is cleared before the
                    // new one is marked. isConnected starts false until the connection status
                    // reports otherwise.
                    for (int i = 0; i < ProjectsData.size(); i++) {
                        ProjectsData.get(i).isSelected = false;
                    }
                    SelectedProject.isSelected = true;
                    SelectedProject.isConnected = false;
                    UpdateProjects(ProjectsData, false);
                    if (listener != null) {
                        listener.onProjectSelected(SelectedProject);
                    }
                } else {
                    // The tapped project is already the selected one, so a second tap offers to
                    // disconnect it.
                    if (SelectedProject != null) {
                        Disconnect();
                    }
                }
            }
        }
    }

    /**
     * Merges projectData into the row copies. If projectData is at least as long as lastProjects,
     * each entry is matched by ProjID and updated in place, stopping at the first unmatched entry.
     * When anything is unmatched or the list got shorter, and overwrite is false, every copy is
     * rebuilt. For example, rows [A,B] with data [A,B,C] update A and B, find C unmatched and
     * rebuild [A,B,C]; data [A] rebuilds [A].
     */
    private void UpdateProjects(ArrayList<ProjectData> projectData, boolean overwrite) {
        if (projectData != null) {
            boolean arrEqual = false;
            if ((projectData != null) && (lastProjects != null) && (projectData.size() >= lastProjects.size())) {
                arrEqual = true;
                for (int i = 0; i < projectData.size(); i++) {
                    boolean datasetequal = false;
                    for (int y = 0; y < lastProjects.size(); y++) {
                        // compareTo returns 0 only when the two IDs have equal text. A null ProjID
                        // on either side throws.
                        if (projectData.get(i).ProjID.compareTo(lastProjects.get(y).ProjID) == 0) {
                            datasetequal = true;
                            lastProjects.get(y).ProjDesc = projectData.get(i).ProjDesc;
                            lastProjects.get(y).status = projectData.get(i).status;
                            lastProjects.get(y).ProjID =     projectData.get(i).ProjID;
                            lastProjects.get(y).ProjName =   projectData.get(i).ProjName;
                            lastProjects.get(y).plcName =    projectData.get(i).plcName;
                            lastProjects.get(y).enabled =    projectData.get(i).enabled;
                            lastProjects.get(y).plcIPAddress = projectData.get(i).plcIPAddress;
                            lastProjects.get(y).plcPass = projectData.get(i).plcPass;
                            lastProjects.get(y).plcType =       projectData.get(i).plcType;
                            lastProjects.get(y).plcTagsInfo = projectData.get(i).plcTagsInfo;
                            // isSelected and isConnected are not copied here; they are set from
                            // SelectedProject further down.
                            lastProjects.get(y).isLocked = projectData.get(i).isLocked;
                            break;
                        }
                    }
                    if (!datasetequal) {
                        // A single unmatched entry is enough to force the rebuild below, unless
                        // overwrite is set.
                        arrEqual = datasetequal;
                        // Only with overwrite is the unmatched entry appended as a new copy; the
                        // loop stops after it either way.
                        if (overwrite) {
                            ProjectData datpro = new ProjectData();
                            datpro.ProjDesc = projectData.get(i).ProjDesc;
                            datpro.status = projectData.get(i).status;
                            datpro.ProjID = projectData.get(i).ProjID;
                            datpro.ProjName = projectData.get(i).ProjName;
                            datpro.plcName = projectData.get(i).plcName;
                            datpro.enabled = projectData.get(i).enabled;
                            datpro.plcIPAddress = projectData.get(i).plcIPAddress;
                            datpro.plcPass = projectData.get(i).plcPass;
                            datpro.plcType = projectData.get(i).plcType;
                            datpro.plcTagsInfo = projectData.get(i).plcTagsInfo;
                            datpro.isLocked = projectData.get(i).isLocked;
                            lastProjects.add(datpro);
                        }
                        break;
                    }
                }
            }
            // Rebuild the displayed list unless every project was matched in place
            if ((!arrEqual) && (!overwrite)) {
                // New copies start with isSelected and isConnected false. Their flags come only
                // from SelectedProject below.
                ArrayList<ProjectData> ddprolist = new ArrayList<>();
                for (int i = 0; i < projectData.size(); i++) {
                    ProjectData datpro = new ProjectData();
                    datpro.ProjDesc = projectData.get(i).ProjDesc;
                    datpro.status = projectData.get(i).status;
                    datpro.ProjID = projectData.get(i).ProjID;
                    datpro.ProjName = projectData.get(i).ProjName;
                    datpro.plcName = projectData.get(i).plcName;
                    datpro.enabled = projectData.get(i).enabled;
                    datpro.plcIPAddress = projectData.get(i).plcIPAddress;
                    datpro.plcPass = projectData.get(i).plcPass;
                    datpro.plcType = projectData.get(i).plcType;
                    datpro.plcTagsInfo = projectData.get(i).plcTagsInfo;
                    datpro.isLocked = projectData.get(i).isLocked;
                    ddprolist.add(datpro);
                }
                lastProjects.clear();
                lastProjects.addAll(ddprolist);
            }
            // Loops to projectData's size but indexes lastProjects, so both lists need the same
            // length at this point, as they have after a rebuild.
            if (SelectedProject != null) {
                for (int i = 0; i < projectData.size(); i++) {
                    // The row equal to SelectedProject takes its three flags. Every other row
                    // loses isSelected and isConnected but keeps isLocked. With nothing selected,
                    // rows keep the flags they already had.
                    if (lastProjects.get(i).Compare(SelectedProject)) {
                        lastProjects.get(i).isSelected = SelectedProject.isSelected;
                        lastProjects.get(i).isConnected = SelectedProject.isConnected;
                        lastProjects.get(i).isLocked = SelectedProject.isLocked;
                    } else {
                        lastProjects.get(i).isSelected = false;
                        lastProjects.get(i).isConnected = false;
                    }
                }
            }
            if (listviewAdapProjects != null) {
                // The adapter draws lastProjects directly, so notifying it is all that is needed
                // to redraw the rows.
                listviewAdapProjects.notifyDataSetChanged();
                listviewAdapProjects.notifyDataSetInvalidated();
            }
        } else {
            // A null list empties the displayed rows. Any exception from clear is ignored.
            try {
                lastProjects.clear();
            } catch (Exception e) {

            }
            if (listviewAdapProjects != null) {
                listviewAdapProjects.notifyDataSetChanged();
                listviewAdapProjects.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Returns false when there is no context, or when the count is at or above the limit read from
     * a string resource through Utils.GetNumber. A count of -1 means the current size of
     * ProjectsData. With limit "5", a count of 5 fails and 4 passes. The toast appears only when
     * overwrite is false.
     */
    private boolean CheckAuth(Context ctx, int projectsCount, boolean overwrite) {
        if (ctx != null) {
            String prod = ctx.getResources().getString(com.quameno.R.string.app_version);
            String limit = ctx.getResources().getString(R.string.app_projects_count);
            // 10 is used only when the resource string is null; otherwise the parsed number
            // replaces it.
            int limitN = 10;
            if (limit != null) {
                limitN = Utils.GetNumber(limit);
            }
            // -1 is the caller's way of asking for the number of projects already loaded, as
            // CreateNewProject does for a new project.
            if (projectsCount == -1) {
                if (ProjectsData != null) {
                    projectsCount = ProjectsData.size();
                } else {
                    projectsCount = 0;
                }
            }
            if (projectsCount >= limitN) {
                if (!overwrite) {
                    Toast.makeText(contextM, "Can't add project.\nYou are limited to " + limit + " projects in " + prod + " version.", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The three wizard steps are kept in fields so that Cancel on any step can dismiss all of them
     * and Back can show the previous step again. Later steps may still be null during the first
     * run.
     */
    private AlertDialog dCreateProjectDetails;
    private AlertDialog dCreateProjectPLC;
    private AlertDialog dCreateProjectTags;
    /**
     * Collects the values across the three steps; a fresh object is created each time the wizard
     * starts.
     */
    private Projects.ProjectData NPDTemp;

    /**
     * A null ProjD means a new project, checked against the limit first. A given ProjD means
     * editing: its name and description are prefilled and its ProjID is kept.
     */
    public void CreateNewProject(final Context context, final Projects.ProjectData ProjD) {
        if (context != null) {
            if (ProjD == null) {
                if (!CheckAuth(contextM, -1, false)) {
                    return;
                }
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("New Project");
            if (ProjD != null) {
                dialogBuilder.setTitle(ProjD.ProjName);
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.project_details, null);
            final EditText editProjName = (EditText) dialogView.findViewById(R.id.et_project_name);
            final EditText editProjDesc = (EditText) dialogView.findViewById(R.id.et_project_description);
            if (ProjD != null) {
                editProjName.setText(ProjD.ProjName);
                editProjDesc.setText(ProjD.ProjDesc);
            }
            dialogBuilder.setView(dialogView);

            dialogBuilder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //nothing - empty function override on onShow of dialog - fix for dialog auto closing after click, still needs this button for styling. Will handle on show.
                }
            });
            dialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //cancel - nothing to do - close dialog
                }
            });
            dCreateProjectDetails = dialogBuilder.create();
            dCreateProjectDetails.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // getButton returns the buttons only after the dialog is shown, so the real
                    // handlers are attached here, where a click can validate without closing the
                    // dialog.
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The name must be non-empty, must not start with a space, and for a
                            // new project must not equal a loaded project's name. Each failure
                            // shows a toast and leaves the dialog open.
                            String projName = editProjName.getText().toString();
                            if (projName != null) {
                                if (!projName.isEmpty()) {
                                    if (projName.charAt(0) != ' ') {
                                        // exists stays true only when no loaded project already
                                        // has this exact name. Editing skips the test so the
                                        // project can keep its own name.
                                        boolean exists = true;
                                        for (int i = 0; i < ProjectsData.size(); i++) {
                                            if (projName.equals(ProjectsData.get(i).ProjName)) {
                                                exists = false;
                                                break;
                                            }
                                        }
                                        if ((exists) || (ProjD != null)) {
                                            if (ProjD == null) {
                                                // A new project's ID is the current time in
                                                // milliseconds as text; all of its storage keys are
                                                // built from this ID.
                                                NPDTemp.ProjID = String.valueOf(System.currentTimeMillis());
                                            } else {
                                                NPDTemp.ProjID = ProjD.ProjID;
                                            }
                                            NPDTemp.ProjName = projName;
                                            NPDTemp.ProjDesc = editProjDesc.getText().toString();
                                            // The next step is shown before this one closes. Back
                                            // there re-shows this same dialog, so the typed values
                                            // are still in place.
                                            CreateProjectPLC(context, ProjD);
                                            dCreateProjectDetails.dismiss();
                                        } else {
                                            Toast.makeText(context, "Project name already exist.", Toast.LENGTH_SHORT).show();
                                        }
                                    } else Toast.makeText(context, "Project name space as first character is not valid.", Toast.LENGTH_SHORT).show();
                                } else Toast.makeText(context, "Project name cannot be empty.", Toast.LENGTH_SHORT).show();
                            } else Toast.makeText(context, "Project name cannot be empty.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Cancel closes every step of the wizard, including any step dialogs left from
                    // an earlier run.
                    Button c = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    c.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dCreateProjectDetails != null) {
                                dCreateProjectDetails.dismiss();
                            }
                            if (dCreateProjectPLC != null) {
                                dCreateProjectPLC.dismiss();
                            }
                            if (dCreateProjectTags != null) {
                                dCreateProjectTags.dismiss();
                            }
                        }
                    });
                }
            });
            // NPDTemp is replaced before the first step is shown, so values typed in an earlier
            // run do not carry over.
            NPDTemp = new Projects.ProjectData();
            dCreateProjectDetails.show();
        }
    }

    /**
     * Second wizard step, for the PLC name, IP address and type. ProjD, when given, prefills the
     * fields and the type.
     */
    private void CreateProjectPLC(final Context context, Projects.ProjectData ProjD) {
        if (context != null) {
            // Starting the PLC step clears previously read tags, so the project saved at Done gets
            // only tags chosen in this run.
            importedTags = new ArrayList<>();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("PLC Details");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.project_plc, null);

            TextView tvPLCPass = (TextView) dialogView.findViewById(R.id.tv_project_plc_password);
            tvPLCPass.setVisibility(View.GONE);
            final EditText editPLCName = (EditText) dialogView.findViewById(R.id.et_project_plc_name);
            final EditText editPLCAddress = (EditText) dialogView.findViewById(R.id.et_project_plc_address);
            final EditText editPLCPassword = (EditText) dialogView.findViewById(R.id.et_project_plc_password);
            // The key listener limits input to digits and dots; Utils.IsIPAddress checks the full
            // address when Next is pressed.
            editPLCAddress.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editPLCAddress.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
            editPLCPassword.setVisibility(View.GONE);
            List<String> spinnerArray =  new ArrayList<String>();
            spinnerArray.add("S7 300");
            spinnerArray.add("S7 1200");
            spinnerArray.add("S7 1500");
            if (ProjD != null) {
                editPLCName.setText(ProjD.plcName);
                editPLCAddress.setText(ProjD.plcIPAddress);
                editPLCPassword.setText(ProjD.plcPass);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner plcTypeSpinn = (Spinner)dialogView.findViewById(R.id.spin_project_plc_type);
            plcTypeSpinn.setAdapter(adapter);
            // The spinner starts at the first entry. When editing, it moves to plcType.id(), so
            // the type's id must match the order of the three entries above.
            plcTypeSpinn.setSelection(0);

            if (ProjD != null) {
                editPLCName.setText(ProjD.plcName);
                editPLCAddress.setText(ProjD.plcIPAddress);
                editPLCPassword.setText(ProjD.plcPass);
                plcTypeSpinn.setSelection(ProjD.plcType.id());
            }
            dialogBuilder.setView(dialogView);

            dialogBuilder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //nothing - empty function override on onShow of dialog - fix for dialog auto closing after click, still needs this button for styling. Will handle on show.
                }
            });
            dialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //cancel - nothing to do - close dialog
                }
            });
            dialogBuilder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //back - handled on show
                }
            });
            dCreateProjectPLC = dialogBuilder.create();
            dCreateProjectPLC.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ConnectionPLC.PLCType plctype = ConnectionPLC.PLCType.S7_300;
                            String plcName= editPLCName.getText().toString();
                            String plcAddress= editPLCAddress.getText().toString();
                            // The spinner position is turned back into a type with fromId, which
                            // relies on the same order as id().
                            ConnectionPLC.PLCType plcType = ConnectionPLC.PLCType.fromId(plcTypeSpinn.getSelectedItemPosition());
                            String plcPass = editPLCPassword.getText().toString();
                            if (plcName != null) {
                                if (!plcName.isEmpty()) {
                                    if (plcName.charAt(0) != ' ') {
                                        // error stays true only when Utils.IsIPAddress accepts the
                                        // address. Only then are the fields copied into NPDTemp
                                        // and the tags step opened.
                                        boolean error = true;
                                        if (!Utils.IsIPAddress(plcAddress)) {
                                            error = false;
                                            Toast.makeText(context, "Invalid IP Address", Toast.LENGTH_SHORT).show();
                                        }
                                        if (!error) {

                                        } else {
                                            NPDTemp.plcName = plcName;
                                            NPDTemp.plcIPAddress = plcAddress;
                                            NPDTemp.plcType = plcType;
                                            NPDTemp.plcPass = plcPass;
                                            CreateProjectPLCTags(context);
                                            dCreateProjectPLC.dismiss();
                                        }
                                    } else Toast.makeText(context, "PLC name space as first character is not valid.", Toast.LENGTH_SHORT).show();
                                } else Toast.makeText(context, "PLC name cannot be empty.", Toast.LENGTH_SHORT).show();
                            } else Toast.makeText(context, "PLC name cannot be empty.", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Button c = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    c.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dCreateProjectDetails != null) {
                                dCreateProjectDetails.dismiss();
                            }
                            if (dCreateProjectPLC != null) {
                                dCreateProjectPLC.dismiss();
                            }
                            if (dCreateProjectTags != null) {
                                dCreateProjectTags.dismiss();
                            }
                        }
                    });
                    // Back closes this step and shows the details dialog again, with the values
                    // that were typed into it.
                    Button d = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    d.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dCreateProjectPLC.dismiss();
                            dCreateProjectDetails.show();
                        }
                    });
                }
            });
            dCreateProjectPLC.show();
        }
    }

    /**
     * Last wizard step: the import button opens the spreadsheet chooser, and Done saves the
     * project with whatever importedTags holds at that moment.
     */
    private void CreateProjectPLCTags(final Context context) {
        if (context != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("PLC Tags");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.project_plc_tags, null);

            final TextView tvPLCTagsFilePath = (TextView) dialogView.findViewById(R.id.tv_project__plc_tags_filepath);
            Button btnImportPLCTagsFilePath = (Button) dialogView.findViewById(R.id.tv_project__plc_tags_filepath_import);
            btnImportPLCTagsFilePath.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen file is read in SetFileChose. Because this dialog is showing
                    // then, the tags are kept for Done instead of being saved at once.
                    ShowFileChooser(context);
                }
            });
            dialogBuilder.setView(dialogView);

            dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    //done - handled on show
                }
            });
            dialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //cancel - nothing to do - close dialog
                }
            });
            dialogBuilder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //back button - show previous form
                }
            });
            dCreateProjectTags = dialogBuilder.create();
            dCreateProjectTags.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The path shown in the dialog is kept on NPDTemp before the save.
                            NPDTemp.plcTagsPath = tvPLCTagsFilePath.getText().toString();
                            // Stores the tags and the project, redraws the list and notifies the
                            // listener before all three steps are closed.
                            SaveProject();
                            if (dCreateProjectDetails != null) {
                                dCreateProjectDetails.dismiss();
                            }
                            if (dCreateProjectPLC != null) {
                                dCreateProjectPLC.dismiss();
                            }
                            if (dCreateProjectTags != null) {
                                dCreateProjectTags.dismiss();
                            }
                        }
                    });
                    Button c = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    c.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dCreateProjectDetails != null) {
                                dCreateProjectDetails.dismiss();
                            }
                            if (dCreateProjectPLC != null) {
                                dCreateProjectPLC.dismiss();
                            }
                            if (dCreateProjectTags != null) {
                                dCreateProjectTags.dismiss();
                            }
                        }
                    });
                    // Back closes this step and shows the PLC step again, with the values entered
                    // there.
                    Button d = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    d.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dCreateProjectTags.dismiss();
                            dCreateProjectPLC.show();
                        }
                    });
                }
            });
            dCreateProjectTags.show();
        }
    }

    /**
     * Saves the wizard's collected project and the tags read during this run.
     */
    private void SaveProject() {
        SaveProject(NPDTemp, importedTags);
    }

    /**
     * Reads the tags from the given path. If the tags step of the wizard is showing, they only
     * wait in importedTags for Done. Otherwise they come from the action-bar import: they are
     * stored against currSelectedItem at once, the project is saved and redrawn, and
     * onImportedTags fires.
     */
    public void SetFileChose(Context ctx, String FilePath) {
        importedTags = PLCTag.ReadExcelTags(ctx, FilePath, false);
        boolean isAdd = true;
        if (dCreateProjectTags != null) {
            if (dCreateProjectTags.isShowing()) {
                isAdd = false;
            }
        }
        if (isAdd) {
            // currSelectedItem must have been set by the action-bar import before this branch
            // runs.
            ConnectionPLC.SaveSettingsData(contextM, prefID, currSelectedItem, importedTags);
            SaveProject(currSelectedItem, false, true);
        }
        if (listener != null) {
            if (isAdd) {
                listener.onImportedTags(importedTags);
            }
        }
    }

    private ProjectData currSelectedItem;
    private void ShowFileChooser(Context context) {
        String[] mimeTypes = {"application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            if (mimeTypes.length > 0) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            // Drops the trailing '|'; for example "a|b|" becomes "a|b".
            intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The context must be an AppCompatActivity, or the cast throws. The result is delivered to
        // that activity with IMPORT_FILE_SELECT_CODE.
        try {
            ((AppCompatActivity)context).startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), IMPORT_FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Routes each result by request code. Cancelled results are ignored, and on RESULT_OK the
        // returned Intent is expected to carry a Uri.
        super.onActivityResult(request, result, data);
        switch (request) {
            case IMPORT_FILE_SELECT_CODE:
                if(result == Activity.RESULT_OK) {
                    Uri selectedFile = data.getData();
                    // The Uri is turned into a file path through Utils, and that path is passed to
                    // the tag reader.
                    String path = Utils.getRealPathFromURI_API19(contextM, selectedFile);

                    SetFileChose(contextM, path);
                }
                break;
            case IMPORT_PROJECTS_FILE_SELECT_CODE:
                if (result == Activity.RESULT_OK) {
                    Uri selectedFile = data.getData();
                    ImportProjects(selectedFile);
                }
                break;
            case EXPORT_PROJECTS_FILE_SELECT_CODE:
                if (result == Activity.RESULT_OK) {
                    Uri selectedFile = data.getData();
                    // Takes persistable read and write permission on the created document so it
                    // can still be written to after this result has been handled.
                    this.getActivity().grantUriPermission(this.getActivity().getPackageName(), data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.getActivity().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent .FLAG_GRANT_READ_URI_PERMISSION);

                    // Without a context the export is skipped, although the permission has already
                    // been taken.
                    if (contextM != null) {
                        ExportProjects(selectedFile);
                    }
                }
                break;
        }
    }


}
