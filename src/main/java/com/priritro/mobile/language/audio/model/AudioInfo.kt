/*
 * Holds one audio item as seven string fields and lets Android pass it between components through
 * a Parcel. writeToParcel writes the fields in declaration order, and the Parcel constructor reads
 * them back in that same order. Any added or reordered field must change both places together.
 */
package com.priritro.mobile.language.audio.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 单个音频的实体类
 * @param audioId 声音在服务器上的id
 * @param coverPath 封面到服务器的路径
 * @param videoPath 声音到服务器的路径
 * @param audioName 声音的名字
 * @param localPath 本地缓存路径
 * @param isFree 是否免费
 * @param videoTypeId 声音类型id
 */
data class AudioInfo(var audioId : String,
                     var coverPath : String,
                     var videoPath : String,
                     var audioName : String,
                     var localPath : String,
                     var isFree : String,
                     var videoTypeId : String) : Parcelable {
    /**
     * A null string read from the parcel becomes an empty string, so every field is non-null after
     * unparceling.
     */
    constructor(source: Parcel) : this(
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty(),
        source.readString().orEmpty()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(audioId)
        writeString(coverPath)
        writeString(videoPath)
        writeString(audioName)
        writeString(localPath)
        writeString(isFree)
        writeString(videoTypeId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioInfo> = object : Parcelable.Creator<AudioInfo> {
            override fun createFromParcel(source: Parcel): AudioInfo = AudioInfo(source)
            override fun newArray(size: Int): Array<AudioInfo?> = arrayOfNulls(size)
        }
    }
}
