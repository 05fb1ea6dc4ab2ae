package com.quameno.data;

import java.util.Date;

/**
 * One entry of a DataManager list: a dated, named text. Data may hold any text.
 */
public class DataItem
{
    public int ID;
    public Date date;
    public String Name;
    public String Data;

    public DataItem(int ID, Date date, String Name, String Data)
    {
        this.ID = ID;
        this.date = date;
        this.Name = Name;
        this.Data = Data;
    }

    /** Sets the date to now. */
    public void UpdateDate()
    {
        date = new Date();
    }
}
