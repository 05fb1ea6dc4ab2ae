/*
 * Lets the user choose a background color or image and how the image is scaled, and saves the
 * choice to SharedPreferences under keys prefixed by settingsID. The constructor loads any saved
 * settings and copies the saved image into a temp file on a background thread. It then builds the
 * dialog views, whose listeners update the shared working fields colory, isImg and scaleType. A
 * picked image comes back through onActivityResult, which writes it to the temp file and previews
 * it. Confirm copies the temp file to the permanent path, saves the fields and notifies the
 * listener. Cancel only notifies, so the saved settings are left as they were.
 */
package com.quameno.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.quameno.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Dialog that lets the user pick a background image or color
 * and how the image is scaled.
 */
public class DialogBackground implements Utils.OnActivityResult {

    /**
     * Request code sent with the image-picker intent; onActivityResult acts only on results that
     * carry this code.
     */
    private static final int BACKGROUND_PICK = 20;

    private AlertDialog ADB;
    private CheckBox CBImg;
    private ImageButton IVImg;
    private ImageButton IVColor;
    private TextView tvDesc;

    /**
     * Working color and image flag the user edits; Confirm copies them into backgroundData before
     * saving.
     */
    private int colory;
    private boolean isImg;

    private RadioButton[] RBImgType;
    private RadioGroup RGImgType;

    /**
     * Sentinel passed as imageResource when the disk check fails. While it stays -1 it equals the
     * value the int show overload treats as no resource image, so nothing is decoded.
     */
    public static int DEFAULT_BACKGROUND = -1;

    private Bitmap imgBitmap;
    /**
     * Temp file the picked image is written to. Only Confirm copies it to the permanent path for
     * settingsID, so Cancel leaves the saved image untouched.
     */
    public String imgPath;

    private Context contexty;

    public interface OnDialogBackgroundListener {

        // Bubbles up Confirm
        void onConfirm(DialogBackground dialogBackground, int color, boolean isImg, String scaleType);

        // Bubbles up Cancel
        void onCancel(DialogBackground dialogBackground);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for BACKGROUND_PICK with RESULT_OK, non-null data and a temp path. The picked
        // image is decoded, written to imgPath as a full-quality PNG, then placed in the preview.
        switch (requestCode) {
            case BACKGROUND_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        if (imgPath != null) {
                            Bitmap bitmap;
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(
                                        contexty.getContentResolver(),
                                        data.getData());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A decode failure returns here, leaving the temp file and the
                                // preview unchanged.
                                return;
                            }
                            try (FileOutputStream out = new FileOutputStream(imgPath)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                // A failed write is only logged and the preview still gets the new
                                // bitmap, while imgPath keeps whatever it held before.
                                e.printStackTrace();
                            }
                            try {
                                // Recycles the bitmap currently in the preview, if any, before
                                // replacing it. Any exception here skips setting the new bitmap, for
                                // example when the drawable is not a BitmapDrawable.
                                BitmapDrawable bitmapDrawable = ((BitmapDrawable) IVImg.getDrawable());
                                if (bitmapDrawable != null)
                                    bitmapDrawable.getBitmap().recycle();

                                IVImg.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }

    public DialogBackground(Context con, String prefID, String settingsID) {
        this.contexty = con;
        this.prefID = prefID;
        this.settingsID = settingsID;
        // Edits go to the Temp path, for example ending in Image_Temp, so the saved image for
        // settingsID only changes on Confirm.
        this.imgPath = getBitmapPath(contexty, "Temp");

        backgroundData = new DialogBackgroundData();
        // Without a preference file the DialogBackgroundData defaults stay: color 0, no image,
        // FIT_XY.
        if (prefID != null){
            backgroundData = GetDataFromPreference(contexty, prefID, settingsID);
        }
        // Seeds the temp file with the saved image for settingsID off the main thread; the worker
        // copies only once the source exists.
        new FileManipulator.copyFileWorker().execute(getBitmapPath(contexty, settingsID), this.imgPath);
        create();
    }

    /**
     * Confirm and Cancel do nothing while this is null, so with no listener the Set button neither
     * saves nor clears isShowing.
     */
    OnDialogBackgroundListener OnDialogBackgroundListener = null;

    public void setOnDialogBackgroundListener(OnDialogBackgroundListener listener) {
        OnDialogBackgroundListener = listener;
    }


    // Bubbles up the event from this class, to the referring class.
    private void Confirm() {
        // Make sure the listener is valid.
        if (OnDialogBackgroundListener != null) {
            // The saved path is the permanent one for settingsID, not the temp file.
            backgroundData.imgPath = getBitmapPath(contexty, settingsID);
            backgroundData.color = colory;
            backgroundData.isImage = isImg;
            backgroundData.scaleType = scaleType;
            // The copy completes before save() and onConfirm, which loads the saved file at once.
            FileManipulator.copyFile(imgPath, getBitmapPath(contexty, settingsID));
            save();
            isShowing = false;
            OnDialogBackgroundListener.onConfirm(DialogBackground.this, colory, isImg, scaleType);
        }
    }

    // Bubbles up the event from this class, to the referring class.
    private void Cancel() {
        // Make sure the listener is valid.
        if (OnDialogBackgroundListener != null) {
            isShowing = false;
            OnDialogBackgroundListener.onCancel(DialogBackground.this);
        }
    }

    private String prefID = null;
    private String settingsID = null;

    /**
     * Writes four entries keyed by settingsID, so settingsID "Main" gives
     * "Main_DialogBackground_BackgroundColor" and so on. It does nothing without a prefID. apply()
     * updates the in-memory values at once and writes to disk in the background.
     */
    public void save(){
        if (prefID != null){
            if (backgroundData != null){
                SharedPreferences.Editor editor = contexty.getSharedPreferences(prefID, Context.MODE_PRIVATE).edit();
                editor.putString(settingsID+"_DialogBackground_BackgroundPath", backgroundData.imgPath);
                editor.putInt(settingsID+"_DialogBackground_BackgroundColor", backgroundData.color);
                editor.putBoolean(settingsID+"_DialogBackground_BackgroundIsImage", backgroundData.isImage);
                editor.putString(settingsID+"_DialogBackground_BackgroundScaleType", backgroundData.scaleType);
                editor.apply();
            }
        }
    }

    /**
     * Reads the keys save writes, defaulting to no path, color -1, no image and FIT_XY. It returns
     * null only when prefID is null.
     */
    public static DialogBackgroundData GetDataFromPreference(Context context, String prefID, String settingsID){
        if (prefID != null) {
            SharedPreferences sp = context.getSharedPreferences(prefID, Context.MODE_PRIVATE);
            String imgPath = sp.getString(settingsID + "_DialogBackground_BackgroundPath", null);
            int color = sp.getInt(settingsID + "_DialogBackground_BackgroundColor", -1);
            boolean isImage = sp.getBoolean(settingsID + "_DialogBackground_BackgroundIsImage", false);
            String scaleType = sp.getString(settingsID + "_DialogBackground_BackgroundScaleType", ScaleType.FIT_XY.toString());
            DialogBackgroundData backgroundData = new DialogBackgroundData();
            backgroundData.imgPath = imgPath;
            backgroundData.color = color;
            backgroundData.isImage = isImage;
            backgroundData.scaleType = scaleType;
            return backgroundData;
        }
        return null;
    }

    /**
     * Holder for one saved background. scaleType keeps a ScaleType constant name so
     * ScaleType.valueOf can restore it in show.
     */
    public static class DialogBackgroundData{
        public String imgPath;
        public int color;
        public boolean isImage = false;
        public String scaleType = "FIT_XY";
    }

    /**
     * Creates the folder if it is missing and returns a path inside it, so settingsID "Main" gives
     * a path ending in Background Images/Image_Main. The folder name is appended to the app
     * directory with no separator added.
     */
    public static String getBitmapPath(Context context, String settingsID) {
        String dir = Utils.getAppDirectory(context) + "Background Images";
        File sdCardDirectory = new File(dir);
        if (sdCardDirectory.exists() == false) {
            sdCardDirectory.mkdirs();
        }
        return dir+"/"+"Image_" + settingsID;
    }

    // Used to set up components
    private void create() {
        // Builds every view and ADB. It must run before any show overload, since those use the
        // views and the dialog directly.
        View view = LayoutInflater.from(contexty).inflate(R.layout.dialog_background, null);

        CBImg = (CheckBox) view.findViewById(R.id.checkBox_Background_isImage);
        CBImg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isImg = isChecked;
            }
        });

        IVColor = (ImageButton) view.findViewById(R.id.imageView_Background_Color);
        IVColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
                // The picker opens at the current working color. A selection updates the field and
                // both preview buttons.
                builder.setColor(colory);

                final ColorPickerDialog dialog = builder.create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {

                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        colory = color;
                        IVColor.setBackgroundColor(color);
                        IVImg.setBackgroundColor(colory);
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }

                });
                // The context must be an AppCompatActivity, or this cast throws.
                dialog.show(((AppCompatActivity) contexty).getFragmentManager(), "color-picker-dialog");
            }
        });

        IVImg = (ImageButton) view.findViewById(R.id.imageView_Background_Image);
        IVImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This intent allows user to select their own picture for wallpaper
                if (Utils.CheckDisk(contexty, false)) {
                    // The result returns through onActivityResult because this object is
                    // registered with BACKGROUND_PICK. The context must be a FragmentActivity for
                    // the cast below.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    if (imgPath != null) {
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                    }
                    Utils.myStartActivityForResult((FragmentActivity) contexty, intent, BACKGROUND_PICK, DialogBackground.this);
                }
            }
        });
        IVImg.setBackgroundColor(colory);

        // Handles user selection of stretching/fitting
        RGImgType = (RadioGroup) view.findViewById(R.id.radioGroup_ImageType);
        RGImgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unknown ids fall back to FIT_XY. The choice is applied to the preview and stored
                // as its constant name for saving.
                ScaleType mySelection = ScaleType.FIT_XY;
                if (checkedId == R.id.radio_stretch)
                    mySelection = ScaleType.FIT_XY;
                else if (checkedId == R.id.radio_center)
                    mySelection = ScaleType.CENTER_INSIDE;
                else if (checkedId == R.id.radio_fit) {
                    mySelection = ScaleType.FIT_CENTER;
                }
                IVImg.setScaleType(mySelection);
                scaleType = mySelection.toString();
            }

        });
        // Index order must match checkRadioButtons: 0 stretch, 1 center, 2 fit.
        RBImgType = new RadioButton[3];
        RBImgType[0] = (RadioButton) view.findViewById(R.id.radio_stretch);
        RBImgType[1] = (RadioButton) view.findViewById(R.id.radio_center);
        RBImgType[2] = (RadioButton) view.findViewById(R.id.radio_fit);

        // Shows a short description under the image
        tvDesc = (TextView) view.findViewById(R.id.textView_Desc);
        // Starts with empty text; callers may set a description after construction.
        setDescription(null);

        // Create dialog box
        ADB = new AlertDialog.Builder(contexty)
                .setTitle("Background")
                .setView(view)

                // Set OK button
                .setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Confirm();
                            }

                        })

                // Set Cancel button
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Cancel();
                            }
                        })

                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {
                        // Only the back key acts, but every key is consumed because the method
                        // returns true.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            Cancel();
                            ADB.cancel();
                        }
                        // always True so that the dialog box does not exit
                        // onBackPress from Android
                        return true;
                    }

                }).create();
    }

    /**
     * Set by every show path and cleared by Confirm or Cancel only when a listener is present.
     */
    public boolean isShowing = false;

    /**
     * Shows the dialog with the saved background settings.
     */
    public void show() {
        // Loads the saved image from the permanent path, not the temp copy the user edits.
        if (backgroundData != null) {
            show(backgroundData.color, getBitmapPath(this.contexty, settingsID), backgroundData.isImage, backgroundData.scaleType);
        }
    }

    /**
     * Set only by the radio group listener, and saved by Confirm.
     */
    private String scaleType;

    /**
     * Sets the dialog display-settings for user to change.
     *
     * @param color       int(#ARGB) background color of object in dialog box
     * @param imageBitmap Bitmap bitmap img background or null
     * @param isImg       determines whether or not to use image or color
     */
    public void show(int color, Bitmap imageBitmap, boolean isImg, String scaleType) {
        // Unlike the resource overload, this one leaves the radio selection and the preview's
        // scale type as they were.
        this.isShowing = true;
        this.colory = color;
        this.isImg = isImg;
        this.CBImg.setChecked(this.isImg);

        // Color image to show color
        IVColor.setBackgroundColor(this.colory);

        // Sets dialog Image to desired bitmap
        IVImg.setImageBitmap(imageBitmap);

        if (!ADB.isShowing())
            ADB.show();
    }

    /**
     * Maps a ScaleType name to a radio index; types other than the three handled fall back to
     * index 0. ScaleType.valueOf throws for a null or unknown name. Checking a button fires the
     * radio group listener when the selection changes, and that listener sets the scaleType field.
     */
    private void checkRadioButtons(String scaleType) {
        int radio = 0;
        ScaleType type = ScaleType.valueOf(scaleType);
        if (type == ScaleType.FIT_XY) {
            radio = 0;
        } else if (type == ScaleType.CENTER_INSIDE) {
            radio = 1;
        } else if (type == ScaleType.FIT_CENTER) {
            radio = 2;
        }
        RBImgType[radio].setChecked(true);
    }

    /**
     * Sets the dialog display-settings for user to change.
     *
     * @param color     int(#ARGB) background color of object in dialog box
     * @param imagePath String file path of the BG image or null if none
     * @param isImg     determines whether or not to use image or color
     */
    public void show(int color, String imagePath, boolean isImg, String scaleType) {
        // When the disk check passes, the file is loaded into the preview at 160x160, then -1 is
        // passed so no resource image replaces it. Otherwise DEFAULT_BACKGROUND is passed, which
        // while it stays -1 also loads nothing.
        if (Utils.CheckDisk(contexty)) {
            new BitmapManipulator(this.contexty, imagePath, 160, 160).setImage(IVImg);
            IVImg.setBackgroundColor(color);
            show(color, -1, isImg, scaleType);
        } else {
            show(color, DEFAULT_BACKGROUND, isImg, scaleType);
        }
    }

    /**
     * Sets the dialog display-settings for user to change.
     *
     * @param color         background color of object in dialog box
     * @param imageResource resource image
     * @param isImg         determines whether or not to use image or color
     */
    public void show(int color, int imageResource, boolean isImg, String scaleType) {
        isShowing = true;
        this.colory = color;
        this.isImg = isImg;

        this.CBImg.setChecked(this.isImg);

        // Color image to show color
        IVColor.setBackgroundColor(this.colory);

        // Restoring the radio selection first lets its listener set scaleType; the preview's scale
        // type is then also applied directly.
        checkRadioButtons(scaleType);
        // Sets dialog Image to desired bitmap
        IVImg.setScaleType(ScaleType.valueOf(scaleType));
        // -1 keeps the current preview and enables the scale options. Any other value is decoded
        // as a drawable resource, and the options are disabled.
        if (imageResource != -1) {
            RGImgType.setEnabled(false);
            setImageBitmap(imageResource);
        } else {
            RGImgType.setEnabled(true);
        }

        if (!ADB.isShowing())
            ADB.show();
    }

    /**
     * Sets the description under the dialog image
     *
     * @param description String description
     */
    public void setDescription(String description) {
        tvDesc.setText(description);
    }

    // Used to dispose of resource or recycle
    private void setImageBitmap(int imageResource) {
        // Recycles the previous resource bitmap and clears the view first, so the view never draws
        // a recycled bitmap.
        if (imgBitmap != null) {
            imgBitmap.recycle();
            imgBitmap = null;
            IVImg.setImageBitmap(null);
        }
        imgBitmap = BitmapManipulator.decodeSampledBitmapFromResource(contexty.getResources(), imageResource,
                160, 160);
        IVImg.setImageBitmap(imgBitmap);
    }

    private DialogBackgroundData backgroundData = null;

    /**
     * Recycled the images.
     */
    public void recycleImageView() {
        // Only the decoded resource bitmap is recycled here. A bitmap set from a picked image is
        // only detached from the view.
        if (imgBitmap != null) {
            imgBitmap.recycle();
            imgBitmap = null;
        }
        if (IVImg != null) {
            IVImg.setImageBitmap(null);
        }
    }

    /**
     * Copies params[0] to params[1] on a background thread; the boolean result is not acted on.
     */
    public class copyFileandSet extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return FileManipulator.copyFile(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }
}
