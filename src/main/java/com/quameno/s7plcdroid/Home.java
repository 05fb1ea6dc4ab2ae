package com.quameno.s7plcdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quameno.plc.PLCTag;
import com.quameno.utils.BitmapManipulator;
import com.quameno.utils.DialogBackground;
import com.quameno.utils.Utils;
import com.quameno.views.CustomSizableButton;
import com.quameno.views.TouchableCustomView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Main fragment container for the HMI item views (tag bound buttons).
 */
public class Home extends Fragment {

    /**
     * Middle part of every preference key for this HMI, as in settingsID + "_HMISettings_" + name.
     */
    private final static String HMI_SETTINGS = "HMISettings";

    public interface HomeListener
    {
        void onViewCreated(View view);
        void onTagUpdated(String tagid,Object value);
        void onTestPressed();
    }

    private OnFragmentInteractionListener mListener;

    private View ViewM;

    private TextView tvHomeStatus;
    private ImageView ivMain;

    private Context ContextM;

    private Menu menuMain;

    private DialogBackground dialogBackground;

    /**
     * Maximum number of buttons that addTag will create.
     */
    private int LIMIT_HMI_ITEMS = 500;

    private HomeListener listener;


    public void SetListener(HomeListener listener) {
        this.listener = listener;
    }
    public HomeListener GetListener(){return this.listener;}

    /**
     * The root layout that contains all other item views of HMI
     */
    private RelativeLayout RLMain;

    private String backgroudPath=null;


    private String settingsID=null;
    private String prefID=null;

    /**
     * contains all buttons
     */
    private ArrayList<CustomSizableButton> buttons = new ArrayList<CustomSizableButton>();


    private boolean isDialogBackground=false;
    private boolean isLocked=false;
    private boolean isFullscreen=false;
    private boolean Enabled =false;

    private MenuItem MenuDelete;
    private MenuItem MenuFullscreen;
    private MenuItem MenuLock;

    private CountDownTimer CT_Menu;

    public Home() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment Home.
     */
    public static Home newInstance() {
        Home fragment = new Home();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFullscreen) {
            if (CT_Menu != null) {
                CT_Menu.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(CT_Menu!=null){CT_Menu.cancel();}
        // Bars are restored while paused, but isFullscreen stays true, so onResume restarts
        // CT_Menu and the bars hide again 2 s after returning.
        if(isFullscreen){
            showSystemUI();
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if(ViewM==null) {
            // The inflated view is cached in ViewM and returned on later calls, so INIControls and
            // onViewCreated run only for the first inflation of this fragment instance.
            ViewM=inflater.inflate(R.layout.fragment_home, container, false);
            ContextM=getContext();
            INIControls(ViewM);

            if (listener != null) {
                listener.onViewCreated(ViewM);
            }
        }
        return ViewM;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuMain=menu;
        //toggle visibility of corresponding menu group
        menu.setGroupVisible(R.id.menu_grp_hmi,true);
        menu.setGroupVisible(R.id.menu_grp_proj,false);
        menu.setGroupVisible(R.id.menu_grp_ios,false);
        menu.setGroupVisible(R.id.menu_grp_conn,false);
        menu.setGroupVisible(R.id.menu_grp_drawing,false);

        menu.findItem(R.id.action_hmi_add_tag).setVisible(false);

        MenuLock=menu.findItem(R.id.action_hmi_lock);
        // MenuLock and MenuFullscreen must be assigned before lock() and fullscreen() run, so the
        // menu title and check mark match state that was loaded before the menu existed.
        lock(isLocked);
        MenuFullscreen=menu.findItem(R.id.action_hmi_fullscreen);
        fullscreen(isFullscreen);

        MenuDelete=menu.findItem(R.id.action_hmi_delete).setVisible(false);
        menu.findItem(R.id.app_bar_search).setVisible(false);

        // This runs last on purpose. When the fragment is disabled, SetEnable hides the HMI group
        // again, overriding the setGroupVisible(true) above.
        SetEnable(Enabled);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * @param item The selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action=item.getItemId();
        if(action==R.id.action_hmi_lock){
            lock(!isLocked);
            save();
        }else if(action==R.id.action_hmi_fullscreen){
            fullscreen(!isFullscreen);
            save();
        }
        else if(action==R.id.action_hmi_background) {
            showBackgroundDialog();
        }
        else if(action==R.id.action_hmi_add_tag) {
            // nothing to do here
        }
        else if(action==R.id.action_hmi_clear) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which==DialogInterface.BUTTON_POSITIVE){
                        clear();
                    }
                }
            };
            AlertDialog.Builder b1=new AlertDialog.Builder(ContextM);
            b1.setMessage("Remove all current items.\n\nAre you sure?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .show();
        }
        else if(action==R.id.action_hmi_zoomin) {
            // Sizes are multiplied by (1 - factor). Zoom in with -0.1 turns a 0.3 ratio into 0.33,
            // and zoom out with 0.1 turns it into 0.27.
            Zoom(-0.1f);
        }
        else if(action==R.id.action_hmi_zoomout) {
            Zoom(0.1f);
        }
        else if(action==R.id.action_hmi_delete) {
            // The button is taken when the dialog opens, and "Yes" removes that same button, even
            // if a tag update removed others meanwhile.
            final int indexB=GetSelectedButton();
            if(indexB>=0) {

                //get selected button datas and information
                String headerStr=null;
                if(indexB>=0){
                    headerStr=buttons.get(indexB).getHeaderTextString();
                }

                if(headerStr!=null) {
                    final String strBInfo=headerStr;
                    final CustomSizableButton btnB=buttons.get(indexB);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ContextM);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                //Yes button clicked
                                removeButton(btnB);
                            }
                        }
                    };
                    builder.setMessage("Remove '" + strBInfo + "'\n\nAre you sure?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener)
                            .show();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Interaction callback towards the containing activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    //only called once in initializing fragment and controls containing
    private void INIControls(View viewM)
    {
        Button btnTest=(Button) viewM.findViewById(R.id.b_home_test);
        btnTest.setVisibility(View.INVISIBLE);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTestPressed();
                }
            }
        });



        tvHomeStatus=(TextView)viewM.findViewById(R.id.tv_home_status);

        ivMain=(ImageView)viewM.findViewById(R.id.iv_home_background);

        RLMain=(RelativeLayout)viewM.findViewById(R.id.rl_home_main);
        // A tap on the empty area clears the selection, which also hides the delete menu. In
        // fullscreen it also reveals the bars for 2 s.
        RLMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemsUnHighlight();
                if(isFullscreen){
                    showMenuTemporarily();
                }
            }
        });


        // This is a single 2 s countdown; only onFinish matters. It reapplies the stored
        // fullscreen flag, so the bars shown by showMenuTemporarily or onPause hide again while
        // fullscreen is still on.
        CT_Menu =new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                fullscreen(isFullscreen);
            }
        };
        if(isFullscreen) {
            if (CT_Menu != null) {
                CT_Menu.start();
            }
        }

        // At this point the menu may not exist yet, so these calls only apply state to the buttons
        // and system UI. onCreateOptionsMenu repeats them once the items exist.
        lock(isLocked);
        fullscreen(isFullscreen);

        SetEnable(Enabled);

    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }


    // *** BACKGROUND PIC CHOICE *** //

    /**
     * Shows the dialog for choosing the background
     */
    private void showBackgroundDialog() {
        // The flag is cleared again only by onConfirm or onCancel.
        isDialogBackground=true;
        if(dialogBackground!=null){
            dialogBackground.setDescription("Background");
            // The dialog opens only when Utils.CheckDisk returns true.
            if(Utils.CheckDisk(ContextM)) {
                dialogBackground.show();
            }
        }
    }

    /**
     * Creates the dialog for choosing color and/or picture as HMI background
     */
    private void createBackgroundDialog()
    {

        // This needs prefID and settingsID, so it is only created from SetSettingsID. Until then,
        // showBackgroundDialog finds no dialog and shows nothing.
        dialogBackground =new DialogBackground(ContextM,prefID,settingsID);
        dialogBackground.setOnDialogBackgroundListener(new DialogBackground.OnDialogBackgroundListener() {
            @Override
            public void onConfirm(DialogBackground dialog, int color, boolean useImage, String scaleType) {
                isDialogBackground = false;
                RLMain.setBackgroundColor(color);
                if (useImage) {
                    String bitmapPath = DialogBackground.getBitmapPath(ContextM,settingsID);
                    SetBackground(bitmapPath);
                } else {
                    SetBackground(null);//remove background image
                }
                save();
                if(scaleType!=null){
                    ivMain.setScaleType(ImageView.ScaleType.valueOf(scaleType));
                }
            }

            @Override
            public void onCancel(DialogBackground dialog) {
                isDialogBackground = false;
            }
        });
    }


    /**
     * Sets a bitmap as the background image, or removes it if the path is null
     * @param bitmapPath The bitmap absolute path
     */
    private void SetBackground(String bitmapPath) {
        // The image and backgroudPath change only if the file exists. A missing file leaves the
        // current image as it is. Passing null clears the image but leaves backgroudPath
        // unchanged.
        if (bitmapPath != null) {
            File file = new File(bitmapPath);
            if (file.exists()) {
                new BitmapManipulator(ContextM, bitmapPath).setImage(ivMain);
                this.backgroudPath=bitmapPath;
            }
        } else {
            //remove background image
            ivMain.setImageDrawable(null);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Locks or unlocks all items of HMI
     * @param lock true if want locked
     */

    public void lock(boolean lock)
    {
        isLocked=lock;

        if(MenuLock!=null) {
            if(isLocked) {
                MenuLock.setTitle("Unlock");
            }else{
                MenuLock.setTitle("Lock");
            }
        }

        // Locking clears move, long-click and highlight on every button. isSizable and
        // isSelectable are left as they are.
        if(buttons!=null) {
            for (int i=0;i<buttons.size ();i++){
                buttons.get(i).isMoveable=!lock;
                buttons.get(i).isLongClickable=!lock;
                buttons.get(i).isHighlightable=!lock;
            }
        }

        // Locking removes any highlight, which also hides the delete menu.
        if(isLocked){itemsUnHighlight();}//check locked items unhighlighted
    }


    /**
     * Show or hide bars for fullscreen mode
     * @param fullscr true if fullscreen
     */
    public void fullscreen(boolean fullscr)
    {
        isFullscreen=fullscr;

        if(MenuFullscreen!=null) {
            if(isFullscreen) {
                MenuFullscreen.setChecked(true);
            }else{
                MenuFullscreen.setChecked(false);
            }
        }

        if(fullscr) {
            hideSystemUI();
        }else{
            showSystemUI();
        }
    }

    /**
     * Shows the system ui for a short period of time
     */
    public void showMenuTemporarily(){
        // Cancelling before starting restarts the full 2 s window on every tap.
        showSystemUI();
        CT_Menu.cancel();
        CT_Menu.start();
    }

    private void hideSystemUI() {
        // Without an attached activity this does nothing. The host activity must be an
        // AppCompatActivity for the ActionBar cast.
        if(getActivity()!=null && getActivity().getWindow()!=null) {
            // Set the IMMERSIVE flag.
            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            View view=getActivity().getWindow().getDecorView();
            if(view!=null) {
                // With plain IMMERSIVE, a swipe brings the bars back and the system clears these
                // flags. A tap on RLMain then starts the 2 s timer that hides them again.
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ActionBar actionBar=((AppCompatActivity) getActivity()).getSupportActionBar();
                if(actionBar!=null){actionBar.hide();}
            }
        }
    }


    private void showSystemUI() {
        if(getActivity()!=null && getActivity().getWindow()!=null) {
            // Keep the content laid out under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            View view=getActivity().getWindow().getDecorView();
            if(view!=null) {
                // The layout flags stay set, so content keeps its size when the bars appear.
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ActionBar actionBar=((AppCompatActivity) getActivity()).getSupportActionBar();
                if(actionBar!=null){actionBar.show();}
            }
        }
    }

    /**
     * tvHomeStatus must already be set by INIControls. Disabling clears the view, which also
     * resets lock and fullscreen to false, and hides the HMI menu group.
     */
    public void SetEnable(boolean enable){
        this.Enabled=enable;
        if(Enabled) {
            tvHomeStatus.setVisibility(View.INVISIBLE);
            itemsUnHighlight();
        }else{
            ClearView();
            tvHomeStatus.setVisibility(View.VISIBLE);
            tvHomeStatus.setText("No Project Selected");
            if (menuMain != null) {
                menuMain.setGroupVisible(R.id.menu_grp_hmi, false);
            }
            itemsUnHighlight();
        }

    }

    /**
     * Both IDs are required; otherwise nothing changes. Saved data is loaded first, then the
     * background dialog is built with the same IDs.
     */
    public void SetSettingsID(String prefID,String settingsID)
    {
        if(prefID!=null && settingsID!=null)
        {
            this.prefID=prefID;
            this.settingsID=settingsID;
            UpdateSettingsData();
            createBackgroundDialog();
        }
    }


    /**
     * Every button is resized by the same factor, and the new ratios are saved.
     */
    public void Zoom(float factorPercent){
        if(buttons!=null){
            int len=buttons.size();
            for (int i=0;i<len;i++){
                float[] sizes=buttons.get(i).getSizeRatios();
                sizes[0]*=(1-factorPercent);
                sizes[1]*=(1-factorPercent);
                buttons.get(i).setSizeRatios(sizes);
            }
            save();
        }
    }


    /**
     * This only clears the screen and in-memory state. Views are detached and the list is emptied
     * without calling btn.remove() or save(), so the stored layout stays available for
     * UpdateSettingsData to reload. lock(false) and fullscreen(false) change the flags without
     * persisting them.
     */
    public void ClearView(){
        int len = buttons.size();
        for (int i = 0; i < len; i++) {
            RLMain.removeView(buttons.get(i));
        }
        // Index 0 is removed len times because each removal shifts the rest down.
        for (int i = 0; i < len; i++) {
            buttons.remove(0);
        }
        SetBackground(null);
        lock(false);
        fullscreen(false);
    }

    public void UpdateSettingsData()
    {
        ClearView();
        //trying to load data from preferences file
        SharedPreferences preferences = ContextM.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        // Keys are built from settingsID; for example, "p1" gives "p1_HMISettings_Locked".
        String options=settingsID+"_"+HMI_SETTINGS+"_";

        // These fields are set directly and applied once the buttons below exist: lock() sets the
        // menu title and button flags; the bars follow here only while this screen shows, else
        // from onCreateOptionsMenu when it is shown.
        isLocked = preferences.getBoolean(options + "Locked", false);
        isFullscreen = preferences.getBoolean(options + "Fullscreen", false);

        // The stored count is read but not used; only the ID list decides which buttons are
        // created.
        preferences.getInt(options + "ButtonsCount", 0);

        String IDstr= preferences.getString(options+"ButtonsIDs",null);
        if(IDstr!=null){
            // Pattern.quote is needed because "$" is a regex anchor. For example, "a$b" gives "a"
            // and "b". An empty stored string gives one empty piece, which is skipped.
            String []IDs=IDstr.split(Pattern.quote("$"));
            for (int i=0;i<IDs.length;i++){
                if(IDs[i]!=null && !IDs[i].isEmpty()){
                    addButton(IDs[i],null,true);
                }
            }
        }
        lock(isLocked);
        if(isVisible())fullscreen(isFullscreen);

        DialogBackground.DialogBackgroundData data = DialogBackground.GetDataFromPreference(ContextM, prefID, settingsID);
        RLMain.setBackgroundColor(data.color);
        if(data.isImage) {
            String bitmapPath = DialogBackground.getBitmapPath(ContextM, settingsID);
            SetBackground(bitmapPath);
        }else{
            SetBackground(null);//remove background image
        }

        // data.scaleType must be the exact name of an ImageView.ScaleType constant; valueOf throws
        // for any other value.
        ivMain.setScaleType(ImageView.ScaleType.valueOf(data.scaleType));
    }

    /**
     * This method is called by client program, and updates all buttons and other item views using corresponding tags
     * @param tags All array of tags that must be updated
     */
    public void updateTags(ArrayList<PLCTag> tags,int plcMode){
        // Unlike updateTagsExistence, this only refreshes bound buttons and never removes any.
        ArrayList<PLCTag> tagsArr=new ArrayList<PLCTag>();
        for (int i=0;i<tags.size();i++) {
            if(updateTag(tags.get(i))!=null){
                tagsArr.add(tags.get(i));
            }
        }
    }

    /**
     * This method is called by client program; it updates the tags and removes the HMI items whose tags are not in the passed list
     * @param tags All array of tags that must be updated
     */
    public void updateTagsExistence(ArrayList<PLCTag> tags,int plcMode){
        // An empty or null update returns early, so a blank tag list never wipes every item.
        if(tags==null || tags.size()<=0){return;}//do not remove items

        ArrayList<PLCTag> tagsArr=new ArrayList<PLCTag>();
        for (int i=0;i<tags.size();i++) {
            if(updateTag(tags.get(i))!=null){
                tagsArr.add(tags.get(i));
            }
        }
        removeObsoleteTags(tagsArr,plcMode);
    }

    /**
     * Updates details of a bound tag
     * @param tag the new PLCTag to update
     * @return the tag if a bound button was found, otherwise null
     */
    public PLCTag updateTag(PLCTag tag){
        // Before onCreateView sets ContextM, nothing is updated and null is returned.
        if(ContextM!=null) {
            //update corresponding bound button
            for (int i = 0; i < buttons.size(); i++) {
                String bindTxtID=buttons.get(i).bindTextID;
                if(bindTxtID!=null) {
                    tag.GetAddressString();
                    String bTxtID = buttons.get(i).bindTextID;
                    // Only the first button with this ID is updated. addTag refuses a second
                    // button for the same tag ID.
                    if (bTxtID.equals(tag.ID)) {
                        buttons.get(i).bindTextConf = tag.GetConf();//update binded tag
                        buttons.get(i).setHeaderText(tag.name);

                        buttons.get(i).bindValue=tag.GetValue();

                        boolean isTypeChanged=false;
                        // The layout is saved only when the shape changes. As addTag makes them,
                        // a BIT is ROUND and any other type a RECTANGLE.
                        TouchableCustomView.ViewType shape=tag.dataType==Utils.DataType.BIT?TouchableCustomView.ViewType.ROUND:TouchableCustomView.ViewType.RECTANGLE;
                        if(shape!=buttons.get(i).getType()){
                            isTypeChanged=true;
                        }
                        if(shape==TouchableCustomView.ViewType.ROUND) {
                            buttons.get(i).setType(TouchableCustomView.ViewType.ROUND);
                        }else{
                            buttons.get(i).setType(TouchableCustomView.ViewType.RECTANGLE);
                        }

                        if(tag.dataType== Utils.DataType.BIT) {
                            buttons.get(i).setText(null);

                            // For a BIT tag, GetValue() must return a non-null Boolean; otherwise
                            // the cast or unboxing throws. On is always green. Off is gray for
                            // mode 0 and red for other modes.
                            if ((Boolean) (tag.GetValue())) {
                                buttons.get(i).setColors(0, ContextM.getResources().getColor(R.color.GreenON));//on color
                            } else {
                                if (tag.mode == 0) {
                                    buttons.get(i).setColors(0, ContextM.getResources().getColor(R.color.GrayOFF));//off color
                                } else {
                                    buttons.get(i).setColors(0, ContextM.getResources().getColor(R.color.RedOFF));//off color
                                }
                            }
                        }else{
                            // Non-BIT tags show their value as text. Color slot 0 is cleared, and
                            // slot 2 is yellow for mode 0 and green otherwise.
                            buttons.get(i).setColors(0, 0);
                            buttons.get(i).setText(String.valueOf(buttons.get(i).bindValue));
                            if(tag.mode == 0) {
                                buttons.get(i).setColors(2, ContextM.getResources().getColor(R.color.YellowON));//on color
                            }else{
                                buttons.get(i).setColors(2, ContextM.getResources().getColor(R.color.GreenON));
                            }
                        }
                        if(isTypeChanged) {
                            save();//save button for changed type
                        }
                        return tag;
                    }
                }
            }
        }
        return null;
    }

    /**
     * All HMI items that are not appears in the Tags list will be deleted!
     * @param tags The array of tags updated recently
     * @param plcMode the current plc mode
     */
    public int removeObsoleteTags(ArrayList<PLCTag> tags,int plcMode){
        int delCount=0;
        // Buttons are collected first and removed after the scan, so removing them does not shift
        // indexes inside the loop above.
        ArrayList<CustomSizableButton> delItems=new ArrayList<CustomSizableButton>();
        for (int i=0;i<buttons.size();i++) {
            if(buttons.get(i).bindTextID!=null) {
                boolean wantDelete = false;
                String bTxtID = buttons.get(i).bindTextID;
                String bTxtConf = buttons.get(i).bindTextConf;

                //first: just only for current plc connection related items
                if (bTxtConf == null || (bTxtConf.length() > 0 && Character.isDigit(bTxtConf.charAt(0)) && Integer.parseInt("" + bTxtConf.charAt(0))==plcMode)) {
                    wantDelete = true;

                    for (PLCTag tag : tags) {
                        if (bTxtID.equals(tag.ID)) {
                            wantDelete = false;//item won't be deleted because it exists in the tag updates list
                            break;
                        }
                    }
                }

                if(wantDelete){
                    delItems.add(buttons.get(i));
                    delCount++;
                }
            }
        }

        // Each removeButton call saves, so n obsolete buttons cause n saves.
        for (int i=0;i<delItems.size();i++){
            removeButton(delItems.get(i));
        }
        return delCount;
    }

    /**
     * Adds a bound input or output button that provides user interaction for giving input out and updating input states
     * @param tag The tag to bind to button
     */
    public void addTag(PLCTag tag){
        //skip tags that are already bound to a button
        if(buttons.size()<LIMIT_HMI_ITEMS){
            boolean canAdd=true;
            for (int i=0;i<buttons.size();i++){
                if(buttons.get(i).bindTextID!=null) {
                    String bTagID = buttons.get(i).bindTextID;
                    if(bTagID.equals(tag.ID)){
                        canAdd=false;
                        break;
                    }
                }
            }

            if(canAdd) {

                String bIDs = tag.ID;
                // bindTextID and bindTextConf are assigned only after addButton returns, so the
                // mode-1 rectangle check inside addButton cannot see this tag's conf. It is
                // repeated below.
                CustomSizableButton item = addButton(bIDs, tag.name,true);
                item.setSizeRatios(new float[]{0.3f, 0.3f});
                item.bindTextID = bIDs;
                item.bindTextConf = tag.GetConf();

                String bTxtConf = item.bindTextConf;

                //adjust view appearance
                item.setTextSize(12f);
                item.setHeaderTextSize(14f);


                if(tag.dataType== Utils.DataType.BIT) {
                    if (ContextM != null) {
                        item.setColors(0, ContextM.getResources().getColor(R.color.GrayOFF));
                    }
                }else{
                    //adjust it's appearance to rectangle
                    item.setColors(0, 0);
                    // BIT tags keep the square 0.3 x 0.3 ratio set above. Other types become a
                    // wide 0.45 x 0.15 rectangle that shows the value, starting at "0".
                    item.setSizeRatios(new float[]{0.45000002f, 0.15f});
                    item.setType(TouchableCustomView.ViewType.RECTANGLE);
                    item.setText("0");

                }

                //for binded tags with mode 1, make it rectangular
                if(bTxtConf!=null && bTxtConf.length()>0 && Character.isDigit(bTxtConf.charAt(0)) && Integer.parseInt("" + bTxtConf.charAt(0))==1) {
                    item.setType(TouchableCustomView.ViewType.RECTANGLE);
                }

                // Saving stores the new button ID in the '$'-separated ID list, so the button is
                // recreated by UpdateSettingsData.
                save();
            }

        }else{
            Toast.makeText(ContextM, "Can't add more items to HMI.\n" + String.valueOf(LIMIT_HMI_ITEMS) + " is the maximum number.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a new button to view and adds it to buttons list
     * @param headerText The header text to be set
     * @return The newly created button
     */
    private CustomSizableButton addButton(String itemID,String headerText,final boolean isSizable){
        CustomSizableButton btn=new CustomSizableButton(ContextM,prefID,settingsID,itemID);

        btn.isSizable=isSizable;
        btn.isSelectable=isSizable;
        btn.isMoveable=isSizable;
        btn.isLongClickable=isSizable;
        btn.setPrefName(prefID);
        btn.setItemID(settingsID, itemID);
        if(headerText!=null){
            btn.setHeaderText(headerText);
        }
        btn.setWithCounter(false);

        if(isSizable) {
            btn.getPreferencesTypes();

            btn.setOnCustomViewClickListener(new TouchableCustomView.OnCustomViewClickListener() {
                @Override
                public void onClick(TouchableCustomView customView, boolean permissiongranted, boolean savehighlightstate) {
                    itemsUnHighlight();

                    if (!isLocked) {
                        // The delete action is offered only while unlocked; itemsUnHighlight above
                        // hides it first.
                        MenuDelete.setVisible(true);
                    }
                    // A tap writes to the PLC when the HMI is locked, or when the tap did not keep
                    // a highlight. It also requires a conf whose first character is the digit 1.
                    if (isLocked || !savehighlightstate) {
                        String bTxtConf = customView.bindTextConf;

                        if (bTxtConf != null && bTxtConf.length() > 0 && Character.isDigit(bTxtConf.charAt(0)) && Integer.parseInt("" + bTxtConf.charAt(0))==1) {
                            //it's better not to have null data, so if current button value is boolean, next is true or false
                            Boolean value=null;
                            if(customView.getType()==TouchableCustomView.ViewType.TEXT) {
                                //for textview
                            }else{
                                if(customView.bindValue!=null) {
                                    try{
                                        // The sent value is the negation of the current Boolean.
                                        // TEXT views, a null bindValue, or a non-Boolean bindValue
                                        // send null instead.
                                        value=!((Boolean) (customView.bindValue));
                                    }catch (Exception exc){
                                        //value is not boolean, send null
                                    }
                                }
                            }
                            if (listener != null) {
                                listener.onTagUpdated(customView.bindTextID,value);//event method must be implemented in the client
                            }

                        }
                    }
                }

                @Override
                public void onDoubleTap(TouchableCustomView customView) {

                }
            });

            btn.setOnCustomViewSizeListener(new TouchableCustomView.OnCustomViewSizeListener() {
                @Override
                public void onSizeChanged(TouchableCustomView customView,float[] prevSize,float[] currentSize) {
                }
            });
        }
        btn.bringToFront();

        if(isSizable) {
            btn.setOnCustomViewRemoveListener(new TouchableCustomView.OnCustomViewRemoveListener() {
                @Override
                public void onRemove(TouchableCustomView customView) {
                    removeButton((CustomSizableButton) customView);
                    itemsUnHighlight();
                }
            });
            btn.setOnCustomViewUpdateListener(new TouchableCustomView.OnCustomViewUpdateListener() {
                @Override
                public void onUpdated(TouchableCustomView customView,int... changedFlags) {
                }
            });
        }

        // The button is put in the list before it is added to RLMain, so the list order matches
        // the order of the saved IDs.
        buttons.add(btn);

        btn.setHeaderTextSize(14f);

        String bTxtConf = btn.bindTextConf;
        //to make button, if it's bound with mode 1
        if(bTxtConf!=null && bTxtConf.length()>0 && Character.isDigit(bTxtConf.charAt(0)) && Integer.parseInt("" + bTxtConf.charAt(0))==1){
            btn.setType(TouchableCustomView.ViewType.RECTANGLE);
        }

        btn.addToLayout(RLMain);

        return btn;
    }

    /**
     * Removes button from buttons' list and it's view
     * @param index The position of button in the list
     */
    private void removeButton(int index)
    {
        // A negative index is ignored, so RemoveSelectedButton does nothing when no button is
        // highlighted. Order: detach the view, let the button remove its own data, drop it from
        // the list, then save the shortened ID list.
        if(index>=0) {
            RLMain.removeView(buttons.get(index));
            buttons.get(index).remove();
            buttons.remove(index);
            save();//save hmi for items modified
        }
    }

    private void removeButton(CustomSizableButton btn){
        for (int i=0;i<buttons.size ();i++){
            // Buttons are matched by reference, not by ID.
            if(buttons.get(i)==btn){
                removeButton(i);
                break;
            }
        }
    }

    /**
     * Gets current selected button from buttons list
     * @return The index of selected button if found in the list or -1 if not found selected button
     */
    private int GetSelectedButton(){
        int len=buttons.size();
        for(int i=0;i<len;i++){
            // If several buttons are highlighted, the first in list order is returned.
            if(buttons.get(i).isHighlighted){
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes current selected button from the views list
     * @See removeButton() and removeAllButtons()
     */
    private void RemoveSelectedButton(){
        removeButton(GetSelectedButton());
    }

    /**
     * Removes all buttons from buttons' list and there containing views
     * @See removeAllButtons() and RemoveSelectedButton()
     */
    private void removeAllButtons(){
        // Index 0 is removed len times, which empties the list even though it shrinks on each
        // pass. Each removal saves, and one final save follows.
        int len=buttons.size();
        for (int i=0;i<len;i++){
            removeButton(0);
        }
        save();//save hmi for items modified
    }

    /**
     * UnHighlights all items and subitems if present
     */
    private void itemsUnHighlight() {
        if(buttons!=null) {
            for (int i=0;i<buttons.size();i++){
                buttons.get(i).unHighlight();
            }
        }
        if(MenuDelete!=null) {
            MenuDelete.setVisible(false);
        }
    }

    /**
     * Volume, power and home keys are consumed. Back also clears the selection and is consumed,
     * while menu is left to the caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_POWER:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
            case KeyEvent.KEYCODE_MENU:
                return false;
            case KeyEvent.KEYCODE_BACK:
                itemsUnHighlight();
                return true;
            default:
                break;
        }
        return false;
    }

    private void clear(){
        removeAllButtons();
    }

    /**
     * Saves the current hmi layout to the preferences
     */
    public void save()
    {
        saveDatas();
    }

    /**
     * Saves the current hmi layout to the preferences of the current project
     */
    private void saveDatas()
    {
        saveDatas(ContextM,prefID,settingsID);
    }

    /**
     * Saves all buttons and the hmi settings (lock, fullscreen, button IDs) to the preferences file
     */
    private void saveDatas(Context context,String preferenceName,String settingsID)
    {
        // Nothing is saved until SetSettingsID has supplied a settingsID and onCreateView has set
        // the context.
        if(context!=null && settingsID!=null) {
            SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            // Each button writes its own data before the shared ID list is written.
            for(int i=0; i<buttons.size(); i++){
                buttons.get(i).save();
            }

            String options = settingsID + "_" + HMI_SETTINGS + "_";
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean(options + "Locked", isLocked);
            preferencesEditor.putBoolean(options + "Fullscreen", isFullscreen);

            preferencesEditor.putInt(options + "ButtonsCount", buttons.size());
            //save buttons IDs separated by '$'
            String IDstr = "";
            // IDs are joined with "$"; for example, IDs a and b are stored as "a$b". An item ID
            // must therefore not contain "$", or it would load back as two IDs.
            for (int i = 0; i < buttons.size(); i++) {
                IDstr += buttons.get(i).getItemID();
                if (i < buttons.size() - 1) {
                    IDstr +="$";
                }
            }
            preferencesEditor.putString(options + "ButtonsIDs", IDstr);
            // apply() writes asynchronously; the in-memory SharedPreferences reflect the change
            // right away.
            preferencesEditor.apply();
        }
    }

    /**
     * Clears hmi settings associated with the specified settings and preferences file
     * @param context The current activity or context
     * @param preferenceName The preferences file name
     * @param settingsID The settings ID for the customized part of the preferences
     */
    public static void ClearSettingsData(Context context, String preferenceName, String settingsID)
    {
        if(context!=null && settingsID!=null) {
            SharedPreferences preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
            String options=settingsID+"_"+HMI_SETTINGS+"_";

            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // The flags and counts are reset and the ButtonsIDs key, which UpdateSettingsData
            // loads from, is removed.
            preferencesEditor.putBoolean(options + "Locked", false);
            preferencesEditor.putBoolean(options + "Fullscreen", false);

            int textViewCount = 0;
            preferencesEditor.putInt(options + "TextViewsCount", textViewCount);
            preferencesEditor.putInt(options + "ButtonsCount", textViewCount);
            preferencesEditor.putString(options + "ButtonsIDs", null);

            preferencesEditor.apply();
        }
    }


}
