/*
 * Holds one media playback record, which xUtils stores in the MediaPlayerInfo table keyed by
 * mediaId and which passes between Android components as a Parcelable. Annotated fields become
 * columns, but isCheck and videoPaths have no @Column, so they travel in objects and parcels only.
 * Four convenience constructors fill different subsets of fields and leave the rest null or 0.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order.
 */
package com.priritro.mobile.language.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 播放器播放信息的数据库操作实体类
 *
 */

@Table(name = "MediaPlayerInfo")
public class MediaPlayerInfo implements Parcelable {


    /**
     * This is the primary key and the caller must supply it, since autoGen is false. The NOT NULL
     * property means a record needs a mediaId before it is saved.
     */
    @Column(name = "mediaId", property = "NOT NULL", isId = true, autoGen = false)
    private String mediaId;

    @Column(name = "coverPath")
    private String coverPath;

    @Column(name = "localCoverPath")
    private String localCoverPath;

    @Column(name = "mediaPath")
    private String mediaPath;

    @Column(name = "mediaName")
    private String mediaName;

    @Column(name = "courseName")
    private String courseName;


    @Column(name = "parentId")
    private String parentId;

    @Column(name = "courseType")
    private String courseType;

    /**
     * position, duration and updateTime are primitives, so unset values read as 0 rather than
     * null.
     */
    @Column(name = "position")
    private long position;

    @Column(name = "duration")
    private long duration;

    @Column(name = "updateTime")
    private long updateTime;

    @Column(name = "videoTypeId")
    private String videoTypeId;

    private String isCheck;

    private String videoPaths;

    public String getCourseName() {
        return courseName;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getDuration() {
        return duration;
    }

    public String getIsCheck() {
        return isCheck;
    }

    public String getLocalCoverPath() {
        return localCoverPath;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getParentId() {
        return parentId;
    }

    public long getPosition() {
        return position;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getVideoPaths() {
        return videoPaths;
    }

    public String getVideoTypeId() {
        return videoTypeId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setIsCheck(String isCheck) {
        this.isCheck = isCheck;
    }

    public void setLocalCoverPath(String localCoverPath) {
        this.localCoverPath = localCoverPath;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setVideoPaths(String videoPaths) {
        this.videoPaths = videoPaths;
    }

    public void setVideoTypeId(String videoTypeId) {
        this.videoTypeId = videoTypeId;
    }

    @Override
    public String toString() {
        return "MediaPlayerInfo{" +
                "mediaId='" + mediaId + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", localCoverPath='" + localCoverPath + '\'' +
                ", mediaPath='" + mediaPath + '\'' +
                ", mediaName='" + mediaName + '\'' +
                ", parentId='" + parentId + '\'' +
                ", courseType='" + courseType + '\'' +
                ", position=" + position +
                ", duration=" + duration +
                ", updateTime=" + updateTime +
                ", videoTypeId='" + videoTypeId + '\'' +
                ", isCheck='" + isCheck + '\'' +
                ", videoPaths='" + videoPaths + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and longs, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 11 strings and 3 longs in a fixed order that the Parcel constructor reads back
        // one for one. Adding or moving a field means changing both in step, or every later value
        // lands in the wrong field.
        dest.writeString(this.mediaId);
        dest.writeString(this.coverPath);
        dest.writeString(this.localCoverPath);
        dest.writeString(this.mediaPath);
        dest.writeString(this.mediaName);
        dest.writeString(this.courseName);
        dest.writeString(this.parentId);
        dest.writeString(this.courseType);
        dest.writeLong(this.position);
        dest.writeLong(this.duration);
        dest.writeLong(this.updateTime);
        dest.writeString(this.videoTypeId);
        dest.writeString(this.isCheck);
        dest.writeString(this.videoPaths);
    }

    /**
     * Leaves every field null or 0.
     */
    public MediaPlayerInfo() {
    }

    /**
     * Reads in exactly the writeToParcel order. It is protected, so outside code builds instances
     * from parcels through CREATOR.
     */
    protected MediaPlayerInfo(Parcel in) {
        this.mediaId = in.readString();
        this.coverPath = in.readString();
        this.localCoverPath = in.readString();
        this.mediaPath = in.readString();
        this.mediaName = in.readString();
        this.courseName = in.readString();
        this.parentId = in.readString();
        this.courseType = in.readString();
        this.position = in.readLong();
        this.duration = in.readLong();
        this.updateTime = in.readLong();
        this.videoTypeId = in.readString();
        this.isCheck = in.readString();
        this.videoPaths = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR when unparcelling, so it must stay
     * public, static and named this way.
     */
    public static final Creator<MediaPlayerInfo> CREATOR = new Creator<MediaPlayerInfo>() {
        @Override
        public MediaPlayerInfo createFromParcel(Parcel source) {
            return new MediaPlayerInfo(source);
        }

        @Override
        public MediaPlayerInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new MediaPlayerInfo[size];
        }
    };

    /**
     * Fills every field except localCoverPath, updateTime, isCheck and videoPaths. courseName is
     * the second parameter here, ahead of coverPath, unlike the field order.
     */
    public MediaPlayerInfo(String mediaId, String courseName, String coverPath, String mediaPath, String mediaName,
                           String parentId, String courseType, String videoTypeId, long position, long duration) {
        this.mediaId = mediaId;
        this.courseName = courseName;
        this.coverPath = coverPath;
        this.mediaPath = mediaPath;
        this.mediaName = mediaName;
        this.parentId = parentId;
        this.courseType = courseType;
        this.videoTypeId = videoTypeId;
        this.position = position;
        this.duration = duration;
    }

    /**
     * Sets only the id, path, name, type ids and videoPaths. coverPath, parentId and courseName
     * stay null, and position, duration and updateTime stay 0.
     */
    public MediaPlayerInfo(String mediaId, String mediaPath, String mediaName, String courseType, String videoTypeId, String videoPaths) {
        this.mediaId = mediaId;
        this.mediaPath = mediaPath;
        this.mediaName = mediaName;
        this.courseType = courseType;
        this.videoTypeId = videoTypeId;
        this.videoPaths = videoPaths;
    }

    /**
     * Works like the ten-argument form minus courseName, courseType and videoTypeId, which stay
     * null.
     */
    public MediaPlayerInfo(String mediaId, String coverPath, String mediaPath, String mediaName,
                           String parentId, long position, long duration) {
        this.mediaId = mediaId;
        this.coverPath = coverPath;
        this.mediaPath = mediaPath;
        this.mediaName = mediaName;
        this.parentId = parentId;
        this.position = position;
        this.duration = duration;
    }

    /**
     * Omits mediaPath and duration, so records built here have a null mediaPath and a duration of
     * 0.
     */
    public MediaPlayerInfo(String mediaId, String coverPath, String mediaName, String parentId, long position) {
        this.mediaId = mediaId;
        this.coverPath = coverPath;
        this.mediaName = mediaName;
        this.parentId = parentId;
        this.position = position;
    }
}
