package com.priritro.mobile.language.base.event

//新回复
data class NewReplyEvent(var id: Int? = null)
