/*
 * Wraps a checkbox so that each checked-state change reaching the installed listener is also
 * posted to the app's statistics repository as a click whose value is "true" or "false". Each
 * constructor builds the LoggerableElement from the view and its attributes, and getElement
 * exposes it through ILoggerable.
 */
package ru.zallalin.androidmobile.analytics.loggerable

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton

import androidx.appcompat.widget.AppCompatCheckBox

import ru.zallalin.androidmobile.App

class CheckboxLoggerable : AppCompatCheckBox, ILoggerable {
    private lateinit var lElement: LoggerableElement

    constructor(context: Context) : super(context){
        lElement = LoggerableElement.fromView(this, context, null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        lElement = LoggerableElement.fromView(this, context, attrs)
        // Null still goes through the override below, so the logging wrapper is installed even if
        // no caller ever sets a listener.
        setOnCheckedChangeListener (null) //this is needed for our override
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        lElement = LoggerableElement.fromView(this, context, attrs)
    }

    /**
     * The given listener is wrapped, not replaced: the caller's listener runs first, then the
     * change is logged, and a null listener still logs.
     */
    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        super.setOnCheckedChangeListener(object : OnCheckedChangeListener{
            override fun onCheckedChanged(group: CompoundButton?, isChecked: Boolean) {
                listener?.onCheckedChanged(group, isChecked)
                sendToLogger(isChecked)
            }
        })
    }

    private fun sendToLogger(isChecked: Boolean){
        val parentView = LoggerableUtils.getParentWithBlock(this)
        val value = if(isChecked) "true" else "false"

        // The click is attached to the nearest parent block found by LoggerableUtils and to the
        // current referer screen info.
        App.repo.postStatClick(value, lElement, parentView, App.referer_screen_info)
    }

    override fun getElement(): LoggerableElement {
        return lElement
    }

}
