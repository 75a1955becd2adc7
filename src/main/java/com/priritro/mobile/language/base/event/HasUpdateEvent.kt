package com.priritro.mobile.language.base.event

/**
 * 检测到有版本升级
 */
class HasUpdateEvent
