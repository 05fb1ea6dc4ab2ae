/*
 * Models one PLC tag that holds a typed value, reports bit edges and timer events to a listener,
 * watches itself for an alarm condition, and can be built in bulk from a spreadsheet. Writes enter
 * through SetValue, which records the requested value and either stores it at once through
 * SetValueFunc or hands it to the delay, clear or pulse countdown, whose finish stores it later.
 * SetValueFunc puts the value in the field that matches dataType, and for bits compares it with
 * EdgeLast to fire edge callbacks. SetAlarm starts a 50 ms polling timer that compares GetValue()
 * with a reference value, can require the condition to hold for a duration, and shows or hides a
 * system notification, which needs ContextM to be set. The SetTimer* calls must come before
 * SetValue to take effect, and ReadExcelTags finds the Name, Data Type and Logical Address columns
 * in the first row, then turns each later row into a tag.
 */
package com.quameno.plc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.quameno.s7plcdroid.R;
import com.quameno.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// A class that represents a PLC tag
public class PLCTag {

    public static final String CLOSE_ACTION = "close";

    /**
     * Receives edge, timer and alarm callbacks; every call site checks it for null, so leaving it
     * unset only silences the callbacks and changes no stored value.
     */
    private PLCTagListener listener;

    public String ID = "0";
    public String name; // tag name
    public BitAddress address;  // full address (byte and bit)
    public IOType ioType;
    public Utils.DataType dataType;
    public boolean connected = false;
    /**
     * SetValue handles only modes 0 and 1 for BIT tags, so with any other mode a bit write without
     * a delay countdown stores nothing, while non-BIT tags are written the same way in every mode.
     */
    public int mode = 0;     // output tag mode - 0 - SET/CLEAR(remain value until command), 1 - SET/CLEAR(set and clear momentary)
    public boolean outputFirstRead = false;
    public boolean valueSet = false;
    /**
     * SetValue clears valueSet and valueSetExternally on each call while mode is 1.
     */
    public boolean valueSetExternally = false;
    public String category = "Unsorted";

    // output tuning
    private boolean EdgeLast = false;

    // alarm
    public boolean alarmEnabled = false;    // indicates if alarm is enabled for this tag
    /**
     * Passed as is to Utils.CompareValue together with GetValue() and dataType on each alarm poll.
     */
    public Object alarmValueComp = 0;   // used to compare alarmValueComp with current value
    public Utils.ComparatorTypes alarmComp = Utils.ComparatorTypes.EQUAL;
    /**
     * Raw result of the latest comparison, before any duration filter; alarmStatus below holds the
     * filtered state that drives the notification and the count.
     */
    private boolean alarmLastStatus = false;
    public boolean alarmStatus = false;
    /**
     * Keeps CheckAlarm from starting the duration countdown again on each 50 ms poll while the
     * condition stays true.
     */
    private boolean alarmDurationStarted = false;
    /**
     * alarmCount rises by one on each false-to-true change of alarmStatus while connected. The
     * countdown is built from SetAlarm's argument, so the 2000 default only shows until SetAlarm
     * stores a new duration.
     */
    public long alarmCount = 0, alarmDuration = 2000;

    // tuning values
    private String ValueStrLast = null;
    /**
     * Last values handed to SetValue, kept so a countdown can write them when it finishes; the
     * timers prefer the Object value whenever one has been set.
     */
    private Object ValueObjLast = null;

    // internal
    private Timer Timer_CheckAlarm;
    /**
     * Each countdown stays null until its SetTimer* call or SetAlarm creates it, and a null
     * countdown makes SetValue write at once.
     */
    private CountDownTimer CTClear, CTPulse, CTDelay, CTAlarmDuration;

    // contents
    private boolean valueBool;
    private byte valueByte;
    private char valueChar;
    private short valueInt;
    /**
     * WORD and INT share the 16-bit short size and DWORD and DINT share int, so for example a WORD
     * written as "40000" reads back as 40000 - 65536 = -25536.
     */
    private short valueWord;
    private int valueDWord;
    private int valueDInt;
    private float valueReal;

    public void SetListener(PLCTagListener listener) {
        this.listener = listener;
    }
    public PLCTagListener GetListener() {
        return listener;
    }

    /**
     * A null ID becomes the current time in milliseconds, so tags made in the same millisecond get
     * equal IDs; ReadExcelTags adds a row counter for that reason.
     */
    public PLCTag(String ID, String name, BitAddress address, IOType ioType, Utils.DataType dataType) {
        if (ID == null) this.ID = String.valueOf(System.currentTimeMillis());
        else this.ID = ID;
        this.name = name;
        this.address = address;
        this.ioType = ioType;
        this.dataType = dataType;
    }

    /**
     * Built only when mode is already 0, so set mode before calling. Duration and tick interval
     * are both ms, so onTick never runs before the finish. Once it exists, SetValue starts it for
     * every triggering write instead of the clear and pulse handling, and onFinish writes the last
     * value directly.
     */
    public void SetTimerDelay(long ms) {
        if (this.mode == 0) {   // Delay applies only to Set/Clear output(remain value after)
            CTDelay = new CountDownTimer(ms, ms) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    if (listener != null) {
                        listener.onDelay();
                    }
                    // Once any Object value has been set, the countdown writes it, even after
                    // later string calls.
                    if (ValueObjLast != null) {
                        PLCTag.this.SetValueFunc(ValueObjLast);
                    }
                    else if (ValueStrLast != null) PLCTag.this.SetValueFunc(ValueStrLast);
                }
            };
        }

    }

    /**
     * In SET/CLEAR mode a false request starts this countdown instead of being written, and a true
     * request cancels it, so a bit falls only after staying false for ms milliseconds.
     */
    public void SetTimerClear(long ms) {
        CTClear = new CountDownTimer(ms, 5) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                if (listener != null) {
                    listener.onClear();
                }
                if (ValueObjLast != null) PLCTag.this.SetValueFunc(ValueObjLast);
                else if (ValueStrLast != null) PLCTag.this.SetValueFunc(ValueStrLast);
            }
        };
    }

    /**
     * In momentary mode a true request starts this countdown and is not stored; a false request
     * cancels it.
     */
    public void SetTimerPulse(long ms) {
        CTPulse = new CountDownTimer(ms, 5) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                if (listener != null) {
                    listener.onPulse();
                }
                // Boxed false goes to the Object overload, which fires onNegativeEdge only if the
                // stored bit was true.
                PLCTag.this.SetValueFunc(false);
            }
        };
    }

    /**
     * Duration 0 creates no countdown, so the alarm turns on at the first poll that sees the
     * condition.
     */
    public void SetAlarm(final Object value, Utils.ComparatorTypes criteria) {
        SetAlarm(value, criteria, 0);
    }

    /**
     * Calling it again replaces the reference, criteria and countdown but keeps the polling timer
     * already running.
     */
    public void SetAlarm(final Object alarmValueComp, Utils.ComparatorTypes criteria, long duration_ms) {
        alarmEnabled = true;
        this.alarmValueComp = alarmValueComp;
        alarmComp = criteria;
        alarmDuration = duration_ms;

        // The old countdown is cancelled so it cannot fire with the previous duration, also when
        // the alarm is set again without one.
        if (CTAlarmDuration != null) {
            CTAlarmDuration.cancel();
            CTAlarmDuration = null;
            alarmDurationStarted = false;
        }
        if (duration_ms > 0) {
            // With 2000 ms the alarm turns on 2125 ms after the first poll that saw the condition,
            // as long as each poll in between still sees it; any change of result cancels the
            // countdown. On finish it applies alarmLastStatus, the latest raw result, rather than
            // a fixed true.
            CTAlarmDuration = new CountDownTimer(duration_ms + 125, duration_ms + 125) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    SetAlarm(alarmLastStatus);
                    if (listener != null) {
                        listener.onAlarmUpdated(alarmLastStatus);
                    }
                }
            };
        }
        // CheckAlarm runs on the Timer's background thread every 50 ms after a 50 ms start delay,
        // so onAlarmUpdated and the notification calls from that path do not come from the UI
        // thread.
        if (Timer_CheckAlarm == null) {
            Timer_CheckAlarm = new Timer();
            Timer_CheckAlarm.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    CheckAlarm();
                }
            }, 50, 50);
        }
    }

    /**
     * Stops polling and a pending duration countdown, and resets the count; alarmStatus and any
     * shown notification are left as they are.
     */
    public void RemoveAlarm() {
        alarmEnabled = false;
        if (Timer_CheckAlarm != null) {
            // A cancelled Timer can't schedule again, so the field is set to null to let a later
            // SetAlarm create a new one.
            Timer_CheckAlarm.cancel();
            Timer_CheckAlarm.purge();
            Timer_CheckAlarm = null;
        }
        if (CTAlarmDuration != null)
            CTAlarmDuration.cancel();
        alarmCount = 0;
    }

    /**
     * Forces false while disconnected, so a disconnected tag never shows an alarm. The count rises
     * only on a change to true: polls giving true, true, false, true without a duration count 2.
     * showNotification runs on each true poll but posts only once until hidden.
     */
    private void SetAlarm(boolean update) {
        if (connected) {
            if (update != alarmStatus) {    // only increase alarm count if value changed to avoid counting few times because of a swift
                if (update) alarmCount++;
            }
        } else {
            update = false;
        }

        alarmStatus = update;
        if (alarmStatus)
            showNotification();
        else
            hideNotification();
    }

    /**
     * On each poll a changed result cancels a running countdown. A true result then starts the
     * countdown once, or applies at once when there is none; a false result cancels it and applies
     * at once, so clearing never waits. The immediate paths call onAlarmUpdated on every poll, not
     * only on change.
     */
    private boolean CheckAlarm() {
        if (alarmEnabled) {

            boolean result = Utils.CompareValue(GetValue(), dataType, alarmValueComp, alarmComp);

            if (result != alarmLastStatus && CTAlarmDuration != null) {
                alarmDurationStarted = false;
                CTAlarmDuration.cancel();

            }

            alarmLastStatus = result;

            if (alarmLastStatus) {
                if (CTAlarmDuration != null) {
                    if (!alarmDurationStarted)    // if duration timer isn't active yet - just start it
                        CTAlarmDuration.start();
                    alarmDurationStarted = true;
                } else {
                    SetAlarm(result);
                    if (listener != null) {
                        listener.onAlarmUpdated(alarmLastStatus);
                    }
                }
            } // condition is not true
            else {
                if (CTAlarmDuration != null)
                    CTAlarmDuration.cancel();
                alarmDurationStarted = false;
                SetAlarm(result);
                if (listener != null) {
                    listener.onAlarmUpdated(alarmLastStatus);
                }
            }

            return alarmLastStatus;

        } // end of alarm enabled action
        else {
            // Reached when alarmEnabled is cleared directly while polling still runs; the raw
            // status is reset and no callback fires.
            alarmLastStatus = false;
            if (CTAlarmDuration != null)
                CTAlarmDuration.cancel();
        }
        return false;
    }

    /**
     * XSSFWorkbook parses only the xlsx format. Returns null when external storage is missing or
     * mounted read-only, or when opening or parsing throws; the stream is closed in finally even
     * when parsing fails.
     */
    public static XSSFWorkbook GetExcelFileWorkbook(File file) {
        XSSFWorkbook workbook = null;
        FileInputStream inputStream;

        if (Utils.isExternalStorageAvailable() && !Utils.isExternalStorageReadOnly()) {
            try {
                inputStream = new FileInputStream(file);
                try {
                    workbook = new XSSFWorkbook(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return workbook;
    }

    // This method reads cells as tags in the given file and adds them to the list of Tags
    public static ArrayList<PLCTag> ReadExcelTags(Context context, String FilePath, boolean silent) {
        XSSFWorkbook workbook;
        File file;
        // Returns null for a null path or a name without ".xls", and otherwise a list that may be
        // empty. It shows Toasts, so call it from a thread with a Looper, normally the UI thread.
        ArrayList<PLCTag> TagsList = new ArrayList<PLCTag>();

        if (FilePath == null) {
            Toast.makeText(context, "Nothing selected.", Toast.LENGTH_SHORT).show();
            return null;
        }

        // A substring test: "tags.xlsx" and "tags.xls.bak" both pass, and the real format check
        // happens when the workbook is parsed.
        if (!FilePath.contains(".xls")) {
            Toast.makeText(context, "Selected file is not an excel file.", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            try {
                file = new File(FilePath);
            } catch (Exception e) {
                Toast.makeText(context, "Selected file is not a suitable file.", Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        try {
            boolean canRead = file.canRead();

            if (file.exists()) {

                if (canRead) {

                    workbook = PLCTag.GetExcelFileWorkbook(file);

                    int nameColumn, typeColumn, addressColumn;
                    boolean ok = false;

                    if (workbook != null) {

                        // Only the first sheet is read.
                        XSSFSheet spreadsheet = workbook.getSheetAt(0);

                        if (spreadsheet != null) {
                            Iterator<Row> rowIterator = spreadsheet.rowIterator();
                            if (rowIterator != null) {
                                XSSFRow row;

                                Cell cell;

                                nameColumn = -1;
                                typeColumn = -1;
                                addressColumn = -1;

                                // Find columns
                                if (rowIterator.hasNext()) {
                                    // The row iterator yields only rows that exist in the file, so
                                    // the header is the first stored row. getStringCellValue
                                    // throws on a numeric cell, which ends the import in the outer
                                    // catch.
                                    Iterator<Cell> cellIterator = rowIterator.next().cellIterator();
                                    while (cellIterator.hasNext()) { // For each cell in the first row
                                        cell = cellIterator.next();

                                        // Captions match case-insensitively and in full; if a
                                        // caption appears twice, the later column wins.
                                        if (cell.getStringCellValue().compareToIgnoreCase("Name") == 0) {
                                            nameColumn = cell.getColumnIndex();
                                        } else if (cell.getStringCellValue().compareToIgnoreCase("Data Type") == 0) {
                                            typeColumn = cell.getColumnIndex();
                                        } else if (cell.getStringCellValue().compareToIgnoreCase("Logical Address") == 0) {
                                            addressColumn = cell.getColumnIndex();
                                        }
                                    }
                                }

                                // If any of the three columns is missing, the method returns an
                                // empty list with no Toast.
                                if (nameColumn != -1 && typeColumn != -1 && addressColumn != -1) {

                                    // reaching here means that all columns are intact and next for's will go through all rows and read the data.

                                    TagsList.clear();
                                    int addedTags = 0;
                                    // A row without a cell in one of the three columns gives a
                                    // null cell and a NullPointerException, so the "File
                                    // corrupted." Toast appears and the tags from earlier rows are
                                    // still returned.
                                    while (rowIterator.hasNext()) {

                                        row = (XSSFRow) rowIterator.next();
                                        Cell nameCell = row.getCell(nameColumn);
                                        Cell typeCell = row.getCell(typeColumn);
                                        XSSFCell addressCell = row.getCell(addressColumn);

                                        String addressStr = addressCell.getStringCellValue();

                                        PLCTag.IOType ioType;

                                        if (addressStr.contains("I")) ioType = IOType.INPUT;
                                        else if (addressStr.contains("Q")) ioType = IOType.OUTPUT;
                                        else ioType = IOType.MEMORY;

                                        // An unknown type caption becomes BIT through
                                        // GetTypeFromString's default.
                                        PLCTag tag = new PLCTag(null, nameCell.getStringCellValue(), BitAddress.GetBitAddressFromString(addressStr), ioType, GetTypeFromString(typeCell.getStringCellValue()));
                                        // Rows parsed at time T get IDs T, T+1, T+2 and so on,
                                        // which keeps IDs within one import distinct.
                                        tag.ID = String.valueOf(System.currentTimeMillis() + addedTags);
                                        TagsList.add(tag);
                                        // Set once a row is added, so the "loaded" Toast appears
                                        // only when at least one tag was read.
                                        ok = true;
                                        addedTags++;
                                    }

                                }
                            }
                        }

                        if (ok)
                            Toast.makeText(context, "Excel file loaded." + " \n" + TagsList.size() + " tags found", Toast.LENGTH_SHORT).show();

                    } else {
                        // A null workbook means storage was unavailable or parsing failed; canRead
                        // is checked again to tell a format problem from a permission problem.
                        if (file.canRead())
                            Toast.makeText(context, "Excel file is not suitable.", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, "Pemission Required", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (!silent)
                        Toast.makeText(context, "Excel file import is not supported on this device", Toast.LENGTH_SHORT).show();
                }

            } else {
                new File(Environment.getExternalStorageDirectory() + FilePath).exists();
                if (!silent)
                    Toast.makeText(context, "File doesn't exist.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while reading rows lands here; the list still holds the tags added
            // before the failure.
            Toast.makeText(context, "File corrupted.", Toast.LENGTH_SHORT).show();
        }

        return TagsList;
    }


    /**
     * -1 marks an unset part; DBNumber is set only by the three-argument constructor, and
     * GetAddressString reads it only for DATA_BLOCK tags.
     */
    public static class BitAddress {

        public int DBNumber = -1, ByteIndex = -1, BitIndex = -1;

        public BitAddress() {
            ByteIndex = 0;
            BitIndex = 0;
        }

        public BitAddress(int ByteIndex) {
            this.ByteIndex = ByteIndex;
            BitIndex = 0;
        }

        public BitAddress(int ByteIndex, int BitIndex) {
            this.ByteIndex = ByteIndex;
            this.BitIndex = BitIndex;
        }

        public BitAddress(int DBNumber, int ByteIndex, int BitIndex) {
            this.DBNumber = DBNumber;
            this.ByteIndex = ByteIndex;
            this.BitIndex = BitIndex;
        }

        /**
         * Renders "byte.bit", e.g. 12.3.
         */
        private String GetStringFull() {
            return "" + String.valueOf(ByteIndex) + "." + String.valueOf(BitIndex);
        }

        public String GetStringByte() {
            return "" + String.valueOf(ByteIndex);
        }

        public String GetStringBit() {
            return "" + String.valueOf(BitIndex);
        }

        public String GetStringDB() {
            return "" + String.valueOf(DBNumber);
        }

        /**
         * The string is split on a literal dot and each part is stripped of non-digits: "I12.3"
         * gives byte 12, bit 3, "QB5" gives byte 5, bit 0, and "IW64" gives byte 64 with the width
         * letter dropped. A third part, as in "I1.2.3", is ignored and the bit stays 0. A first
         * part with no digits makes Integer.valueOf throw NumberFormatException, which is not
         * caught here.
         */
        public static BitAddress GetBitAddressFromString(String str)    // String format expected - e.g. "I0.0"
        {
            if (str != null) {
                String[] addr = str.split(Pattern.quote("."));

                if ((str.contains("I") || str.contains("M") || str.contains("Q")) && addr.length >= 1)
                {
                    BitAddress addrF = new BitAddress();

                    addrF.ByteIndex = Integer.valueOf(addr[0].replaceAll("\\D+", ""));

                    if (addr.length == 2)
                        addrF.BitIndex = Integer.valueOf(addr[1].replaceAll("\\D+", ""));

                    return addrF;
                }
            }
            return null;
        }
    }

    /**
     * ReadExcelTags sets only INPUT, OUTPUT or MEMORY; DATA_BLOCK changes how GetAddressString
     * renders the address.
     */
    public enum IOType {
        INPUT,
        MEMORY,
        OUTPUT,
        DATA_BLOCK
    }

    /**
     * Edge callbacks come from SetValueFunc on BIT changes. onDelay, onClear and onPulse fire when
     * their countdown finishes, before its write. onAlarmUpdated comes from the alarm checks and
     * may run on a background thread.
     */
    public interface PLCTagListener {
        public void onPositiveEdge();
        public void onNegativeEdge();
        public void onDelay();
        public void onClear();
        public void onPulse();
        public void onAlarmUpdated(boolean isActive);
    }

    /**
     * The names match what GetTypeFromString accepts ("INT", "DINT" and the others), except that
     * "BIT" does not match "Bool" and still maps back to BIT through that method's default.
     */
    public String GetTypeString() {
        if (dataType == Utils.DataType.BIT) return "BIT";
        else if (dataType == Utils.DataType.BYTE) return "BYTE";
        else if (dataType == Utils.DataType.WORD) return "WORD";
        else if (dataType == Utils.DataType.CHAR) return "CHAR";
        else if (dataType == Utils.DataType.INTEGER) return "INT";
        else if (dataType == Utils.DataType.DWORD) return "DWORD";
        else if (dataType == Utils.DataType.DINTEGER) return "DINT";
        else if (dataType == Utils.DataType.REAL) return "REAL";
        else return null;
    }

    /**
     * Works out whether to act, records the value, then routes it. A delay countdown takes every
     * triggering write. Otherwise, for BIT tags in mode 0 with a clear countdown, "true" cancels a
     * pending clear and is written at once, while "false" waits for the clear to finish. Non-BIT
     * values are written at once.
     */
    public void SetValue(String value) {
        boolean trigger = false;    // in case of setting manually the value may be the same so we wun't get a different value, so intead we handle using this variable.

        if (this.ValueStrLast != value) {
            trigger = true;
        }

        if (this.mode == 1) // if momentary we allways want to trigger (in case manually same value for example)
        {
            valueSet = valueSetExternally = false;
            trigger = true;
        }

        this.ValueStrLast = value;

        if (trigger) {
            if (CTDelay != null)
                CTDelay.start();
            else {
                if (dataType == Utils.DataType.BIT) {
                    // parseBoolean is true only for "true" in any case; any other text, or null,
                    // counts as false.
                    if (Boolean.parseBoolean(ValueStrLast)) {   // value is true
                        if (this.mode == 0)   // SET/CLEAR
                        {
                            if (CTClear != null)
                                CTClear.cancel();
                            SetValueFunc(ValueStrLast);
                        } else if (mode == 1) // Momentary
                        {
                            // With a pulse countdown, the true value is not stored here; when the
                            // pulse finishes it writes false.
                            if (CTPulse != null)
                                CTPulse.start();   // Set value immeditly only if pulse is NULL
                            else
                                SetValueFunc(ValueStrLast);
                        }
                    } else {
                        if (mode == 0)   // SET/CLEAR
                        {
                            if (CTClear != null)
                                CTClear.start();
                            else
                                SetValueFunc(ValueStrLast);
                        } else if (mode == 1) // Momentary
                        {
                            // Cancelling a pending pulse means its onPulse never fires for that
                            // request.
                            if (CTPulse != null)
                                CTPulse.cancel();
                            SetValueFunc(ValueStrLast);
                        }
                    }
                } else {
                    SetValueFunc(ValueStrLast);
                }
            }
        }
    }

    /**
     * Numeric types parse as float, then narrow by a cast that truncates toward zero: "12.7" gives
     * 12 for BYTE, and "300" gives 300 - 256 = 44. A parse failure such as "abc" or null is
     * swallowed and the old value stays.
     */
    public void SetValueFunc(String value) {
        try {
            if (dataType == Utils.DataType.BIT) {
                valueBool = Boolean.valueOf(value);
                if (valueBool) {
                    if (!EdgeLast) {
                        if (listener != null) {
                            listener.onPositiveEdge();
                        }
                    }
                } else {
                    if (EdgeLast) {
                        if (listener != null) {
                            listener.onNegativeEdge();
                        }
                    }
                }
                // EdgeLast is shared by both SetValueFunc overloads, so edges are detected across
                // string and object writes.
                EdgeLast = valueBool;
            } else if (dataType == Utils.DataType.BYTE) {
                valueByte = (byte) Float.valueOf(value).floatValue();
            } else if (dataType == Utils.DataType.WORD) {
                valueWord = (short) Float.valueOf(value).floatValue();
            } else if (dataType == Utils.DataType.CHAR) {
                valueChar = Character.valueOf(value.charAt(0));
            } else if (dataType == Utils.DataType.INTEGER) {
                valueInt = (short) Float.valueOf(value).floatValue();
            } else if (dataType == Utils.DataType.DWORD) {
                // Float to int narrowing saturates, so "3e9" stores 2147483647.
                valueDWord = (int) Float.valueOf(value).floatValue();
            } else if (dataType == Utils.DataType.DINTEGER) {
                valueDInt = (int) Float.valueOf(value).floatValue();
            } else if (dataType == Utils.DataType.REAL) {
                valueReal = Float.valueOf(value);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Same routing as the String overload. For BIT tags the value must be a non-null Boolean:
     * anything else throws from the cast below, after ValueObjLast is already updated and before
     * any countdown runs.
     */
    public void SetValue(Object value) {
        boolean trigger = false;    // in case of setting manually the value may be the same so we wun't get a different value, so intead we handle using this variable.

        if (this.ValueObjLast != value) {
            trigger = true;
        }

        if (this.mode == 1) // if momentary we allways want to trigger (in case manually same value for example)
        {
            valueSet = valueSetExternally = false;
            trigger = true;
        }

        this.ValueObjLast = value;

        if (trigger) {

            if (CTDelay != null)
                CTDelay.start();
            else {

                if (dataType == Utils.DataType.BIT) {
                    if ((boolean) value) {   // value is true
                        if (this.mode == 0)   // SET/CLEAR
                        {
                            if (CTClear != null)
                                CTClear.cancel();
                            SetValueFunc(ValueObjLast);
                        } else if (mode == 1) // Momentary
                        {
                            if (CTPulse != null)
                                CTPulse.start();   // Set value immeditly only if pulse is NULL
                            else
                                SetValueFunc(ValueObjLast);
                        }
                    } else {
                        if (mode == 0)   // SET/CLEAR
                        {
                            if (CTClear != null)
                                CTClear.start();
                            else
                                SetValueFunc(ValueObjLast);
                        } else if (mode == 1) // Momentary
                        {
                            if (CTPulse != null)
                                CTPulse.cancel();
                            SetValueFunc(ValueObjLast);
                        }
                    }
                } else
                    SetValueFunc(ValueObjLast);
            }
        }
    }

    /**
     * Casting an Object to a primitive needs the matching box type: Byte for BYTE, Short (or
     * Integer as a fallback) for WORD, CHAR and INT, Integer for DWORD and DINT, and Float or
     * Double for REAL. Any other box type is swallowed by the outer catch and the old value stays.
     */
    private void SetValueFunc(Object value) {
        try {
            if (dataType == Utils.DataType.BIT) {
                valueBool = (boolean) value;
                if (valueBool) {
                    if (!EdgeLast) {
                        if (listener != null) {
                            listener.onPositiveEdge();
                        }
                    }
                } else {
                    if (EdgeLast) {
                        if (listener != null) {
                            listener.onNegativeEdge();
                        }
                    }
                }
                EdgeLast = valueBool;
            } else if (dataType == Utils.DataType.BYTE) {
                valueByte = (byte) value;
            } else if (dataType == Utils.DataType.WORD) {
                try {
                    valueWord = (short) value;
                } catch (Exception e) {
                    // For example, Integer 70000 becomes 70000 - 65536 = 4464.
                    valueWord = ((Integer) value).shortValue();
                }
            } else if (dataType == Utils.DataType.CHAR) {
                try {
                    valueChar = (char) value;
                } catch (Exception e) {
                    valueChar = (char) ((Integer) value).shortValue();
                }
            } else if (dataType == Utils.DataType.INTEGER) {
                try {
                    valueInt = (short) value;
                } catch (Exception e) {
                    valueInt = ((Integer) value).shortValue();
                }
            } else if (dataType == Utils.DataType.DWORD) {
                valueDWord = (int) value;
            } else if (dataType == Utils.DataType.DINTEGER) {
                valueDInt = (int) value;
            } else if (dataType == Utils.DataType.REAL) {
                try {
                    valueReal = (float) value;
                } catch (Exception e) {
                    valueReal = (float) (double) ((Double) value);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Gives "null" when dataType has no match.
     */
    public String GetValueString() {
        return String.valueOf(GetValue());
    }

    /**
     * Boxes only the field that matches dataType; CheckAlarm reads it on each poll.
     */
    public Object GetValue() {
        if (dataType == Utils.DataType.BIT) {
            return valueBool;
        } else if (dataType == Utils.DataType.BYTE) {
            return valueByte;
        } else if (dataType == Utils.DataType.WORD) {
            return valueWord;
        } else if (dataType == Utils.DataType.CHAR) {
            return valueChar;
        } else if (dataType == Utils.DataType.INTEGER) {
            return valueInt;
        } else if (dataType == Utils.DataType.DWORD) {
            return valueDWord;
        } else if (dataType == Utils.DataType.DINTEGER) {
            return valueDInt;
        } else if (dataType == Utils.DataType.REAL) {
            return valueReal;
        } else {
            return null;
        }
    }

    /**
     * Examples: an INPUT BIT at byte 0, bit 3 gives "I0.3"; an OUTPUT WORD at byte 10 gives
     * "QW10"; a DATA_BLOCK REAL in DB 5 at byte 4 gives "DB5.DBD4", and a bit there gives
     * "DB5.DBX4.0". A dataType outside these cases returns only the prefix.
     */
    public String GetAddressString() {
        String addressStrInput = null;

        if (ioType == IOType.INPUT) addressStrInput = "I";
        else if (ioType == IOType.MEMORY) addressStrInput = "M";
        else if (ioType == IOType.OUTPUT) addressStrInput = "Q";
        else if (ioType == IOType.DATA_BLOCK) addressStrInput = "DB" + address.DBNumber + ".DB";

        String addressStrFull = addressStrInput;

        if (dataType == Utils.DataType.BIT) {
            if (ioType == IOType.DATA_BLOCK) addressStrFull += "X";
            addressStrFull += address.GetStringFull();
        } else if (dataType == Utils.DataType.BYTE) {
            addressStrFull = addressStrInput + "B" + address.GetStringByte();
        } else if (dataType == Utils.DataType.WORD || dataType == Utils.DataType.CHAR || dataType == Utils.DataType.INTEGER) {
            addressStrFull = addressStrInput + "W" + address.GetStringByte();
        } else if (dataType == Utils.DataType.DWORD || dataType == Utils.DataType.DINTEGER || dataType == Utils.DataType.REAL) {
            addressStrFull = addressStrInput + "D" + address.GetStringByte();
        }

        return addressStrFull;
    }

    /**
     * The configuration string is just the mode number, "0" or "1".
     */
    public String GetConf() {
        return String.valueOf(mode);
    }


    public int Compare(PLCTag tagB) {
        return PLCTag.Compare(this, tagB);
    }
    /**
     * Both matches are exact and case-sensitive, and addresses are compared as rendered text, so a
     * BIT at I0.0 and a BYTE at IB0 count as different addresses. Same address with a different
     * name gives 2.
     */
    public static int Compare(PLCTag tagA, PLCTag tagB) {     // 0 - different, 1 - same name only, 2 - same address only, 3 - same name and address

        int isSameAddress = 0, isSameName = 0;

        if (tagA.GetAddressString().compareTo(tagB.GetAddressString()) == 0) {
            isSameAddress = 2;
            if (tagA.name.compareTo(tagB.name) == 0)
                isSameName = 1;
        } else {
            if (tagA.name.compareTo(tagB.name) == 0)
                isSameName = 1;
        }

        return isSameAddress + isSameName;
    }

    /**
     * Null or unknown text gives BIT: "dint" gives DINTEGER, while "LReal" gives BIT.
     */
    public static Utils.DataType GetTypeFromString(String str) {
        Utils.DataType type = Utils.DataType.BIT;

        if (str != null) {
            if (str.compareToIgnoreCase("Bool") == 0)
                type = Utils.DataType.BIT;
            else if (str.compareToIgnoreCase("Byte") == 0)
                type = Utils.DataType.BYTE;
            else if (str.compareToIgnoreCase("Word") == 0)
                type = Utils.DataType.WORD;
            else if (str.compareToIgnoreCase("Char") == 0)
                type = Utils.DataType.CHAR;
            else if (str.compareToIgnoreCase("Int") == 0)
                type = Utils.DataType.INTEGER;
            else if (str.compareToIgnoreCase("DWord") == 0)
                type = Utils.DataType.DWORD;
            else if (str.compareToIgnoreCase("DInt") == 0)
                type = Utils.DataType.DINTEGER;
            else if (str.compareToIgnoreCase("Real") == 0)
                type = Utils.DataType.REAL;

        }
        return type;
    }


    // ****************************************
    // **************** Alarm *****************
    // ****************************************

    public Context ContextM;
    NotificationCompat.Builder mNotificationBuilder;
    /**
     * Every tag uses this same ID, so the system keeps a single alarm notification: a later post
     * replaces it, and any tag's hideNotification removes it.
     */
    int NOTIFICATION_ID = 66550;
    @Nullable NotificationManager mNotificationManager = null;
    /**
     * isNotificationShown stops the notification from being posted again on each true poll;
     * hideNotification clears it.
     */
    private boolean isNotificationShown = false, isNotificationCreate = false;

    /**
     * Uses ContextM, so callers check it for null first. The app's own icon is looked up, falling
     * back to the launcher mipmap if the package lookup fails. From Android O a channel is needed
     * before posting; creating a channel that already exists leaves it in place.
     */
    private void setupNotifications() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) ContextM.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        int resourceID = R.mipmap.ic_launcher;
        try {
            String pkgName = ContextM.getPackageName();
            PackageManager pm = ContextM.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            pm.getResourcesForApplication(appInfo);
            resourceID = appInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "S7 PLC Droid Alarm";
            String channelName = "S7 PLC Droid Alarm";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription("S7 PLC Droid tags alarms");
            chan.enableLights(true);
            chan.setLightColor(Color.BLUE);
            mNotificationManager.createNotificationChannel(chan);
            mNotificationBuilder = new NotificationCompat.Builder(ContextM, NOTIFICATION_CHANNEL_ID);
        }
        else
        {
            mNotificationBuilder = new NotificationCompat.Builder(ContextM);
        }

        mNotificationBuilder
                .setSmallIcon(resourceID)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(ContextM.getText(R.string.app_name))
                .setWhen(System.currentTimeMillis());

    }

    /**
     * Does nothing until ContextM is set. It may run on the alarm Timer's thread, and the text is
     * the tag name followed by " (Alarm)".
     */
    public void showNotification() {

        if (ContextM != null) {
            if (!isNotificationCreate)
                setupNotifications();

            if (!isNotificationShown) {
                String content = name + " (Alarm)";

                mNotificationBuilder.setTicker(content).setContentText(content);

                Notification notification;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification = mNotificationBuilder.build();
                }
                else {
                    notification = mNotificationBuilder.getNotification();
                }

                // Sound and vibration play on the first post; FLAG_ONLY_ALERT_ONCE keeps reposts
                // under the same ID silent, and FLAG_AUTO_CANCEL lets a tap dismiss the
                // notification.
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

                mNotificationManager.notify(NOTIFICATION_ID, notification);
                isNotificationShown = true;
            }
        }
    }

    /**
     * Does nothing until a show has created the manager. It runs on each false poll, and
     * cancelling an ID that is not shown has no effect.
     */
    public void hideNotification() {

        if (ContextM != null) {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID);
                isNotificationShown = false;
            }
        }
    }
}
