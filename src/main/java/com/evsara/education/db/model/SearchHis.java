/*
 * Records one search history entry as a LitePal model: the searching user, the search key, when it
 * was added as text, and the module it belongs to.
 */
package com.evsara.education.db.model;

import org.litepal.crud.DataSupport;

/**
 * 搜索历史
 *
 */
public class SearchHis extends DataSupport {
    /**
     * Read-only here: ID has a getter but no setter.
     */
    private int ID;
    private String UserID;
    private String SearchKey;
    private String AddTime;
    private String Module;

    public int getID() {
        return ID;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getSearchKey() {
        return SearchKey;
    }

    public void setSearchKey(String searchKey) {
        SearchKey = searchKey;
    }

    public String getAddTime() {
        return AddTime;
    }

    public void setAddTime(String addTime) {
        AddTime = addTime;
    }

    public String getModule() {
        return Module;
    }

    public void setModule(String module) {
        Module = module;
    }

}
