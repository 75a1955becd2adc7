/*
 * Holds one search-history entry in the SearchHistoryInfo table through xUtils annotations and
 * carries it between Android components as a Parcelable. The parcel writes and reads id,
 * searchName, createTime and updateTime in that order.
 */
package com.priritro.mobile.language.course.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 描述:搜索历史的数据库操作实体类
 */

@Table(name = "SearchHistoryInfo")
public class SearchHistoryInfo implements Parcelable {

    /**
     * The database generates this value because autoGen is true. No constructor sets it, so a new
     * entry holds 0 until setId or the database assigns one.
     */
    @Column(name = "id", property = "NOT NULL", isId = true, autoGen = true)
    private int id;//数据库自动生成

    /**
     * The NOT NULL column means an entry needs a searchName before insert, and no constructor
     * checks for null.
     */
    @Column(name = "searchName", property = "NOT NULL")
    private String searchName; //历史记录

    @Column(name = "createTime")
    private long createTime; //搜索时间（记录时间）

    @Column(name = "updateTime")
    private long updateTime; //更新时间（排序使用时间）

    public long getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public String getSearchName() {
        return searchName;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public SearchHistoryInfo(String searchName, long createTime, long updateTime) {
        this.searchName = searchName;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these four values back in this same order, so changing one
        // side alone shifts every later value.
        dest.writeInt(this.id);
        dest.writeString(this.searchName);
        dest.writeLong(this.createTime);
        dest.writeLong(this.updateTime);
    }

    /**
     * Leaves searchName null and every number 0.
     */
    public SearchHistoryInfo() {
    }

    protected SearchHistoryInfo(Parcel in) {
        this.id = in.readInt();
        this.searchName = in.readString();
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
    }

    public static final Creator<SearchHistoryInfo> CREATOR = new Creator<SearchHistoryInfo>() {
        @Override
        public SearchHistoryInfo createFromParcel(Parcel source) {
            return new SearchHistoryInfo(source);
        }

        @Override
        public SearchHistoryInfo[] newArray(int size) {
            return new SearchHistoryInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SearchHistoryInfo{" +
                "id=" + id +
                ", searchName='" + searchName + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }

    /**
     * Sets only the text, so both timestamps stay 0 until they are set.
     */
    public SearchHistoryInfo(String searchName) {
        this.searchName = searchName;
    }

    /**
     * createTime stays 0 here while updateTime is set.
     */
    public SearchHistoryInfo(String searchName, long updateTime) {
        this.searchName = searchName;
        this.updateTime = updateTime;
    }
}
