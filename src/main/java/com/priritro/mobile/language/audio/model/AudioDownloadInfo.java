/*
 * Serializable record of one audio download, mapped by the xUtils database annotations to the
 * AudioDownloadInfo table and keyed by audioId. It holds the remote and local paths of the audio
 * and its cover, course details, a language id and a state string. The three constructors fill
 * different subsets of fields, and the rest stay null until a setter runs. The progress and max
 * counters have no @Column, so they are not mapped to table columns, and their getters read an
 * unset value as 0.
 */
package com.priritro.mobile.language.audio.model;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "AudioDownloadInfo")
public class AudioDownloadInfo implements Serializable {

    /**
     * The key is not generated (autoGen = false) and is NOT NULL, so audioId must be set before a
     * row is saved. Saving twice with the same id addresses the same row.
     */
    @Column(name = "audioId", isId = true, autoGen = false, property = "NOT NULL")
    private String audioId;

    @Column(name = "courseName")
    private String courseName;

    @Column(name = "hours")
    private String hours;

    @Column(name = "coverPath")
    private String coverPath;

    @Column(name = "localCoverPath")
    private String localCoverPath;

    @Column(name = "audioPath")
    private String audioPath;

    @Column(name = "localAudioPath")
    private String localAudioPath;

    @Column(name = "audioName")
    private String audioName;

    @Column(name = "languageId")
    private String languageId;

    /**
     * Kept as a free-form string; the class neither checks nor limits its values.
     */
    @Column(name = "state")
    private String state;

    private Integer progress;

    /**
     * Same null-to-0 handling as progress, through getMax.
     */
    private Integer max;

    /**
     * The no-argument constructor leaves every field null, as needed when the ORM builds an empty
     * instance to fill from a row.
     */
    public AudioDownloadInfo() {
    }

    /**
     * For an entry whose local file path is already known; course name, cover and hours stay null.
     */
    public AudioDownloadInfo(String audioId, String audioPath, String audioName, String languageId, String state, String localAudioPath) {
        super();
        this.audioId = audioId;
        this.audioPath = audioPath;
        this.audioName = audioName;
        this.languageId = languageId;
        this.state = state;
        this.localAudioPath = localAudioPath;
    }

    /**
     * Leaves localAudioPath null, so getLocalAudioPath returns null until setLocalAudioPath is
     * called.
     */
    public AudioDownloadInfo(String audioId, String audioPath, String audioName, String languageId, String state) {
        super();
        this.audioId = audioId;
        this.audioPath = audioPath;
        this.audioName = audioName;
        this.languageId = languageId;
        this.state = state;
    }

    /**
     * Carries course and cover details but no local paths; both local path fields stay null.
     */
    public AudioDownloadInfo(String audioId, String courseName, String coverPath, String hours, String audioPath,
                             String audioName, String languageId, String state) {
        super();
        this.audioId = audioId;
        this.courseName = courseName;
        this.coverPath = coverPath;
        this.hours = hours;
        this.audioPath = audioPath;
        this.audioName = audioName;
        this.languageId = languageId;
        this.state = state;
    }

    public String getAudioId() {
        return this.audioId;
    }

    public String getAudioName() {
        return this.audioName;
    }

    public String getAudioPath() {
        return this.audioPath;
    }

    public String getCourseName() {
        return this.courseName;
    }

    public String getCoverPath() {
        return this.coverPath;
    }

    public String getHours() {
        return this.hours;
    }

    public String getLanguageId() {
        return this.languageId;
    }

    public String getLocalAudioPath() {
        return this.localAudioPath;
    }

    public String getLocalCoverPath() {
        return this.localCoverPath;
    }

    /**
     * Returns 0 when max was never set, e.g. new AudioDownloadInfo().getMax() is 0, so any ratio
     * progress / max has to handle a zero divisor.
     */
    public int getMax() {
        if (null == this.max) {
            return 0;
        }
        return this.max;
    }

    public int getProgress() {
        if (null == this.progress) {
            return 0;
        }
        return this.progress;
    }

    public String getState() {
        return this.state;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath;
    }

    public void setLocalCoverPath(String localCoverPath) {
        this.localCoverPath = localCoverPath;
    }

    /**
     * Autoboxes the int, so once max is set it can no longer read as unset.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // Leaves out progress and max, so two objects that print the same may still differ in
        // those counters.
        return "AudioDownloadInfo{" +
                "audioId='" + audioId + '\'' +
                ", courseName='" + courseName + '\'' +
                ", hours='" + hours + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", localCoverPath='" + localCoverPath + '\'' +
                ", audioPath='" + audioPath + '\'' +
                ", localAudioPath='" + localAudioPath + '\'' +
                ", audioName='" + audioName + '\'' +
                ", languageId='" + languageId + '\'' +
                ", state='" + state + '\'' +
                '}';
    }
}
