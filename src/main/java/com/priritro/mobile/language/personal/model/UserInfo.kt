package com.priritro.mobile.language.personal.model

/**
 * Every field is non-null, so building it from a response lacking one of these fails.
 */
data class UserInfo(
        var face: String,//头像路径
        var phone: String,//绑定的手机号
        var weixin: String,//绑定的微信号
        var token: String,//token，用于服务器验证身份
        var nickName: String,//nickName昵称
        var userId: String,//用户id
        var pwdIden: String,//是否有密码
        var type: String,//第一次登录的方式
        var qq: String//绑定的qq
)
