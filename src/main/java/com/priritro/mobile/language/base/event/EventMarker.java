package com.priritro.mobile.language.base.event;

/**
 * 描述:事件标识符
 */
public class EventMarker {

}
