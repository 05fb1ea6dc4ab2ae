package com.quameno.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * An ordered list of DataItems (oldest first) kept as JSON text in the SharedPreferences file
 * prefID (null = the default preferences) under key. All instances for one file and key share one
 * list, so a clear made through one (the history screen) is seen by the others (the service).
 */
public class DataManager
{
    private static final HashMap<String, ArrayList<DataItem>> lists = new HashMap<>();

    public ArrayList<DataItem> DataItems;
    private SharedPreferences prefs;
    private String key;

    public DataManager(Context context, String prefID, String key)
    {
        this.prefs = (prefID == null) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(prefID, Context.MODE_PRIVATE);
        this.key = key;
        synchronized (lists)
        {
            DataItems = lists.get(prefID + "/" + key);
            if (DataItems == null)
            {
                DataItems = new ArrayList<>();
                lists.put(prefID + "/" + key, DataItems);
            }
        }
        Update();
    }

    /** Appends an item dated now and saves. */
    public void addItemNow(int id, String name, String data)
    {
        addItem(id, new Date(), name, data);
    }

    /** Appends an item and saves. */
    public void addItem(int id, Date date, String name, String data)
    {
        synchronized (DataItems)
        {
            DataItems.add(new DataItem(id, date, name, data));
            save();
        }
    }

    public void clear()
    {
        synchronized (DataItems)
        {
            DataItems.clear();
        }
    }

    /** Writes the list, including items edited in place. */
    public void save()
    {
        synchronized (DataItems)
        {
            JSONArray array = new JSONArray();
            try
            {
                for (DataItem item : DataItems)
                {
                    JSONObject o = new JSONObject();
                    o.put("id", item.ID);
                    o.put("date", item.date.getTime());
                    o.put("name", item.Name);
                    o.put("data", item.Data);
                    array.put(o);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return;
            }
            // commit, not apply: the app may kill its process right after the last entry.
            prefs.edit().putString(key, array.toString()).commit();
        }
    }

    /** Reloads the list from the stored text. */
    public void Update()
    {
        synchronized (DataItems)
        {
            ArrayList<DataItem> loaded = new ArrayList<>();
            try
            {
                JSONArray array = new JSONArray(prefs.getString(key, "[]"));
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    loaded.add(new DataItem(o.getInt("id"), new Date(o.getLong("date")),
                            o.optString("name", null), o.optString("data", null)));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return;
            }
            DataItems.clear();
            DataItems.addAll(loaded);
        }
    }
}
