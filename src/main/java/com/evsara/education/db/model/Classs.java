/*
 * Holds a class record as a LitePal model with its ID, caption, member count and an int flag
 * blnCurrent; the accessors only get and set these fields, with no checks.
 */
package com.evsara.education.db.model;

import org.litepal.crud.DataSupport;

/**
 * 班级
 */
public class Classs extends DataSupport {
    private int ClassID;
    private String ClassCaption;
    /**
     * Kept as a String, so the member count is stored and returned as text.
     */
    private String MemberCount;
    private int blnCurrent;

    public int getClassID() {
        return ClassID;
    }

    public void setClassID(int classID) {
        ClassID = classID;
    }

    public String getClassCaption() {
        return ClassCaption;
    }

    public void setClassCaption(String className) {
        ClassCaption = className;
    }

    public String getMemberCount() {
        return MemberCount;
    }

    public void setMemberCount(String mateCount) {
        MemberCount = mateCount;
    }

    public int getBlnCurrent() {
        return blnCurrent;
    }

    public void setBlnCurrent(int blnCurrent) {
        this.blnCurrent = blnCurrent;
    }
}
