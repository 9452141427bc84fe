package com.bh.android.CirculationRecord;

/**
 *  Circulation Order : 
 *  DB row object
 *
 */
class CirculationRecord
{
    int actionType;
    /** Start time */
    long date;
    long dueDate;
    String lentByWhom;
    String description;
    String path1;
    String path2;
    String path3;
    boolean done;

    /** Id */
    int _id;

    /**
     *  get order
     */
    public long getOrder()
    {
        // Records are ordered by their start time, so two records with the same date sort as
        // equal.
        return date;
    }
}
