/*
 * Provides Kotlin extension helpers for form checks and list styling. The message variants show a
 * toast and return true when a check fails, so callers can write early returns such as if
 * (field.isNull("...")) return. The phone check uses RegularUtils.isMobile. refreshStyle gives a
 * TwinklingRefreshLayout a shared header look and turns refresh and load-more on or off.
 */
package com.selretro.wisdom.tools

import android.majiaqi.lib.tools.other.RegularUtils
import android.majiaqi.lib.tools.other.ToastHelper
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView

import com.selretro.wisdom.R
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout

/**
 * Returns the result without a toast, for callers that show their own message.
 */
inline fun TextView.isNull(): Boolean = text.isNullOrEmpty()


inline fun EditText.isNull(): Boolean = text.isNullOrEmpty()

//------------------------------------------------------------------
        //检验输入内容是不是非空或是否和规则不匹配 的公共方法
//------------------------------------------------------------------

fun TextView.isNull(message: String): Boolean {
    // TextUtils.isEmpty is true for null or zero length, so text that is only spaces passes as
    // filled.
    return if (TextUtils.isEmpty(text)) {
        ToastHelper.getDEFAULT().show(message)
        true
    } else {
        false
    }
}

fun EditText.isNull(message: String): Boolean {
    return if (TextUtils.isEmpty(text)) {
        ToastHelper.getDEFAULT().show(message)
        true
    } else {
        false
    }
}

fun String.isNull(message: String): Boolean {
    return if (TextUtils.isEmpty(this)) {
        ToastHelper.getDEFAULT().show(message)
        true
    } else {
        false
    }
}

/**
 * Returns true (not a phone) after toasting, which is the same sense as the isNull helpers.
 */
fun String.isNotPhone(message: String): Boolean {
    return if (!RegularUtils.isMobile(this)) {
        ToastHelper.getDEFAULT().show(message)
        true
    } else {
        false
    }
}


//------------------------------------------------------------------
        //刷新控件修改成统一风格
//------------------------------------------------------------------
fun TwinklingRefreshLayout.refreshStyle(refreshEnable: Boolean, loadMoreEnable: Boolean) {
    // Creates a new header on each call, tinted with the theme colour.
    val headerView = ProgressLayout(context).apply {
        setColorSchemeResources(R.color.themeColor)
    }
    //设置头部风格
    this.setHeaderView(headerView)
    //悬浮
    this.setFloatRefresh(true)
    //设置过度拉动显示
    this.setOverScrollRefreshShow(false)
    //设置头部高度，显示宽度
    this.setHeaderHeight(100f)
    //设置最大的头部拉动高度，显示高度
    this.setMaxHeadHeight(100f)
    //过度拉动高度
    this.setOverScrollHeight(100f)

    this.setEnableRefresh(refreshEnable)
    this.setEnableLoadmore(loadMoreEnable)
    // Automatic loading at the bottom of the list follows the same flag as manual load-more.
    this.setAutoLoadMore(loadMoreEnable)
}
