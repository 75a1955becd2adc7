/*
 * Holds one course with its audio list kept as JSON text, a buy flag, hours and an optional nested
 * AudioInfo, and makes it Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with audio in seventh place, so both must change together.
 */
package com.priritro.mobile.language.audio.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 一个课程的实体类
 * @param languageId  语言课程的id
 * @param courseName  课程的名字
 * @param coverPath   该课程的封面路径
 * @param desc        该课程的描述
 * @param audioListStr 该课程下的音频集合,由Json字符串表示成list对象
 * @param isBuy       是否购买了课程
 * @param audio       播放音频对象
 * @param hours       课时
 */
data class AudioParentInfo(var languageId : String,
                           var courseName : String,
                           var coverPath : String,
                           var desc : String,
                           var audioListStr : String,
                           var isBuy : String,
                           var audio : AudioInfo?,
                           var hours : String) : Parcelable {

    /**
     * audioListStr starts as "[]", an empty JSON list, and audio starts as null.
     */
    constructor(
        languageId: String,
        courseName: String,
        coverPath: String,
        desc: String,
        isBuy: String,
        hours: String
    ) : this(languageId, courseName, coverPath, desc, "[]", isBuy, null,hours)

    /**
     * Unlike the six-argument constructor, this leaves audioListStr as an empty string rather than
     * "[]".
     */
    constructor() : this("","","","", "", "", null, "")

    /**
     * readParcelable needs AudioInfo's class loader to find its CREATOR, and it yields null when a
     * null audio was written.
     */
    constructor(source: Parcel) : this(
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readParcelable<AudioInfo>(AudioInfo::class.java.classLoader),
        source.readString().orEmpty()
    )

    override fun toString(): String {
        return "AudioParentInfo(languageId='$languageId', courseName='$courseName', coverPath='$coverPath', desc='$desc', audioListStr='$audioListStr', isBuy='$isBuy', audio=$audio, hours='$hours')"
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(languageId)
        writeString(courseName)
        writeString(coverPath)
        writeString(desc)
        writeString(audioListStr)
        writeString(isBuy)
        // A null audio is written as a null marker, which readParcelable turns back into null.
        writeParcelable(audio, flags)
        writeString(hours)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioParentInfo> = object : Parcelable.Creator<AudioParentInfo> {
            override fun createFromParcel(source: Parcel): AudioParentInfo = AudioParentInfo(source)
            override fun newArray(size: Int): Array<AudioParentInfo?> = arrayOfNulls(size)
        }
    }
}
