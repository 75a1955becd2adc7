/*
 * Holds app-wide constants: event type codes, database file names, string keys, the dictionary
 * jump types 1 to 4, and the name of the process ending in ":h5web".
 */
package com.priritro.mobile.language.utils

object GlobalName {
    /**
     * 全局性的常量定义区
     */
    /** 事件类型  */
    //登录
    const val TYPE_EVENT_LOGIN = 0x01
    //登出
    const val TYPE_EVENT_OUT = 2

    const val DOWNLOAD_DATABASE = "download.db"
    const val PLAY_HISTORY_DATABASE = "play_history.db"
    const val SEARCH_HISTORY_DATABASE = "search_history.db"

    const val PLAY_INFO = "play_info"
    const val SELECT_FRAGMENT = "select_fragment"

    //字典状态管理跳转
    const val TYPE_COURSE = 1//原版打开
    const val TYPE_AUDIO = 2//跳转到听力
    const val TYPE_VOCABULARY = 3//打开单词本
    const val TYPE_PERSONAL_CENTER = 4//跳转到个人中心

    const val QUESTION = "Question.db"

    const val HTML5_PROCESS_NAME = "com.priritro.mobile.language:h5web"
}
