package com.evsara.education.db.model;

import org.litepal.crud.DataSupport;

/**
 * 用户组织身份
 *
 */
public class Relation extends DataSupport {
    private int RelationID;
    private String UserID;
    private String OrgID;
    private String OrgType;
    private String OrgName;
    private String LogoTS;
    private String ProfileID;
    private String ProfileName;
    private String ProfileType;
    private int blnPrimary;

    public int getRelationID() {
        return RelationID;
    }

    public void setRelationID(int relationID) {
        RelationID = relationID;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getOrgID() {
        return OrgID;
    }

    public void setOrgID(String orgID) {
        OrgID = orgID;
    }

    public String getOrgType() {
        return OrgType;
    }

    public void setOrgType(String orgType) {
        OrgType = orgType;
    }

    public String getOrgName() {
        return OrgName;
    }

    public void setOrgName(String orgName) {
        OrgName = orgName;
    }

    public String getLogoTS() {
        return LogoTS;
    }

    public void setLogoTS(String logoTS) {
        LogoTS = logoTS;
    }

    public String getProfileID() {
        return ProfileID;
    }

    public void setProfileID(String profileID) {
        ProfileID = profileID;
    }

    public String getProfileName() {
        return ProfileName;
    }

    public void setProfileName(String profileName) {
        ProfileName = profileName;
    }

    public String getProfileType() {
        return ProfileType;
    }

    public void setProfileType(String profileType) {
        ProfileType = profileType;
    }

    public int getBlnPrimary() {
        return blnPrimary;
    }

    public void setBlnPrimary(int blnPrimary) {
        this.blnPrimary = blnPrimary;
    }
}
