/*
 * Draws a live series of float samples as a horizontally scrolling line graph in a custom Android
 * view, with an optional running integral, a time-weighted average, value labels and a rounded
 * background. Samples arrive through setValue, which times them and lets addValue store each raw
 * sample in ValuesOrg and Times and then repeat it into Values once per Timey seconds of elapsed
 * time. onDraw walks Values from the newest entry at the right edge towards the left, shifted by
 * the scroll offset Position that touch drags and flings change. Colour, inverse and display
 * options live in the default shared preferences under keys built from the graph name and are
 * loaded by setGraphName unless the name is "None", so INI (run by the full constructor or by
 * setContext) must come before anything reads settings. Saving writes the raw interval/value pairs
 * to a text file on an AsyncTask, and an optional TSocket is sent colour and inverse as a short
 * text message.
 */
package com.quameno.graph;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.quameno.R;
import com.quameno.network.TSocket;
import com.quameno.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The DefaultLocale lint is suppressed because every String.format call here uses the device's
 * default locale, so the decimal separator on the graph follows the device setting.
 */
@SuppressLint("DefaultLocale")
public class DrawGraphs extends View {
    // //////////////////////////////////////////////////////////////////

    onDrawGraphsClickListener onDrawGraphsClickListener = null;

    /**
     * Callback that receives the view and whether the press was long; Clicked decides which
     * presses reach it.
     */
    public interface onDrawGraphsClickListener {
        void onClick(DrawGraphs drawGraphs, boolean isLong);
    }

    /**
     * Set the listener to notify when an custom drawGraph is clicked.
     *
     * @param listener The listener object to reply to callbacks.
     */
    public void setOnDrawGraphsClickListener(onDrawGraphsClickListener listener) {
        // Passing null stops click callbacks, because Clicked checks for null before forwarding.
        onDrawGraphsClickListener = listener;
    }

    /**
     * clicks
     *
     * @param drawGraphs
     */
    private void Clicked(DrawGraphs drawGraphs, boolean isLong) {
        if (onDrawGraphsClickListener != null) { // check if onDrawGraphsClickListener is not null
            // With isInternalMenu true, long presses are dropped and only short clicks reach the
            // listener; with it false, both kinds are forwarded.
            if (isInternalMenu == true) {  // check if is it Internal
                if (isLong == false) { // only short clicks are forwarded
                    onDrawGraphsClickListener.onClick(drawGraphs, isLong); // forward the drawGraphs and isLongClick to the function
                }
            } else {
                onDrawGraphsClickListener.onClick(drawGraphs, isLong); // forward the drawGraphs and isLongClick to the function
            }
        }
    }

    // //////////////////////////////////////////////////////////////////

    onDrawGraphsSaveListener onDrawGraphsSaveListener = null;

    /**
     * Both callbacks fire only for silent saves: in a non-silent save the progress goes to the
     * dialog and the result to a toast instead.
     */
    public interface onDrawGraphsSaveListener {
        void onSaved(DrawGraphs drawGraphs, boolean isSaved);

        /**
         * progress is the percentage of rows already written, 0 to 99, and sProgress is how much
         * it grew since the previous report.
         */
        void onProgress(DrawGraphs drawGraphs, int progress, int sProgress);
    }

    /**
     * Set the listener to notify about the progress and the result of a silent save.
     *
     * @param listener The listener object to reply to callbacks.
     */
    public void setOnDrawGraphsSaveListener(onDrawGraphsSaveListener listener) {
        onDrawGraphsSaveListener = listener;
    }

    /**
     * saved
     *
     * @param drawGraphs
     */
    private void Saved(DrawGraphs drawGraphs, boolean isSaved) {
        if (onDrawGraphsSaveListener != null) { // check if onDrawGraphsSaveListener is not null
            onDrawGraphsSaveListener.onSaved(drawGraphs, isSaved); // forward the drawGraphs and isSaved to the function
        }
    }

    /**
     * saveProgress
     *
     * @param drawGraphs
     */
    private void SaveProgress(DrawGraphs drawGraphs, int progress, int sProgress) {
        if (onDrawGraphsSaveListener != null) { // check if onDrawGraphsSaveListener is not null
            onDrawGraphsSaveListener.onProgress(drawGraphs, progress, sProgress); // forward the drawGraphs and the progress to the function
        }
    }

    // //////////////////////////////////////////////////////////////////

    public String GraphTitle = "None";

    /**
     * Graph name used to build preference keys, the reset dialog title and the saved file name;
     * "None" makes LoadUser skip loading.
     */
    private String DefGraphsN = "None";

    /**
     * Default redraw period in milliseconds; setTimer turns 100 into a Timey of 0.1 seconds per
     * plotted entry.
     */
    private static int IniTime = 100;
    /**
     * CT1 is the half-second long-press timer created in INI; CT2 is the fling timer created on
     * each release in onTouchEvent.
     */
    private CountDownTimer CT1, CT2;
    /**
     * Created only by setWithSocket(true); setSocket and SendSocket check isSocket before using
     * it.
     */
    private TSocket tSocket;

    /**
     * Used for preferences, dialogs and toasts; setColorDialog casts it to AppCompatActivity, so
     * that dialog needs an activity context.
     */
    private Context contexty;
    /**
     * Assigned in INI; LoadUser and the preference helpers read it, so INI has to run before any
     * of them.
     */
    private SharedPreferences settings;

    /**
     * Base text size computed in onMeasure; getTextSize returns percentages of it.
     */
    private int TextSize;

    private Runnable T1Sub = new Runnable() { // redraws periodically while broadcasting
        @Override
        public void run() {
            // Time is taken before the redraw so that the time spent redrawing is subtracted from
            // the next delay, keeping the period close to Timey.
            long start = System.currentTimeMillis();
            invalidate();
            if (isBroadcasting) {
                // Example: Timey 0.1 and a redraw that took 3 ms gives a delay of 100 - 3 = 97 ms.
                long delay = (long) (Timey * 1000) - (System.currentTimeMillis() - start);
                // A redraw slower than the period would give a negative delay, so the next run is
                // posted at once instead.
                if (delay < 0)
                    delay = 0;
                // The runnable reposts itself only while broadcasting; after setBroadcast(false)
                // the chain stops at its next run.
                T1.postDelayed(this, delay);
            }
        }
    };


    /**
     * Pixels per unit of value, set by setZoomy so that MaxValuey lands just below the top edge.
     */
    private float Zoomy;
    /**
     * Height is half the measured height, so y = Height is the x-axis baseline in the middle of
     * the view; onMeasure swaps the two when Angley is 90.
     */
    private int Width, Height;

    /**
     * Rounded background; onTouchEvent turns it gray while pressed and back to light gray on
     * release.
     */
    private PaintDrawable mDrawable;

    /**
     * Handler bound to the thread that creates the view, used to repost T1Sub.
     */
    private Handler T1 = new Handler();

    /**
     * paint draws the data line, the title and the value labels; the next three draw axes and
     * ticks, the dashed grid and average line, and the dotted integral line.
     */
    private Paint paint = new Paint();
    private Paint paintMain = new Paint();
    private Paint paintMainDrawLines = new Paint();
    private Paint paintIntegral = new Paint();

    /**
     * Value mapped to the top of the plotting area; setMaxValue stores it as an absolute value.
     */
    private float MaxValuey = 1;
    private int ArraySize = 30000;
    /**
     * Position is the scroll offset in Values entries, kept between -Values.size() and 0 by the
     * touch code, where negative values show older data; IniPosition is the x of the press.
     */
    private float Position = 0, IniPosition = 0;
    /**
     * When true, a press near the line selects a point instead of producing a click.
     */
    private boolean isEnablePoints = false;
    /**
     * ValuesTemp holds the sample that addValue is about to record; TimesTotal is the sum of all
     * accepted intervals in milliseconds.
     */
    private float TextSizeRatio = 0, ValuesTemp = 0, TimesTotal = 0;

    /**
     * Interval in milliseconds before each raw sample, index-aligned with ValuesOrg; gaps over 10
     * seconds are stored as 0.
     */
    private ArrayList<Float> Times = new ArrayList<Float>();

    /**
     * One raw sample per setValue call; these, not the expanded Values, are what Save writes.
     */
    private ArrayList<Float> ValuesOrg = new ArrayList<Float>();

    /**
     * When true, the Values line, its labels and the average line are drawn.
     */
    private boolean isNormal = true;
    /**
     * Gates the dashed average line; it is option index 2 in setGraphOptions.
     */
    private boolean isNormalAvg = true;
    /**
     * Plotted series, oldest entry at index 0, in which each raw sample is repeated once per Timey
     * of its interval.
     */
    private ArrayList<Float> Values = new ArrayList<Float>();
    /**
     * Average weighted by each sample's interval, updated incrementally in addValue.
     */
    private float ValuesAvg = 0;

    private boolean isIntegral = false;
    /**
     * Integral series drawn dotted; it starts when the integral is switched on, so it can be
     * shorter than Values, and onDraw aligns the two by their ends.
     */
    private ArrayList<Float> ValuesInt = new ArrayList<Float>();
    /**
     * Running integral value that addValue extends and copies into ValuesInt.
     */
    private float ValuesIntTemp = 0;

    private boolean isDerivative = false;

    /**
     * ColorMainy is the ARGB line colour; Inversey is a sign of 1 or -1 applied only when
     * isEnableInverse is true, with -1 drawing positive values above the baseline since screen y
     * grows downward; Rounder is the corner radius and also the top and bottom margin in pixels.
     */
    private int ColorMainy = 0, Inversey = -1, Rounder = 7;
    /**
     * Timey is seconds per plotted entry; Angley is the canvas rotation in degrees, where 90 also
     * changes onMeasure and setZoomy.
     */
    private float Timey, Angley = 0;

    /**
     * When false, onDraw draws nothing of its own.
     */
    public boolean isPainting = true;

    /**
     * See Clicked: true drops long presses before they reach the click listener.
     */
    public boolean isInternalMenu = true;
    /**
     * Gates the Show Lines / Hide Lines item in addMenus.
     */
    public boolean isEnableDrawLines = true;
    /**
     * Draws a dashed horizontal line at every tick of the y-axis.
     */
    public boolean isDrawLines = false;
    /**
     * When false, the sign is always -1, the Inverse menu item is hidden and getInverse returns
     * -1.
     */
    public boolean isEnableInverse = false;
    /**
     * setGraphOptions sets the average and max/min text flags equal to isShowTextValues, so these
     * three normally switch together.
     */
    public boolean isShowTitle = false;
    public boolean isShowTextValues = false;
    public boolean isShowTextAvg = false;
    public boolean isShowTextMaxMin = false;

    /**
     * Set by INI; until then onDraw draws nothing, which matters for the XML constructor.
     */
    private boolean isIni = false;

    public boolean isSocket = false;

    /**
     * Largest absolute integral seen so far; each new maximum raises the scale through
     * setMaxValue, and reset leaves it unchanged, so the scale does not shrink back.
     */
    private float Maxi = 0;

    /**
     * SampleCountGraph counts the entries added by the last addValue; SampleRateStart is the time
     * of the previous setValue and SampleRate the gap between the last two, both in milliseconds.
     */
    private long SampleCountGraph = 0, SampleRateStart = 0, SampleRate = 0;

    /**
     * Set by setBroadcast; controls whether T1Sub reposts and when the interval clock restarts.
     */
    private boolean isBroadcasting = false;
    /**
     * When false, move events and the release fling are ignored.
     */
    public boolean isEnableScroll = true;
    /**
     * Set once a drag moves more than 5 px, so the release is not treated as a click.
     */
    private boolean isScrolling = false;
    /**
     * Index into Values of the selected point, or -1 for none.
     */
    private int PointEnabled = -1;

    /**
     * Set when CT1 finishes; a release after that is not a short click.
     */
    private boolean isLongClick = false;


    /**
     * PositionMove is the last x seen during a drag; PositionSize is the drag distance at release,
     * which sets the fling length and direction.
     */
    private float PositionMove = 0, PositionSize = 0;
    /**
     * PositionAuto lets the fling run and is cleared by the next press; PointEnabledPressed marks
     * that the press hit a point, so dragging moves the selection instead of scrolling.
     */
    private boolean PositionAuto = false, PointEnabledPressed = false;

    /**
     * XML constructor: it does not call INI, so setContext must be called before the graph draws
     * or touches preferences.
     */
    public DrawGraphs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The chained constructors fill in defaults one at a time: name "DrawGraphs", identifier 1, no
     * socket, light gray, maximum 1, no point selection, angle 0 and IniTime.
     */
    public DrawGraphs(Context context) {
        this(context, "DrawGraphs");
    }

    public DrawGraphs(Context context, String Name) {
        this(context, Name, 1);
    }

    public DrawGraphs(Context context, String Name, Integer Identifier) {
        this(context, Name, Identifier, false);
    }

    public DrawGraphs(Context context, String Name, Integer Identifier, boolean isSocket) {
        this(context, Name, Identifier, isSocket, Color.LTGRAY);
    }

    public DrawGraphs(Context context, String Name, Integer Identifier, boolean isSocket, Integer Color) {
        this(context, Name, Identifier, isSocket, Color, 1);
    }

    public DrawGraphs(Context context, String Name, Integer Identifier, boolean isSocket, Integer Color, Integer Maxy) {
        this(context, Name, Identifier, isSocket, Color, Maxy, false);
    }

    public DrawGraphs(Context context, String Name, Integer Identifier, boolean isSocket, Integer Color, Integer Maxy, boolean isEnableP) {
        this(context, Name, Identifier, isSocket, Color, Maxy, isEnableP, 0);
    }

    public DrawGraphs(Context context, String Name, Integer Identifier, boolean isSocket, Integer Color, Integer Maxy, boolean isEnableP, float angle) {
        this(context, Name, Identifier, isSocket, Color, Maxy, isEnableP, angle, IniTime);
    }

    public DrawGraphs(Context context, // Context that belongs to the Graph
                      String Name, // Graph Name
                      Integer Identifier, // Graph Identification
                      boolean isSocket, // Enable Socket
                      Integer ColorMain, // Graph Initial Color
                      Integer Maxy,  // Graph Initial Maximum Value
                      boolean isEnableP, // Enable Graph Click Values
                      float angle, // Graph Initial Angle
                      Integer time // Graph Initial Timer
    ) {
        // Only the plain View constructor is used here; all setup happens in INI.
        super(context);

        contexty = context;

        INI(Name, Identifier, isSocket, ColorMain,
                Maxy, isEnableP, angle, time);

        // Applies the stored inverse, colour and options again once INI has finished; for the name
        // "None" it does nothing.
        LoadUser();
    }

    /**
     * Setup for an XML-inflated view: the name "None" means nothing is loaded from preferences.
     */
    public void setContext(Context context) {
        contexty = context;
        INI("None", 1, false, Color.BLUE, 1, false, 0, IniTime);
    }

    public void INI(String Name, // Graph Name
                    Integer Identifier, // Graph Identification
                    boolean isSocket, // Enable Socket
                    Integer ColorMain, // Graph Initial Color
                    Integer Maxy,  // Graph Initial Maximum Value
                    boolean isEnableP, // Enable Graph Click Values
                    float angle, // Graph Initial Angle
                    Integer time // Graph Initial Timer
    ) {
        // Base text size ratio; onMeasure multiplies it by the full view height and adds 6, so a
        // 1500 px tall view gets a TextSize of 70 + 6 = 76.
        TextSizeRatio = 70f / 1500f;
        // Set first so onDraw may draw once the remaining setup has run.
        isIni = true;

        //Settings
        settings = PreferenceManager.getDefaultSharedPreferences(contexty);
        // Checked before setGraphName loads, and so stores, the defaults; "None" loads nothing.
        boolean isColorStored = !Name.equals("None") && settings.contains(("DrawGraphs" + Name + "Color").replaceAll(" ", ""));

        //Socket
        setWithSocket(isSocket);

        //Name
        setGraphName(Name);

        //Title
        setGraphTitle(Name);

        //Identifier
        this.Identifier = Identifier;

        //Background
        mDrawable = new PaintDrawable();
        // Light gray is the resting background; presses switch it to gray.
        mDrawable.getPaint().setColor(Color.LTGRAY);
        mDrawable.setCornerRadius(Rounder);

        // Stored directly without calling setZoomy; the next onMeasure computes Zoomy from it.
        this.MaxValuey = Maxy;
        this.Angley = angle;

        this.isEnablePoints = isEnableP;

        // A colour stored under this name, loaded by setGraphName, stays.
        if (!isColorStored)
            setColor(ColorMain);

        // ColorMainy here is either the colour loaded by setGraphName or ColorMain from the
        // setColor call above.
        paint.setColor(ColorMainy);
        paint.setAntiAlias(true);

        //mainPaint
        paintMain.setColor(Color.BLACK);
        paintMain.setAntiAlias(true);

        //mainPaintStrokes
        paintMainDrawLines.setColor(Color.BLACK);
        paintMainDrawLines.setStrokeWidth(1);
        // Dash of 10 px on and 5 px off for grid lines and the average line.
        paintMainDrawLines.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        //mainPaintIntegral
        paintIntegral.setColor(Color.BLACK);
        paintIntegral.setStrokeWidth(1);
        // Dots of 2 px on and 2 px off, so the integral stays distinct from the grid.
        paintIntegral.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));

        //long click timer
        CT1 = new CountDownTimer(500, 500) {
            // A single 500 ms period: onFinish runs only if the press lasts half a second without
            // a move or release cancelling CT1.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The long press ends the pressed look, marks the press as long and fires the
                // callback with isLong true, which Clicked drops while isInternalMenu is set.
                mDrawable.getPaint().setColor(Color.LTGRAY);
                isLongClick = true;

                ClickIt();
            }
        };

        // Converts milliseconds to seconds, for example 100 into 0.1.
        setTimer(time);
    }

    //--------------------------------

    public void setSocketReady(boolean rdy) {
        // SendSocket sends only while this status is true; it requires setWithSocket(true) to have
        // created tSocket.
        tSocket.Status = rdy;
    }

    public void setWiFiChecker(boolean isWiFiChecker) {
        // Requires setWithSocket(true) to have created tSocket first.
        tSocket.setWiFiChecker(isWiFiChecker);
    }

    /**
     * Values decoded by ExtractGraphInfos; each field keeps its default when no matching entry is
     * found.
     */
    public static class GraphInfos {
        public int identifier = -1;
        public int inverse = 0;
        public int color = -1;
    }

    /**
     * Parses entries shaped like those SendSocket writes after each '#': 'F', one identifier
     * digit, one type digit (0 colour, 1 inverse), then a number read by Utils.ExtractDouble from
     * index 3. For example, "F21-1" gives identifier 2 and inverse -1. Later entries overwrite
     * earlier ones.
     */
    public static GraphInfos ExtractGraphInfos(String[] chars) {
        GraphInfos returnedValues = new GraphInfos();

        for (int k = 0; k < chars.length; k++) {  // loop into each data

            if (chars[k] != null && chars[k].equals("") == false) { // skip empty entries

                // Only entries starting with 'F' are considered; any other entry is skipped.
                if (chars[k].charAt(0) == 'F') {
                    if (Character.isDigit(chars[k].charAt(1))) {
                        // A single character, so only identifiers 0 to 9 can be decoded.
                        returnedValues.identifier = Character.getNumericValue(chars[k].charAt(1));

                        if (Character.isDigit(chars[k].charAt(2))) {
                            int infoType = Character.getNumericValue(chars[k].charAt(2));

                            int val = (int) Utils.ExtractDouble(chars[k], 3);

                            // Type digits other than 0 and 1 are ignored, although the identifier
                            // has already been recorded.
                            switch (infoType) {
                                case 0:
                                    returnedValues.color = val;
                                    break;

                                case 1:
                                    returnedValues.inverse = val;
                                    break;
                            }
                        }
                    }
                }
            }
        }

        return returnedValues;
    }

    /**
     * Each call with true creates a new server-type TSocket; false only clears the flag.
     */
    public void setWithSocket(boolean isSocket, boolean isSendMeIP) {
        this.isSocket = isSocket;

        if (this.isSocket == true) {
            tSocket = new TSocket(contexty, TSocket.SocketType.SERVER, false); // Create Socket
            tSocket.isSendMeIP = isSendMeIP;
        }
    }

    public void setWithSocket(boolean isSocket) {
        setWithSocket(isSocket, false);
    }

    /**
     * Host and port are ignored when the graph has no socket.
     */
    public void setSocket(String Host, int Port) {
        if (isSocket) {
            tSocket.set(Host, Port);
        }
    }

    /**
     * Sent as a decimal string by SendSocket, while ExtractGraphInfos reads back a single digit.
     */
    public int Identifier;

    /**
     * Builds "#F<id>0<colour>#F<id>1<inverse>"; for example, Identifier 2, blue and inverse
     * disabled give "#F20-16776961#F21-1". Inverse is -1 whenever isEnableInverse is false.
     */
    public void SendSocket() {
        if (isSocket && tSocket.Status) {
            int inv = isEnableInverse ? Inversey : -1;
            String out = "";

            String through = "";
            // k is both the field type digit and the switch selector, so the receiver maps 0 to
            // colour and 1 to inverse.
            for (int k = 0; k <= 1; k++) {
                out += "#F" + Integer.toString(Identifier) + Integer.toString(k);

                switch (k) {
                    case 0:
                        through = Integer.toString(ColorMainy);
                        break;

                    case 1:
                        through = Integer.toString(inv);
                        break;
                }

                out += through;
            }

            tSocket.Send(out); // Send String
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isIni) {

            if (isPainting) {
                // The background drawable is set and then drawn onto the canvas directly before
                // the graph is painted over it.
                setBackgroundDrawable(mDrawable);
                mDrawable.draw(canvas);

                if (Angley != 0) {
                    // Rotates about the middle of the baseline, so the x-axis pivots around its
                    // centre.
                    canvas.rotate(Angley, Width / 2, Height);
                }

                //xAxis
                paintMain.setColor(Color.BLACK);
                paintMain.setStrokeWidth(0);
                // The x-axis sits at the vertical middle; positive values plot above it and
                // negative ones below with the default sign.
                canvas.drawLine(0, Height, Width, Height, paintMain);

                //yAxis
                paintMain.setColor(Color.BLACK);
                paintMain.setStrokeWidth(0);
                // The y-axis runs along x = 2 from Rounder to the full height minus Rounder.
                canvas.drawLine(2, Height * 2 - Rounder, 2, Rounder, paintMain);

                float dim = 10;
                paint.setTextSize(dim);

                // Tick spacing is the smallest whole number of value units that is more than 10 px
                // tall; with Zoomy 3 it is (int)(10 / 3) + 1 = 4 units, so 12 px.
                float deltaV = Zoomy * ((int) (dim / Zoomy) + 1);

                // Ticks below the baseline, where y grows downward.
                for (float xAxis = Height + deltaV; xAxis <= Height * 2 - Rounder; xAxis += deltaV) {
                    paintMain.setColor(Color.BLACK);
                    paintMain.setStrokeWidth(3f);
                    canvas.drawPoint(2, xAxis, paintMain);

                    if (isDrawLines) {
                        paintMainDrawLines.setColor(Color.BLACK);
                        canvas.drawLine(0, xAxis, Width, xAxis, paintMainDrawLines);
                    }

                    // The label is the value at that height, truncated toward zero.
                    canvas.drawText("" + (int) ((Height - xAxis) / Zoomy), 12, xAxis + 4, paintMain);
                }

                // Ticks above the baseline, stopping at the top margin.
                for (float xAxis = Height - deltaV; xAxis >= Rounder; xAxis -= deltaV) {
                    paintMain.setColor(Color.BLACK);
                    paintMain.setStrokeWidth(3f);
                    canvas.drawPoint(2, xAxis, paintMain);

                    if (isDrawLines) {
                        paintMainDrawLines.setColor(Color.BLACK);
                        canvas.drawLine(0, xAxis, Width, xAxis, paintMainDrawLines);
                    }

                    canvas.drawText("" + (int) ((Height - xAxis) / Zoomy), 12, xAxis + 4, paintMain);
                }

                // Title text is 70% of TextSize; its width and height are measured even when the
                // title is hidden.
                paint.setTextSize(getTextSize(70));
                float Tw = Math.abs(paint.ascent()) + Math.abs(paint.descent());
                float Lw = paint.measureText(GraphTitle);

                if (isShowTitle) {
                    // Centred horizontally, with the baseline one full text height from the top.
                    canvas.drawText(GraphTitle, Width / 2 - Lw / 2, Tw / 2 + Tw / 2, paint);
                }

                // Index of the last entry; at least two entries are needed before a segment can be
                // drawn.
                int size = Values.size() - 1;

                if (size > 0) {
                    int inv = isEnableInverse ? Inversey : -1;

                    //NormalAvg
                    if (isNormal && isNormalAvg) {
                        paintMainDrawLines.setColor(ColorMainy);
                        // The average line uses the same sign and scale as the data, so it lies on
                        // the curve's level.
                        canvas.drawLine(0, Height + inv * ValuesAvg * Zoomy, Width, Height + inv * ValuesAvg * Zoomy, paintMainDrawLines);

                        if (isShowTextAvg) {
                            int TextSizeArray = 40;
                            String TextT;
                            paint.setTextSize(getTextSize(TextSizeArray));
                            float Th = Math.abs(paint.ascent()) + Math.abs(paint.descent());

                            int decimals = 3;

                            // Three decimals, using the default locale.
                            String AverageString = String.format("%." + Integer.toString(decimals) + "f", ValuesAvg);

                            TextT = "Avg:";

                            // aligned with the Max/Min rows
                            float txtx3 = paint.measureText("Max:");
                            float txtx4 = paint.measureText("000.000");

                            int Bx;
                            int Tx;
                            // Label and number are right-aligned as a block sized by "Max:" and
                            // "000.000", so the Avg, Max and Min rows line up.
                            Bx = (int) (Width - txtx3 - txtx4 - 10);
                            Tx = (int) (Width - txtx4);
                            // Row 1 under the current value: rows are spaced Th / 3 + Th apart,
                            // from row 0 at 1.5 Th.
                            float Ty = (int) (Th + (Th / 2.0f)) + ((Th / 3.0f + Th) * 1);

                            canvas.drawText(TextT, Bx, Ty, paint);
                            canvas.drawText(AverageString, Tx, Ty, paint);
                        }
                    }

                    if (isShowTextMaxMin) {
                        int TextSizeArray = 40;
                        String TextT;
                        paint.setTextSize(getTextSize(TextSizeArray));
                        float Th = Math.abs(paint.ascent()) + Math.abs(paint.descent());

                        Float Max, Min;
                        // Max and min cover all of Values, including entries scrolled out of view.
                        Max = Collections.max(Values);
                        Min = Collections.min(Values);

                        int decimals = 3;

                        String MaxString, MinString;
                        MaxString = String.format("%." + Integer.toString(decimals) + "f", Max);
                        MinString = String.format("%." + Integer.toString(decimals) + "f", Min);

                        float txtx3 = paint.measureText("Max:");
                        float txtx4 = paint.measureText("000.000");

                        int Bx;
                        int Tx;
                        Bx = (int) (Width - txtx3 - txtx4 - 10);
                        Tx = (int) (Width - txtx4);
                        float By = (int) (Th + (Th / 2.0f));
                        float Tl = Th / 3.0f + Th; // row spacing

                        TextT = "Max:";
                        // Max goes in row 2 and Min in row 3, below Avg in row 1.
                        float Ty = By + Tl * 2;

                        canvas.drawText(TextT, Bx, Ty, paint);
                        canvas.drawText(MaxString, Tx, Ty, paint);

                        TextT = "Min:";
                        Ty = By + Tl * 3;

                        canvas.drawText(TextT, Bx, Ty, paint);
                        canvas.drawText(MinString, Tx, Ty, paint);
                    }

                    if (isShowTextValues) {
                        int TextSizeArray = 40;
                        paint.setTextSize(getTextSize(TextSizeArray));
                        float Th = Math.abs(paint.ascent()) + Math.abs(paint.descent());

                        int decimals = 3;
                        int Tx;
                        int Ty;

                        float txtx3 = paint.measureText("000.000");
                        // Current value at the top right, in row 0.
                        Tx = (int) (Width - txtx3 - txtx3 / 2.0f);
                        Ty = (int) (Th / 2.0f + Th);
                        // Shows the newest Values entry; with the integral on, its newest entry is
                        // drawn at the same spot.
                        if (isNormal)
                            canvas.drawText(String.format("%." + Integer.toString(decimals) + "f", Values.get(size)), Tx, Ty, paint);
                        if (isIntegral && ValuesInt.size() > 0)
                            canvas.drawText(String.format("%." + Integer.toString(decimals) + "f", ValuesInt.get(ValuesInt.size() - 1)), Tx, Ty, paint);
                    }
                    // With Position 0, the first segment joins the last two entries at the right
                    // edge; a negative Position moves the whole window back to older entries.
                    int Start = (int) Position + size - 2; //starting
                    // The window assumes one entry per pixel; for example, size 1000, Width 400
                    // and Position 0 give Start 998 and Stop 600, so 398 segments.
                    int Fin = size - Width;
                    int Stop = (int) Position + Fin; //stoping
                    // Clamping keeps i at 1 or more, so Values.get(i) never goes below index 0.
                    if (Stop < 0) Stop = 0;
                    // X is the current pixel column; XC is the column of the last black tick.
                    int X = Width, XC = Width;
                    // Horizontal pixels per entry: Timey 0.1 gives 1 px and Timey 0.5 gives 5 px.
                    int Speedy = (int) (10 * Timey);
                    // ValuesInt starts where the integral was switched on: its entry j is drawn
                    // with Values entry j + IntOffset.
                    int IntOffset = Values.size() - ValuesInt.size();
                    // Walks from newest to oldest, drawing each segment leftward from entry i + 1
                    // to entry i.
                    for (int i = Start; i > Stop; i--) //start drawing
                    {
                        paint.setStrokeWidth(1f);

                        if (isNormal) {
                            paint.setColor(ColorMainy);
                            // Heights are truncated to whole pixels before the baseline offset is
                            // added.
                            canvas.drawLine(X, Height + inv * (int) (Values.get(i + 1) * Zoomy),
                                    X - Speedy, Height + inv * (int) (Values.get(i) * Zoomy), paint);
                        }
                        // The i >= IntOffset check keeps both ValuesInt indexes at 0 or above for
                        // entries recorded before the integral started.
                        if (isIntegral && ValuesInt.size() > 1 && i >= IntOffset) {
                            canvas.drawLine(X, Height + inv * (int) (ValuesInt.get(i + 1 - IntOffset) * Zoomy),
                                    X - Speedy, Height + inv * (int) (ValuesInt.get(i - IntOffset) * Zoomy), paintIntegral);
                        }


                        // The selected point gets a thick dot and its value printed beside it.
                        if (i == PointEnabled) {
                            paint.setStrokeWidth(7f);
                            float YY = Height + inv * (Values.get(PointEnabled) * Zoomy);
                            canvas.drawPoint(X, YY, paint);

                            float Z = 17;
                            // Points above the baseline get their label 12 px above them, and all
                            // others 17 px below.
                            if (YY < Height) {
                                Z = -12;
                            }

                            if (isNormal == true) {
                                int dimText = 50;
                                paint.setTextSize(getTextSize(dimText));
                                canvas.drawText("" + String.format("%.3f", Values.get(PointEnabled)), X - 20, YY + Z, paint);
                            }

                            // The integral label is printed unformatted, unlike the three-decimal
                            // Values label.
                            if (isIntegral == true && ValuesInt.size() > 2 && PointEnabled >= IntOffset) {
                                int dimText = 50;
                                paint.setTextSize(getTextSize(dimText));
                                canvas.drawText("" + String.valueOf(ValuesInt.get(PointEnabled - IntOffset)), X - 20, YY + Z, paint);
                            }

                        }

                        // Coloured markers on the axis show the first and last drawn entries;
                        // black ticks fall every 10 px in between.
                        if (i == Start) {
                            paintMain.setColor(ColorMainy);
                            paintMain.setStrokeWidth(5);
                            canvas.drawPoint(X, Height, paintMain);

                        } else if (i == Stop + 1) {
                            paintMain.setColor(ColorMainy);
                            paintMain.setStrokeWidth(5);
                            canvas.drawPoint(X, Height, paintMain);

                        } else if (X == XC - 10) {
                            paintMain.setColor(Color.BLACK);
                            paintMain.setStrokeWidth(3);
                            canvas.drawPoint(X, Height, paintMain);

                            XC = X;
                        }

                        X -= Speedy; // Step left along the x-axis
                    }
                }

            }
        }

        // Runs after the graph is drawn, so anything the base View draws lands on top.
        super.onDraw(canvas);
    }

    /**
     * Replaces the plotted data wholesale: Vel becomes Values and Pos, if given, ValuesInt.
     * ValuesOrg and Times are left as they were, so Save still writes the samples recorded through
     * setValue.
     */
    public void setData(ArrayList<Float> Vel, float Avg, ArrayList<Float> Pos, boolean isBroadcast, int Inv, int ColorMain, boolean[] GOptions) {
        Values.clear();
        ValuesInt.clear();

        if (Pos != null) {
            for (int i = 0; i < Pos.size(); i++) {
                // ValuesTemp is reused as scratch here, and setBroadcast below sets it again.
                ValuesTemp = Pos.get(i);

                ValuesInt.add(ValuesTemp);
            }
        }

        for (int i = 0; i < Vel.size(); i++) {
            ValuesTemp = Vel.get(i);

            Values.add(ValuesTemp);
        }

        ValuesAvg = Avg;
        // Values other than 1 or -1 are ignored; a valid one is stored through SaveStats together
        // with the colour held at that moment.
        setInverse(Inv);
        // Set directly rather than through setColor, so this colour is not written to preferences.
        ColorMainy = ColorMain;
        setBroadcast(isBroadcast);
        paint.setColor(ColorMainy);

        if (GOptions != null) {
            // The options are applied but not stored in preferences.
            setGraphOptions(GOptions);
        }

        invalidate();
    }

    public ArrayList<Float> getData() {
        // Returns the list itself, so later setValue or reset calls change what the caller holds.
        return Values;
    }

    public ArrayList<Float> getDataInt() {
        return ValuesInt;
    }

    /**
     * Switching the integral on later starts ValuesInt from that sample onward, and onDraw aligns
     * the two series by their ends.
     */
    public void setIntegral(boolean isIntegral) {
        this.isIntegral = isIntegral;
    }

    public void setVelocity(boolean isIntegral) {
        // Only switches the integral; nothing else is changed.
        this.setIntegral(isIntegral);
    }

    /**
     * Each call records one raw sample in ValuesOrg, its interval in Times, updates the running
     * average and the integral, and pushes copies of the sample into Values (and of the integral
     * into ValuesInt) so that the plotted width follows elapsed time.
     */
    private void addValue() {
        // Count before this sample is added; 0 marks the first sample.
        int size = ValuesOrg.size();

        // Gaps over 10 seconds count as 0 ms, including the first setValue without a prior
        // setBroadcast(true), where SampleRateStart is still 0 and the gap is the whole clock.
        if (SampleRate > 10000) {
            Times.add((float) 0);
        } else {
            Times.add((float) SampleRate);
            TimesTotal += SampleRate;
        }

        ValuesOrg.add(ValuesTemp);

        // Sample weighted by its interval in milliseconds.
        float ValueTemp = ValuesTemp * Times.get(Times.size() - 1);

        if (size > 0 && TimesTotal > 0) {
            // Incremental weighted mean: avg + (v·t − avg·t) / T, with T already including t.
            // Example: avg 2 over 100 ms, then 5 for 100 ms gives 2 + (500 − 200) / 200 = 3.5. A
            // sample with a 0 ms interval leaves it unchanged.
            ValuesAvg += (ValueTemp - (ValuesAvg * Times.get(Times.size() - 1))) / TimesTotal;
        } else if (TimesTotal > 0) {
            // The first timed sample: T equals t, so the average becomes the sample itself.
            ValuesAvg = ValueTemp / TimesTotal;
        } else {
            // With no timed interval yet, ValueTemp is 0, so the average starts at 0.
            ValuesAvg = ValueTemp;
        }

        if (isIntegral == true) {
            if (ValuesOrg.size() > 1) {
                int i = ValuesOrg.size() - 1;
                // Adds the trapezoid of the last two raw samples over Timey to the previous
                // integral. Example: samples 4 then 6 with Timey 0.1 add 0.5.
                float ValueTempInt = ((ValuesOrg.get(i) + ValuesOrg.get(i - 1)) * (Timey) / 2.0f + ValuesIntTemp);

                // Kept for the next sample, which extends the integral from here.
                ValuesIntTemp = ValueTempInt;

                // A new absolute maximum of the integral widens the scale so the dotted line stays
                // inside the view.
                if (Math.abs(ValueTempInt) > Maxi) {
                    Maxi = Math.abs(ValueTempInt);
                    setMaxValue(Maxi);
                }
            } else {
                // The first raw sample seeds the integral with its own value.
                ValuesIntTemp = ValuesTemp;
            }
        }

        SampleCountGraph = 0;
        // Entries to add is the interval in seconds divided by Timey, truncated: 250 ms at Timey
        // 0.1 gives 2, and 80 ms gives 0, so that sample is recorded but not plotted.
        int SR = (int) (Times.get(Times.size() - 1) / 1000.0f * (1f / Timey));
        for (int i = 0; i < SR; i++) {
            Values.add(ValuesTemp);
            // ValuesInt grows only while the integral is on, which is why it can be shorter than
            // Values.
            if (isIntegral == true)
                ValuesInt.add(ValuesIntTemp);

            SampleCountGraph++;
        }
    }

    /**
     * Entry point for live samples: it measures the time since the previous call, records the
     * sample and redraws. invalidate must run on the UI thread, so call this there.
     */
    public void setValue(float val) {
        ValuesTemp = val;

        SampleRate = System.currentTimeMillis() - SampleRateStart;
        SampleRateStart = System.currentTimeMillis();

        addValue();

        invalidate();
    }

    /**
     * Seconds per plotted entry; for example, 100 gives 0.1.
     */
    private void setTimer(Integer outputTime) {
        Timey = outputTime / 1000.0f;
    }

    public void setBroadcast(boolean isBroadcast) {
        isBroadcasting = isBroadcast;

        if (isBroadcasting) { // Get the time
            // Restarting the clock gives the first sample after the start a real interval instead
            // of the over-10-second gap that is stored as 0.
            SampleRateStart = System.currentTimeMillis();
        } else {
            if (Values.size() > 0) { // Check if size more then 0
                // Keeps the last plotted value in ValuesTemp when broadcasting stops.
                ValuesTemp = Values.get(Values.size() - 1); // Get the last value if size not Zero
            }
        }
    }

    public boolean getBroadcast() {
        return isBroadcasting;
    }

    public void setAngle(float Angle) {
        // Takes effect fully only after the next onMeasure, which is where width, height and Zoomy
        // depend on the angle.
        Angley = Angle;
    }

    public void setPointEnabled(int Value) {
        // An index into Values; -1 clears the selection.
        PointEnabled = Value;
    }

    public void setColor(int Color) {
        ColorMainy = Color;
        paint.setColor(ColorMainy);

        // Stores both colour and inverse under the current name, including "None".
        SaveStats();

        invalidate();
    }

    public int getColor() {
        return ColorMainy;
    }

    public boolean[] getGraphOptions() {
        // The order matches setGraphOptions and the stored options: title, values text, average
        // line, grid lines.
        boolean[] options = {isShowTitle, isShowTextValues, isNormalAvg, isDrawLines};
        //setting              0            1                2           3

        return options;
    }

    /**
     * Needs at least four entries; index 1 also drives the average and max/min text.
     */
    public void setGraphOptions(boolean[] options) {
        isShowTitle = options[0];
        isShowTextValues = options[1];
        isNormalAvg = options[2];
        isDrawLines = options[3];

        isShowTextAvg = isShowTextValues;
        isShowTextMaxMin = isShowTextValues;
    }

    public void setInverse(int Inverse) {
        // Any other value is ignored, so 0 cannot clear the sign.
        if (Inverse == 1 || Inverse == -1) {
            Inversey = Inverse;

            SaveStats();

            invalidate();
        }
    }

    public int getInverse() {
        int returns = -1;
        // Reports -1 whenever inverse is disabled, whatever Inversey holds, and SaveStats stores
        // that.
        if (isEnableInverse) {
            returns = Inversey;
        }

        return returns;
    }

    public void setMaxValue(float Maxed) {
        // The sign is dropped; Zoomy is recomputed at once from the current Height.
        MaxValuey = Math.abs(Maxed);

        setZoomy();

        invalidate();
    }

    public float getMaxValue() {
        return MaxValuey;
    }

    public float getAvg() {
        return ValuesAvg;
    }

    public void setZoomy() {
        // Example: Height 300 (a 600 px tall view) and MaxValuey 10 give (300 − 12) / 10 = 28.8 px
        // per unit. Orientations other than portrait and landscape leave Zoomy unchanged, and a
        // MaxValuey of 0 makes this float division give infinity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Zoomy = (Height - Rounder - 5) / MaxValuey; //5 is a buffer for the graph
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Zoomy = (Height - Rounder - 5) / MaxValuey; //5 is a buffer for the graph
        }

        // At 90 degrees the scale is fixed to 15 units over half the height, whatever MaxValuey
        // is.
        if (Angley == 90) {
            Zoomy = Height / 15.0f;
        }
    }

    public void setGraphTitle(String Value) {
        GraphTitle = Value;
    }

    /**
     * Renames the graph and reloads its stored settings under the new name; nothing is saved under
     * the old name first.
     */
    public void setGraphName(String Value) {
        DefGraphsN = Value;
        setGraphTitle(DefGraphsN);

        LoadUser();
    }

    public int getSize() {
        // Counts raw samples, not plotted entries.
        return ValuesOrg.size();
    }

    private void ClickIt() {
        Clicked(this, isLongClick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is half the view height, so the baseline is in the middle.
        Height = measuredHeight / 2;
        Width = measuredWidth;

        // At 90 degrees the measured sides swap, and 25 px are taken off the width.
        if (Angley == 90) {
            Width = measuredHeight - 25;
            Height = measuredWidth / 2;
        }

        setZoomy();

        // Scales with the full height: a 1500 px tall view gives 76.
        TextSize = (int) ((TextSizeRatio * Height * 2)) + 6;
    }

    /**
     * Returns that percentage of TextSize, never below 1; for example, 40 with a TextSize of 76
     * gives 30.
     */
    private int getTextSize(int percentage) {
        float mpp = TextSize;
        float percentage2Float = percentage / 100.0f;
        int returnValue = (int) (percentage2Float * mpp);
        if (returnValue == 0) {
            returnValue = 1;
        }

        return returnValue;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A cancelled gesture is handled like a release.
        boolean up = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
        boolean down = event.getAction() == MotionEvent.ACTION_DOWN;
        boolean move = event.getAction() == MotionEvent.ACTION_MOVE;

        // Compares raw screen coordinates with the view's on-screen position, so a release outside
        // the view gives no click.
        boolean clickTrue = isPointInsideView(event.getRawX(), event.getRawY(), this);

        if (down) {
            isScrolling = false;
            PositionAuto = false; // Reset the Position Element

            // The pressed look is shown only when presses do not select points.
            if (isEnablePoints == false) {
                mDrawable.getPaint().setColor(Color.GRAY);
            }

            isLongClick = false; // Reset the isLongClick Element
            // Starts the long-press timer; a release or a real drag cancels it.
            CT1.start();

            IniPosition = event.getX();
            PositionMove = event.getX();

            PointEnabledPressed = false;

            if (isEnablePoints) {
                float eventY = event.getY();

                // For normal values //
                if (isNormal) {
                    // Maps the touch x to a Values index assuming one entry per pixel; size 1000,
                    // Width 400, Position 0 and x 300 give 901.
                    int value = Values.size() - Width + (int) Position + 1 + (int) (event.getX());

                    // The first and last entries cannot be selected.
                    if (value > 0 && value < Values.size() - 1) {
                        int Inv = isEnableInverse ? Inversey : -1;
                        float pointY = Inv * Values.get(value) * (Zoomy) + (Height);

                        // A point is hit when the touch is within 20 px of it vertically.
                        if (eventY < pointY + 20 && eventY > pointY - 20) {
                            PointEnabled = value;

                            PointEnabledPressed = true;
                        }
                    }
                }

                // For Integral values //
                if (isIntegral) {
                    int value = ValuesInt.size() - Width + (int) Position + 1 + (int) (event.getX());

                    if (value > 0 && value < ValuesInt.size() - 1) {
                        int Inv = isEnableInverse ? Inversey : -1;
                        float pointY = Inv * ValuesInt.get(value) * (Zoomy) + (Height);

                        if (eventY < pointY + 20 && eventY > pointY - 20) {
                            // Converted to a Values index, so PointEnabled always indexes Values,
                            // as onDraw expects.
                            PointEnabled = value + Values.size() - ValuesInt.size();

                            PointEnabledPressed = true;
                        }
                    }
                }
            }

            // Consuming the press is what makes the view receive the following move and release
            // events.
            return true;
        } else if (up) {
            CT1.cancel();

            mDrawable.getPaint().setColor(Color.LTGRAY);

            // A short click needs the release inside the view, no scroll, point selection off, no
            // long press and under 10 px of movement since IniPosition.
            if (clickTrue == true && isScrolling == false) {
                if (isEnablePoints == false) {
                    if (isLongClick == false && Math.abs(event.getX() - IniPosition) < 10) {
                        ClickIt();

                    }
                }
            }

            // Signed drag distance, which sets the fling direction and its duration in
            // milliseconds.
            PositionSize = event.getX() - IniPosition;
            PositionAuto = true; // Set the Position Element
            isScrolling = false;

            /*
             * countdowntimer to slow down
             */
            if (isEnableScroll) {
                // Runs for |PositionSize| ms, and each tick moves Position 30 entries against the
                // drag: a 200 px drag to the right scrolls toward older data for 200 ms.
                CT2 = new CountDownTimer((long) Math.abs(PositionSize), 1) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The next press clears PositionAuto, which stops a running fling at its
                        // next tick.
                        if (PositionAuto) {
                            int xSign = (int) Math.signum(PositionSize);

                            Position -= xSign * 30; // Increase or decrease the Position Element

                            // Position is kept between -Values.size() and 0.
                            if (Position < -Values.size()) { // Check if Position is below -Values.size()
                                Position = -Values.size(); // Set it equal to -Values.size()
                            }

                            if (Position > 0) { // Check if Position is more then zero
                                Position = 0; // Set it equal to zero
                            }
                        } else {
                            CT2.cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }

            IniPosition = 0;
            PositionMove = 0;
        } else if (move && isEnableScroll) {
            if (clickTrue) {
                if (isEnablePoints == false) {
                    mDrawable.getPaint().setColor(Color.GRAY);
                }

                float moveTemp = event.getX();

                if (PointEnabledPressed == false) {
                    float movement = moveTemp - PositionMove;

                    // Each move event past 5 px shifts the view by a fixed 10 entries, whatever
                    // the distance moved.
                    if (Math.abs(movement) > 5) {
                        isScrolling = true;

                        // A real drag ends any long-press attempt.
                        CT1.cancel();
                        isLongClick = false; // Reset the isLongClick Element

                        Position -= (Math.signum(movement) * 10); // Increase or decrease the Position Element

                        if (Position < -Values.size()) { // Check if Position is below -Values.size()
                            Position = -Values.size(); // Set it equal to -Values.size()
                        }

                        if (Position > 0) { // Check if Position is more then zero
                            Position = 0; // Set it equal to zero
                        }
                    } else {
                        // Small moves reset IniPosition to the current x, so the 10 px click test
                        // and the fling distance count from there.
                        IniPosition = moveTemp;
                    }

                    PositionMove = moveTemp;
                } else {
                    CT1.cancel();
                    isLongClick = false; // Reset the isLongClick Element

                    IniPosition = moveTemp;
                    // While dragging a selected point, the selection follows the finger using the
                    // same one-entry-per-pixel mapping.
                    PointEnabled = Values.size() - Width + (int) Position + 1 + (int) (event.getX());
                }

                return true;
            } else {
                // Dragging outside the view restores the resting background.
                mDrawable.getPaint().setColor(Color.LTGRAY);
            }
        }

        invalidate();

        // Only presses and in-view moves are reported as consumed.
        return false;
    }

    /**
     * Strict comparisons, so a point exactly on an edge counts as outside.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight())));
    }

    /**
     * Adds the graph options to a context menu.
     */
    public void addMenus(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        contextMenu.setHeaderTitle("Options");

        contextMenu.add(0, v.getId(), 0, "Expand");

        if (isEnableInverse) {
            contextMenu.add(0, v.getId(), 0, "Inverse");
        }

        contextMenu.add(0, v.getId(), 0, "Color");

        if (isEnableDrawLines) {
            if (isDrawLines) {
                contextMenu.add(0, v.getId(), 0, "Hide Lines");
            } else {
                contextMenu.add(0, v.getId(), 0, "Show Lines");
            }
        }

        contextMenu.add(0, v.getId(), 0, "Save");
        contextMenu.add(0, v.getId(), 0, "Reset");
    }

    /**
     * Check which item was clicked
     *
     * @param menuItem
     */
    public int checkMenus(MenuItem menuItem) {
        // Return codes: 1 inverse, 2 expand or colour, 3 save, 4 reset, 5 show or hide lines, 0
        // for anything else. The lines items do not change isDrawLines here.
        int returnI = 0;

        if (menuItem.getTitle() == "Inverse") {
            inverseIt();

            returnI = 1;
        } else if (menuItem.getTitle() == "Expand") {
            returnI = 2;
        } else if (menuItem.getTitle() == "Color") {
            colorIt();

            returnI = 2;
        } else if (menuItem.getTitle() == "Show Lines") {
            returnI = 5;
        } else if (menuItem.getTitle() == "Hide Lines") {
            returnI = 5;
        } else if (menuItem.getTitle() == "Save") {
            // The no-argument Save is non-silent, so the name dialog or the progress dialog
            // appears.
            Save();

            returnI = 3;
        } else if (menuItem.getTitle() == "Reset") {
            // false asks for confirmation before anything is cleared.
            reset(false);

            returnI = 4;
        }

        return returnI;
    }

    /**
     * Opens a colour picker seeded with the current colour; the picked colour goes through
     * setColor, which stores it.
     */
    public void setColorDialog() {
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();

        builder.setColor(ColorMainy);
        final ColorPickerDialog dialog = builder.create();

        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int color) {
                setColor(color);
            }

            @Override
            public void onDialogDismissed(int dialogId) {
            }
        });

        // Needs contexty to be an AppCompatActivity because of this cast.
        dialog.show(((AppCompatActivity) contexty).getFragmentManager(), "color-picker-dialog");
    }

    /**
     * Invert the graph..  by multiplying by (-1)
     */
    private void inverseIt() {
        // Flips the sign and stores it, then sends the new state to the peer.
        setInverse(-Inversey);

        invalidate();

        SendSocket();
    }

    /**
     * change the color of Graph
     */
    private void colorIt() {
        setColorDialog();
    }

    /**
     * Resets the Graph.
     */
    public void reset(boolean Confirm) {
        // true clears all data at once; false clears only after OK. Position, PointEnabled and
        // Maxi keep their values either way.
        if (Confirm) {
            ValuesOrg.clear();
            Times.clear();
            Values.clear();
            ValuesInt.clear();
            ValuesAvg = TimesTotal = 0;

            invalidate();
        } else {
            new AlertDialog.Builder(contexty)
                    .setTitle("Reset " + DefGraphsN + "?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ValuesOrg.clear();
                            Times.clear();
                            Values.clear();
                            ValuesInt.clear();
                            ValuesAvg = TimesTotal = 0;

                            invalidate();

                            // The toast is shown only on the confirmed path.
                            Toast.makeText(contexty, DefGraphsN + " is reset", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Appended to the file name, and with its dot turned into an underscore it also ends the
     * folder name.
     */
    private String fileExtension = ".tdat";

    /**
     * True from SaveGraphDataB until onPostExecute.
     */
    public boolean isSaving = false;
    /**
     * Checked before each row is written; SaveGraphDataB clears it at the start of every save.
     */
    public boolean isCancelSave = false;

    /**
     * A silent save skips both dialogs and reports through the save listener.
     */
    public void Save(boolean isSilent) {
        SaveIt(isSilent, false);
    }

    public void Save() {
        SaveIt(false, true);
    }

    private void SaveIt(boolean isSilent, boolean forceOpen) {
        if (Utils.CheckDisk(contexty) == true) {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH_mm_ss_SSS", Locale.US);
            SimpleDateFormat simpleTimeFormat2 = new SimpleDateFormat("HH_mm_ss", Locale.US);
            String currentDate = simpleDateFormat.format(date);
            String TimeGet = simpleTimeFormat.format(date);
            String Time2 = simpleTimeFormat2.format(date);
            String filename;
            String AppName = contexty.getResources().getString(R.string.app_name);
            // Path is external storage / app name / Saved Graphs / day folder / HH_mm_ss plus the
            // extension with its dot replaced, for example "HH_mm_ss_tdat".
            String Directory = Environment.getExternalStorageDirectory().getPath() + "/" + AppName + "/Saved Graphs/" + currentDate + "/" + Time2 + fileExtension.replace(".", "_") + "/";
            // Name plus milliseconds keeps saves made in the same second apart; the extension is
            // added in SaveGraphDataB.
            String Names = DefGraphsN + "_" + TimeGet;

            final EditText txtUrl = new EditText(getContext());
            txtUrl.setText(Names);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // When this preference is set, non-silent saves also skip the name dialog.
            boolean EnableDefaultSave = settings.getBoolean("EnableDefaultSave", false);

            if (isSilent) {
                filename = Names;
                File file = new File(Directory);
                file.mkdirs();
                SaveGraphDataB(Directory, filename, isSilent);
            } else if (EnableDefaultSave == true) {
                filename = Names;
                File file = new File(Directory);
                file.mkdirs();
                SaveGraphDataB(Directory, filename, isSilent);
            } else {
                // The user can edit the suggested name; Cancel saves nothing.
                new AlertDialog.Builder(getContext())
                        .setTitle("Edit Name")
                        .setView(txtUrl)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String filename;
                                filename = txtUrl.getText().toString();

                                File file = new File(Directory);
                                file.mkdirs();
                                SaveGraphDataB(Directory, filename, isSilent);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        }
    }

    public void setSaveExtension(String extension) {
        // ".csv" makes rows comma-separated and any other value tab-separated; include the dot.
        fileExtension = extension;
    }

    public void SaveGraphDataB(String Directory, String filename, boolean isSaveS) {
        // Stored in a field because onPreExecute receives no parameters; doInBackground gets the
        // same flag as "1" or "0".
        isSaveSilent = isSaveS;

        isCancelSave = false;
        isSaving = true;

        SaveGraphDataBAsyncTask = new SaveGraphDataBAsync();

        SaveGraphDataBAsyncTask.execute(Directory, filename + fileExtension, isSaveSilent ? "1" : "0");
    }

    /**
     * Kept so that the progress dialog's cancel listener can cancel the running task.
     */
    private SaveGraphDataBAsync SaveGraphDataBAsyncTask;
    private boolean isSaveSilent = false;

    /**
     * Results: 0 saved, 1 exception, 2 no samples, 3 stopped partway with the partial file
     * deleted.
     */
    private class SaveGraphDataBAsync extends AsyncTask<String, Integer, Integer> {
        /**
         * Set in doInBackground and read by onProgressUpdate and onPostExecute.
         */
        boolean isSilent = false;

        ProgressDialog dialogSave;

        private int oldProgress = 0;

        @Override
        protected void onPreExecute() {
            // The progress dialog exists only for non-silent saves, and cancelling it cancels the
            // task.
            if (!isSaveSilent) {
                dialogSave = new ProgressDialog(contexty);
                dialogSave.setTitle("Saving...");
                dialogSave.setMessage("Saving data, Please wait...");
                dialogSave.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogSave.setCancelable(true);

                dialogSave.show();

                dialogSave.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        // A cancelled AsyncTask skips onPostExecute, so result 3 reaches it only
                        // when isCancelSave stops the loop.
                        SaveGraphDataBAsyncTask.cancel(true);
                    }
                });
            }
        }

        @Override
        protected Integer doInBackground(String... strings) {

            if (strings[2].equals("1")) {
                isSilent = true;
            }

            // With no raw samples no file is created and the result is 2.
            if (ValuesOrg.size() > 0) {
                File f = new File(strings[0], strings[1]);

                FileOutputStream fops = null;
                try {
                    fops = new FileOutputStream(f);

                    for (int k = 0; k < ValuesOrg.size(); k++) {
                        if (!isCancelled() && !isCancelSave) {
                            // Percentage of rows written before this one.
                            this.publishProgress((int) ((k * 1.0f) / ValuesOrg.size() * 100));

                            // Each row is the interval in milliseconds, a separator and the raw
                            // value, for example "100.0\t3.5\r\n".
                            byte[] contentInBytes = Float.toString(Times.get(k)).getBytes();
                            fops.write(contentInBytes);

                            if (fileExtension.equals(".csv")) {
                                contentInBytes = ",".getBytes(); // put comma
                            } else {
                                contentInBytes = "\t".getBytes(); // put tab
                            }
                            fops.write(contentInBytes);

                            contentInBytes = Float.toString(ValuesOrg.get(k)).getBytes();
                            fops.write(contentInBytes);

                            contentInBytes = "\r\n".getBytes();
                            fops.write(contentInBytes);
                        } else {
                            // Stopping partway closes and deletes the incomplete file.
                            fops.flush();

                            try {
                                fops.close();
                                f.delete();

                            } catch (IOException e) {
                            }

                            return 3;
                        }
                    }

                    fops.flush();

                    return 0;
                } catch (Exception e) {
                    return 1;
                } finally {
                    try {
                        if (fops != null) {
                            fops.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }

            return 2;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (isSilent == false) { // Show the progress in the dialog
                dialogSave.setProgress(values[0]);
            } else { // Report the progress to the listener
                // sProgress is the step since the last report: 40 followed by 42 gives 2.
                SaveProgress(DrawGraphs.this, values[0], values[0] - oldProgress);
            }

            oldProgress = values[0];
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (isSilent == false) {
                dialogSave.dismiss();
            }

            isSaving = false;
            boolean isSuccess = false;

            // Result 3 matches none of these branches, so no toast appears and a silent save
            // reports failure.
            if (integer == 0) { // Save Complete == Saved
                if (isSilent == false) {
                    Toast.makeText(contexty, "Graph saved", Toast.LENGTH_SHORT).show();
                }

                isSuccess = true;
            } else if (integer == 1) {
                if (isSilent == false) {
                    Toast.makeText(contexty, "Graph not saved", Toast.LENGTH_SHORT).show();
                }

                isSuccess = false;
            } else if (integer == 2) {
                if (isSilent == false) {
                    Toast.makeText(contexty, "Graph is empty", Toast.LENGTH_SHORT).show();
                }

                isSuccess = false;
            }

            if (isSilent == true) { // In silent mode the listener is told whether the save succeeded
                Saved(DrawGraphs.this, isSuccess);
            }
        }
    }

    /**
     * Keys are "DrawGraphs" + name + "Inv" or "Color" with spaces removed, so "Speed X" uses
     * "DrawGraphsSpeedXInv". Names differing only by spaces share keys. The defaults are 1 and
     * opaque blue.
     */
    private int[] LoadUserStats() {
        String parameter = "DrawGraphs";

        String valueInv = parameter + DefGraphsN + "Inv";
        String valueColor = parameter + DefGraphsN + "Color";

        String valueInv_M = valueInv.replaceAll(" ", "");
        String valueColor_M = valueColor.replaceAll(" ", "");

        int Inv = settings.getInt(valueInv_M, 1);
        int Color = settings.getInt(valueColor_M, 0xff0000ff);

        int returnedVal[] = {Inv, Color};

        return returnedVal;
    }

    /**
     * Expects inverse at index 0 and colour at index 1; commit writes synchronously.
     */
    private void SaveUserStats(int[] values) {
        String parameter = "DrawGraphs";

        String valueInv = parameter + DefGraphsN + "Inv";
        String valueColor = parameter + DefGraphsN + "Color";

        String valueInv_M = valueInv.replaceAll(" ", "");
        String valueColor_M = valueColor.replaceAll(" ", "");

        // Store in the shared preferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(valueInv_M, values[0]);
        editor.putInt(valueColor_M, values[1]);

        editor.commit();
    }

    /**
     * Same key scheme as LoadUserStats, returned in setGraphOptions order; only the average line
     * defaults to on.
     */
    private boolean[] LoadUserGraphOptions() {
        String parameter = "DrawGraphs";

        String valueShowTitle = parameter + DefGraphsN + "ShowTitle";
        String ValueShowTextValues = parameter + DefGraphsN + "ShowValues";
        String ValueShowTextAVG = parameter + DefGraphsN + "ShowAvg";
        String valueDrawLines = parameter + DefGraphsN + "ShowLines";

        String valueShowTitle_M = valueShowTitle.replaceAll(" ", "");
        String ValueShowTextValues_M = ValueShowTextValues.replaceAll(" ", "");
        String ValueShowTextAVG_M = ValueShowTextAVG.replaceAll(" ", "");
        String valueDrawLines_M = valueDrawLines.replaceAll(" ", "");

        boolean shTi = settings.getBoolean(valueShowTitle_M, false);
        boolean shVal = settings.getBoolean(ValueShowTextValues_M, false);
        boolean shAVG = settings.getBoolean(ValueShowTextAVG_M, true);
        boolean dLines = settings.getBoolean(valueDrawLines_M, false);

        boolean returnedVal[] = {shTi, shVal, shAVG, dLines};

        return returnedVal;
    }

    /**
     * Same key scheme and order as LoadUserGraphOptions; commit writes synchronously.
     */
    private void SaveUserGraphOptions(boolean[] values) {
        String parameter = "DrawGraphs";

        String valueShowTitle = parameter + DefGraphsN + "ShowTitle";
        String ValueShowTextValues = parameter + DefGraphsN + "ShowValues";
        String ValueShowTextAVG = parameter + DefGraphsN + "ShowAvg";
        String valueDrawLines = parameter + DefGraphsN + "ShowLines";

        String valueShowTitle_M = valueShowTitle.replaceAll(" ", "");
        String ValueShowTextValues_M = ValueShowTextValues.replaceAll(" ", "");
        String ValueShowTextAVG_M = ValueShowTextAVG.replaceAll(" ", "");
        String valueDrawLines_M = valueDrawLines.replaceAll(" ", "");

        // Store in the shared preferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(valueShowTitle_M, values[0]);
        editor.putBoolean(ValueShowTextValues_M, values[1]);
        editor.putBoolean(ValueShowTextAVG_M, values[2]);
        editor.putBoolean(valueDrawLines_M, values[3]);

        editor.commit();
    }

    private void LoadStats() {
        // Both values are read before either setter runs, because setInverse's SaveStats
        // overwrites the stored colour with the current one; setColor then writes the loaded
        // colour back.
        int[] Values = LoadUserStats();

        setInverse(Values[0]);
        setColor(Values[1]);
    }

    private void SaveStats() {
        // Uses getInverse, so -1 is stored while inverse is disabled.
        int[] values = {getInverse(), getColor()};

        SaveUserStats(values);
    }

    private void LoadGraphOptions() {
        setGraphOptions(LoadUserGraphOptions());
    }

    private void SaveGraphOptions(boolean[] options) {
        SaveUserGraphOptions(options);
    }

    private void LoadUser() {
        // A graph named "None" loads nothing and keeps its in-memory values.
        if (DefGraphsN.equals("None") == false) {
            LoadStats();
            LoadGraphOptions();
        }
    }

    private void graphOptions() {
    }
}
