/*
 * Intent extra keys shared by ActivityEnter.newIntent and ActivityEnter.onCreate.
 */
@file:JvmName("ActivityEnterKt")

package ru.zallalin.androidmobile.ui.activities

internal const val SHOW_LOGIN_FIRST = "SHOW_LOGIN_FIRST"
internal const val CAN_BACK = "CAN_BACK"
internal const val CAN_SWITCH = "CAN_SWITCH"
internal const val NEED_OPEN_CABINET = "NEED_OPEN_CABINET"
