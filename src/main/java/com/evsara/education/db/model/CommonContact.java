/*
 * Stores a contact for notices and messages as a LitePal model: user and profile identifiers,
 * avatar timestamp text, caption, type, two free info fields, an int HitHz, organisation and
 * profile type. Every field is plain state exposed through getters and setters with no validation.
 */
package com.evsara.education.db.model;

import org.litepal.crud.DataSupport;

/**
 * 通知和消息联系人模型
 *
 */
public class CommonContact extends DataSupport {
    /**
     * ID has a getter but no setter, so nothing in this class ever assigns it.
     */
    private int ID;
    private String UserID;
    private String PID;
    private String PUserID;
    private String AvatarTS;
    private String Caption;
    private String Type;
    private String Info1;
    private String Info2;
    /**
     * The only int field besides ID; every other value, identifiers included, is kept as a String.
     */
    private int HitHz;
    private String OrgID;
    private String ProfileType;

    public String getPID() {
        return PID;
    }
    public void setPID(String pID) {
        PID = pID;
    }
    public String getUserID() {
        return UserID;
    }
    public void setUserID(String userID) {
        UserID = userID;
    }
    public String getPUserID() {
        return PUserID;
    }
    public void setPUserID(String pUserID) {
        PUserID = pUserID;
    }
    public String getAvatarTS() {
        return AvatarTS;
    }
    public void setAvatarTS(String avatarTS) {
        AvatarTS = avatarTS;
    }
    public String getCaption() {
        return Caption;
    }
    public void setCaption(String caption) {
        Caption = caption;
    }
    public String getType() {
        return Type;
    }
    public void setType(String type) {
        Type = type;
    }
    public String getInfo1() {
        return Info1;
    }
    public void setInfo1(String info1) {
        Info1 = info1;
    }
    public String getInfo2() {
        return Info2;
    }
    public void setInfo2(String info2) {
        Info2 = info2;
    }
    public int getHitHz() {
        return HitHz;
    }
    public void setHitHz(int hitHz) {
        HitHz = hitHz;
    }
    public int getID() {
        return ID;
    }
    public String getOrgID() {
        return OrgID;
    }
    public void setOrgID(String orgID) {
        OrgID = orgID;
    }
    public String getProfileType() {
        return ProfileType;
    }
    public void setProfileType(String profileType) {
        ProfileType = profileType;
    }

}
