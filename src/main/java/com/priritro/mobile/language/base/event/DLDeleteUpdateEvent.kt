package com.priritro.mobile.language.base.event

/**
 * 下栽列表有更新
 */
class DLDeleteUpdateEvent
