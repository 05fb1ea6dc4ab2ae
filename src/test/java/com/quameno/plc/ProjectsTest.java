/*
 * Tests the Projects screen (screen 1) as MainActivityNav hosts it. Projects are either written
 * straight into the "S7PLCDroidPreferences" SharedPreferences by seed, in the key layout the app
 * reads, or made through the wizard dialogs. launch is called after seeding, so the screen loads
 * what was stored. action drives the list's multi-choice callback through reflection. pick and
 * answer complete the file-picker activities the screen starts. row, text and drawableRes read
 * adapter-built row views. The assertions check both the rendered rows and the stored preference
 * keys.
 */
package com.quameno.plc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quameno.AppHost;
import com.quameno.s7plcdroid.MainActivityNav;
import com.quameno.s7plcdroid.R;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import s7plc.S7PlcStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Projects screen as MainActivityNav joins it: list, wizard, Excel tags, select, delete, export/import, limit. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest
{
    /**
     * Preference file name shared by seed and prefs(). Seeded data is only visible to the app if
     * this matches the file it reads.
     */
    static final String PREFS="S7PLCDroidPreferences";
    /**
     * Set by launch. Each test must call launch before using a or any helper built on it.
     */
    MainActivityNav a;

    void launch() throws Exception
    {
        AppHost.Plc();
        a=AppHost.Launch().get();
        // Screen 1 is the Projects screen whose list, lv_projects, the helpers read.
        a.ShowScreen(1);
    }
    /** A project as stored by an earlier run or import: record, tags (all inputs), optional password. */
    static void seed(String id,String name,String type,String pass,String... tags)
    {
        // Written through AppHost.App() because no activity exists yet, and with commit so the
        // data is stored before launch.
        SharedPreferences p=AppHost.App().getSharedPreferences(PREFS,0);
        // For seed("1",…,"A","B"), ProjectSettingsID gains "1DataSettings$", names become "A$B"
        // and modes become "0$0". Every field key is the settings ID plus a suffix, and modes
        // holds one "0" per tag, which the tests read as inputs.
        String s=id+"DataSettings",t=id+"PLCTagsDataSettings";
        p.edit().putString("ProjectSettingsID",p.getString("ProjectSettingsID","")+s+"$")
                .putString(s+"ID",id).putString(s+"Name",name).putString(s+"Description","About "+name)
                .putString(s+"PLCName","PLC "+name).putString(s+"PLCIPAddress",S7PlcStandIn.HOST)
                .putString(s+"PLCPass",pass).putString(s+"PLCType",type)
                .putString(t+"_plctags_names",String.join("$",tags))
                .putString(t+"_plctags_modes",String.join("$",java.util.Collections.nCopies(tags.length,"0"))).commit();
    }
    /** Checks the rows as a long press and taps would, then taps the action bar item. */
    void action(int menuId,int... rows)
    {
        ListView lv=list();
        // Rows are checked first, then the list's private multi-choice callback and action mode
        // are fetched and the action item is invoked directly with a RoboMenuItem.
        for(int i:rows)lv.setItemChecked(i,true);
        AbsListView.MultiChoiceModeListener l=ReflectionHelpers.getField(lv,"mMultiChoiceModeCallback");
        android.view.ActionMode mode=ReflectionHelpers.getField(lv,"mChoiceActionMode");
        l.onActionItemClicked(mode,new RoboMenuItem(menuId));
        AppHost.Idle();
    }
    AlertDialog dialog(){return (AlertDialog)ShadowDialog.getLatestDialog();}
    /**
     * Reads the platform message view of an AlertDialog, e.g. the disconnect question.
     */
    String message(AlertDialog d){return String.valueOf(((TextView)d.findViewById(android.R.id.message)).getText());}
    void menu(int id){shadowOf(a).clickMenuItem(id);AppHost.Idle();}

    ListView list(){return (ListView)a.findViewById(R.id.lv_projects);}
    View row(int i){return list().getAdapter().getView(i,null,list());}
    String text(View row,int id){return String.valueOf(((TextView)row.findViewById(id)).getText());}
    /**
     * Resolves the drawable back to the resource it was created from, so it can be compared with
     * R.drawable IDs.
     */
    int drawableRes(View row,int id){Drawable d=((ImageView)row.findViewById(id)).getDrawable();return shadowOf(d).getCreatedFromResId();}
    SharedPreferences prefs(){return a.getSharedPreferences(PREFS,0);}
    Projects.ProjectData project(String name)
    {
        // Re-reads the stored projects on each call and returns null when no project has that
        // name.
        for(Projects.ProjectData p:a.projects.RetrieveProjects())if(p.ProjName.equals(name))return p;
        return null;
    }

    @Test
    public void listShowsEachProjectWithTypeIconStatusAndTags() throws Exception
    {
        seed("1","Line 1","S7_1500",null,"A","B");
        seed("2","Line 2","S7_1200",null);
        launch();
        assertEquals(2,list().getAdapter().getCount());
        View r=row(0);
        assertEquals("Line 1",text(r,R.id.tv_project_item_title));
        assertEquals("About Line 1",text(r,R.id.tv_project_item_description));
        assertEquals("PLC Line 1",text(r,R.id.tv_project_item_plcname));
        // The stored type "S7_1500" is shown as "S7 1500" and picks the S7 1500 icon. An
        // unselected project gets a gray circle and a hidden availability icon.
        assertEquals("S7 1500",text(r,R.id.tv_project_item_plctype));
        assertEquals(S7PlcStandIn.HOST,text(r,R.id.tv_project_item_plcaddress));
        assertEquals("Total: 2 Inputs: 2 Outputs: 0",text(r,R.id.tv_project_item_tags));
        assertEquals(R.drawable.img_plc_s71500,drawableRes(r,R.id.iv_project_item_icon));
        assertEquals(R.drawable.shape_circle_gray,drawableRes(r,R.id.iv_project_item_fav));
        assertEquals(View.INVISIBLE,r.findViewById(R.id.iv_project_item_avail).getVisibility());
        assertEquals(R.drawable.img_plc_s71200,drawableRes(row(1),R.id.iv_project_item_icon));
        // A project with no tags shows an empty tags line rather than zero counts.
        assertEquals("",text(row(1),R.id.tv_project_item_tags));
    }

    @Test
    public void wizardCreatesRefusesWrongAddressAndEdits() throws Exception
    {
        launch();
        menu(R.id.action_add_project);
        AppHost.Dialog(R.id.et_project_name,"Press");
        // The wizard's first page takes the name and the second the PLC name and address.
        // Replacing the last octet with 256 makes the address invalid, so the wizard refuses it
        // and stays open.
        AppHost.Dialog(R.id.et_project_plc_name,"PLC",R.id.et_project_plc_address,S7PlcStandIn.HOST.replaceFirst("\\d+$","256"));
        assertEquals("Invalid IP Address",ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        // The neutral button abandons the wizard, and no project is stored, not even in
        // ProjectSettingsID.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(0,list().getAdapter().getCount());
        assertNull(prefs().getString("ProjectSettingsID",null));

        AppHost.NewProject(a,"Press",S7PlcStandIn.HOST);
        assertEquals(1,list().getAdapter().getCount());
        // Same network prefix with last octet 200.
        String other=S7PlcStandIn.HOST.substring(0,S7PlcStandIn.HOST.lastIndexOf('.'))+".200";
        // Edit opens the same wizard for row 0. The calls below change the name, then the address,
        // then finish with no fields, and the row count stays at one.
        action(R.id.lv_projectdata_edit,0);
        AppHost.Dialog(R.id.et_project_name,"Press 2");
        AppHost.Dialog(R.id.et_project_plc_address,other);
        AppHost.Dialog();
        assertEquals(1,list().getAdapter().getCount());
        assertEquals("Press 2",text(row(0),R.id.tv_project_item_title));
        assertEquals(other,text(row(0),R.id.tv_project_item_plcaddress));
        assertEquals(other,project("Press 2").plcIPAddress);
    }

    @Test
    public void excelTagsFromThePickerBecomeTheProjectsTags() throws Exception
    {
        // Builds a real .xlsx with POI under mounted external storage: a "PLC Tags" sheet with a
        // header row and three tag rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File xlsx=new File(Environment.getExternalStorageDirectory(),"Download/tags.xlsx");
        xlsx.getParentFile().mkdirs();
        try(XSSFWorkbook wb=new XSSFWorkbook();FileOutputStream out=new FileOutputStream(xlsx))
        {
            XSSFSheet sh=wb.createSheet("PLC Tags");
            String[][] rows={{"Name","Data Type","Logical Address"},{"Start","Bool","%I0.0"},{"Motor","Bool","%Q0.1"},{"Speed","Int","%MW10"}};
            // The row is created when c is 0 and fetched again for the later columns.
            for(int r=0;r<rows.length;r++)for(int c=0;c<3;c++)(c==0?sh.createRow(r):sh.getRow(r)).createCell(c).setCellValue(rows[r][c]);
            wb.write(out);
        }
        launch();
        menu(R.id.action_add_project);
        AppHost.Dialog(R.id.et_project_name,"Press");
        AppHost.Dialog(R.id.et_project_plc_name,"PLC",R.id.et_project_plc_address,S7PlcStandIn.HOST);
        // The package manager is made to report a DocumentsContract provider with the
        // external-storage authority, and the picked URI is a document URI under it naming the
        // file written above.
        ResolveInfo storage=new ResolveInfo();
        storage.providerInfo=new ProviderInfo();
        storage.providerInfo.authority="com.android.externalstorage.documents";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE),storage);
        pick(DocumentsContract.buildDocumentUri(storage.providerInfo.authority,"primary:Download/tags.xlsx"));
        assertEquals("Excel file loaded. \n3 tags found",ShadowToast.getTextOfLatestToast());
        AppHost.Dialog();
        // All three tags count as inputs, %Q0.1 included, and their names are stored in sheet
        // order.
        assertEquals("Total: 3 Inputs: 3 Outputs: 0",text(row(0),R.id.tv_project_item_tags));
        String tagsID=project("Press").GetPLCTagsSettingsID();
        assertEquals("Start$Motor$Speed",prefs().getString(tagsID+"_plctags_names",null));

        File bad=new File(xlsx.getParentFile(),"notes.xlsx");
        // A plain text file with an .xlsx name. The two empty Dialog calls step past the edit
        // wizard's pages to the tags button, the file is refused with a toast, and the project
        // keeps its three tags.
        try(FileOutputStream out=new FileOutputStream(bad)){out.write("Name;Data Type\n".getBytes());}
        action(R.id.lv_projectdata_edit,0);
        AppHost.Dialog();
        AppHost.Dialog();
        pick(Uri.fromFile(bad));
        assertEquals("Excel file is not suitable.",ShadowToast.getTextOfLatestToast());
        AppHost.Dialog();
        assertEquals("Total: 3 Inputs: 3 Outputs: 0",text(row(0),R.id.tv_project_item_tags));
    }
    /** Taps the wizard's tags button and answers the system picker it starts from the activity. */
    void pick(Uri file)
    {
        dialog().findViewById(R.id.tv_project__plc_tags_filepath_import).performClick();
        // The wizard starts a chooser through the activity with IMPORT_FILE_SELECT_CODE, wrapping
        // ACTION_GET_CONTENT in EXTRA_INTENT. The result is delivered against that same started
        // intent.
        ShadowActivity.IntentForResult started=shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Projects.IMPORT_FILE_SELECT_CODE,started.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT,((Intent)started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(started.intent,Activity.RESULT_OK,new Intent().setData(file));
        AppHost.Idle();
    }

    @Test
    public void selectingHandsTheProjectToTheConnectionAndTappingAgainOffersDisconnect() throws Exception
    {
        launch();
        // With no PLC answering, the selected project stays "selected, not yet connected".
        AppHost.Plc().close();
        AppHost.NewProject(a,"Cell",S7PlcStandIn.HOST);
        AppHost.SelectProject(a,"Cell");
        assertTrue(a.projects.SelectedProject.isSelected);
        assertEquals(a.projects.SelectedProject.GetSettingsID(),a.pm.connPLC.ConnStatus.ProjectSettingsID);
        assertEquals(R.drawable.shape_circle_orange,drawableRes(row(0),R.id.iv_project_item_fav));
        // Selecting the selected project again asks to disconnect. Confirming clears
        // SelectedProject and turns the circle gray again.
        AppHost.SelectProject(a,"Cell");
        assertEquals("Disconnect 'Cell'.\n\nAre you sure?",message(dialog()));
        AppHost.Dialog();
        assertNull(a.projects.SelectedProject);
        assertEquals(R.drawable.shape_circle_gray,drawableRes(row(0),R.id.iv_project_item_fav));
        // Restarts the PLC closed above.
        AppHost.Plc().start();
    }

    @Test
    public void selectedProjectsRowCountsATagOnceItIsStored() throws Exception
    {
        seed("1","One","S7_300",null);
        launch();
        AppHost.SelectProject(a,"One");
        a.ShowScreen(3);
        // The tag is added on the Inputs screen while One is selected, and the Projects row counts
        // it when screen 1 is shown again.
        menu(R.id.action_add_input);
        AppHost.Dialog(R.id.et_plctag_name,"B",R.id.et_plctag_byte,"2",R.id.et_plctag_bit,"0");
        a.ShowScreen(1);
        assertEquals("Total: 1 Inputs: 1 Outputs: 0",text(row(0),R.id.tv_project_item_tags));
    }

    @Test
    public void deletesSeveralSelectedProjectsWithTheirTags() throws Exception
    {
        seed("1","One","S7_300",null,"A","B");
        seed("2","Two","S7_300",null,"C");
        seed("3","Three","S7_300",null,"D");
        launch();
        // Rows 0 and 2 are One and Three. After confirming, only "2DataSettings$" stays in
        // ProjectSettingsID, the removed projects' tag keys are gone and Two's are untouched.
        action(R.id.lv_projectdata_remove,0,2);
        AppHost.Dialog();
        assertEquals(1,list().getAdapter().getCount());
        assertEquals("Two",text(row(0),R.id.tv_project_item_title));
        assertEquals("2DataSettings$",prefs().getString("ProjectSettingsID",null));
        assertNull(prefs().getString("1PLCTagsDataSettings_plctags_modes",null));
        assertNull(prefs().getString("3PLCTagsDataSettings_plctags_modes",null));
        assertEquals("0",prefs().getString("2PLCTagsDataSettings_plctags_modes",null));
    }

    @Test
    public void deletingTheSelectedProjectClearsItsHmiSettingsAndKeepsOtherPasswords() throws Exception
    {
        seed("1","One","S7_300",null,"A");
        seed("2","Two","S7_1200","secret","B");
        // HMI keys are stored under the settings ID with a "_HMISettings_" suffix.
        AppHost.App().getSharedPreferences(PREFS,0).edit().putBoolean("1DataSettings_HMISettings_Locked",true)
                .putInt("1DataSettings_HMISettings_ButtonsCount",1).putString("1DataSettings_HMISettings_ButtonsIDs","b1").commit();
        launch();
        AppHost.SelectProject(a,"One");
        action(R.id.lv_projectdata_remove,0);
        AppHost.Dialog();
        // Deleting the selected project clears the selection and its HMI keys, while Two's
        // password stays both in preferences and in its ProjectData.
        assertNull(a.projects.SelectedProject);
        assertFalse(prefs().getBoolean("1DataSettings_HMISettings_Locked",false));
        assertNull(prefs().getString("1DataSettings_HMISettings_ButtonsIDs",null));
        assertEquals("secret",prefs().getString("2DataSettingsPLCPass",null));
        assertEquals("secret",project("Two").plcPass);
    }

    @Test
    public void exportsAllProjectsToAFileAndImportsThemBack() throws Exception
    {
        seed("1","One","S7_1500","secret","A","B");
        seed("2","Two","S7_1200",null,"C");
        AppHost.App().getSharedPreferences(PREFS,0).edit().putBoolean("1DataSettings_HMISettings_Locked",true).putInt("1DataSettings_HMISettings_ButtonsCount",0).commit();
        launch();
        // A copy of every preference entry is taken before exporting. After clearing and
        // importing, the map must match exactly, HMI and password keys included.
        java.util.Map<String,?> before=new java.util.HashMap<>(prefs().getAll());
        File file=new File(a.getCacheDir(),"projects.s7plcdroiddata");
        menu(R.id.action_export_project);
        // Export starts ACTION_CREATE_DOCUMENT and import starts ACTION_OPEN_DOCUMENT, both
        // answered with a file in the cache directory.
        answer(Intent.ACTION_CREATE_DOCUMENT,Uri.fromFile(file));
        prefs().edit().clear().commit();
        menu(R.id.action_import_project);
        answer(Intent.ACTION_OPEN_DOCUMENT,Uri.fromFile(file));
        assertEquals(before,prefs().getAll());
        assertEquals(2,list().getAdapter().getCount());
        Projects.ProjectData one=project("One");
        assertEquals(S7PlcStandIn.HOST,one.plcIPAddress);
        assertEquals(ConnectionPLC.PLCType.S7_1500,one.plcType);
        assertEquals("secret",one.plcPass);
        assertEquals("Total: 2 Inputs: 2 Outputs: 0",text(row(0),R.id.tv_project_item_tags));
    }
    /** Answers the document picker the fragment started; the result comes back through the activity. */
    void answer(String action,Uri uri)
    {
        ShadowActivity.IntentForResult started=shadowOf(a).getNextStartedActivityForResult();
        // Like pick, but only the wrapped intent's action is checked, not the request code.
        assertEquals(action,((Intent)started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(started.intent,Activity.RESULT_OK,new Intent().setData(uri));
        AppHost.Idle();
    }

    @Test
    public void theEleventhProjectIsRefused() throws Exception
    {
        // Ten seeded projects reach the limit.
        for(int i=1;i<=10;i++)seed(""+i,"P"+i,"S7_300",null);
        launch();
        assertEquals(10,list().getAdapter().getCount());
        android.app.Dialog last=ShadowDialog.getLatestDialog();
        menu(R.id.action_add_project);
        assertEquals("Can't add project.\nYou are limited to 10 projects in Free version.",ShadowToast.getTextOfLatestToast());
        // The refused add shows a toast but opens no dialog, so the latest dialog is the same
        // object as before.
        assertEquals(last,ShadowDialog.getLatestDialog());
        assertEquals(10,list().getAdapter().getCount());
    }
}
