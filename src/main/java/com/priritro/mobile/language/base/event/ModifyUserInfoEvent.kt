package com.priritro.mobile.language.base.event

//修改用户信息
data class ModifyUserInfoEvent(var eventType: Int)
