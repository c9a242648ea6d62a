/*
 * Describes one published build for the update dialogs. versionMessage puts each
 * semicolon-separated entry of displayMessage on its own line, or gives a fixed prompt when it is
 * empty. isForce is true only when force is 1.
 */
package com.selretro.wisdom.version

import android.text.TextUtils

data class APkVersion(
        var versionName: String,
        var code: Int,
        var version: String,
        var displayMessage: String,
        var versionUrl: String,
        var force: Int = 0
){
    fun isForce(): Boolean {
        return force == 1
    }

    //版本更新显示信息
    val versionMessage: String
        get() {
            val builder: StringBuilder
            if (!TextUtils.isEmpty(displayMessage)) {
                builder = StringBuilder()

                val list = displayMessage.split(";")
                // Example: "Fix login;Faster sync" gives "Fix login\nFaster sync", with no newline
                // after the last entry.
                for (i in list.indices) {
                    if (i == list.size - 1) {
                        builder.append(list[i])//多行显示版本号更新信息，最后一行要判断一下，防止最后一行显示空行
                    } else {
                        builder.append(list[i])
                        builder.append("\n")
                    }
                }
            } else {
                builder = StringBuilder("检测到新版本，请立即更新")
            }
            return builder.toString()
        }
}
