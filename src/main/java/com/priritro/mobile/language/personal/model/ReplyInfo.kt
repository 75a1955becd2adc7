/*
 * Holds one reply record with reply id, avatar, content, creation time, user name, picture and
 * course id; only courseId may be null, and the class implements Serializable.
 */
package com.priritro.mobile.language.personal.model

import java.io.Serializable

data class ReplyInfo(
        var replyId: String,//": "编号",

        var face: String,//": "用户头像",

        var content: String,//": "回复内容",

        var createTime: Long,//": 时间,

        var userName: String,//"用户名

        var picture: String,//": "所属新闻图集",

        var courseId: String?//": "所属课程id"
) : Serializable
