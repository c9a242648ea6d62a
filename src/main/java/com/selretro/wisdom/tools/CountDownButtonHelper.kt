/*
 * Drives a countdown label on a button through one CountDownTimer built in the constructor. start
 * sets the button's enabled state and runs the timer. Each tick rewrites the text as the prefix
 * plus the remaining seconds. When the timer ends, the button is re-enabled, the default text is
 * restored and the listener, if one was set before then, is called. stop restores the text and
 * cancels the timer. CountDownTimer.cancel does not run onFinish, so the listener is not called
 * after stop.
 */
package com.selretro.wisdom.tools

import android.os.CountDownTimer
import android.widget.Button

/**
 * 验证码获取倒计时按钮
 */
class CountDownButtonHelper
/**
 * 构造方法
 *
 * @param button
 * 显示控件
 * @param defaultString
 * 初始显示内容
 * @param fix
 * 显示剩余时间的前缀
 * @param max
 * 最大时间（秒）
 * @param interval
 * 间隔（秒）
 *
 * max * 1000
 * interval * 1000 - 10
 */
(private val button: Button, private val defaultString: String, private val fix: String, max: Int, interval: Int) {

    private var listener: OnFinishListener? = null
    private val countDownTimer: CountDownTimer

    init {

        // The interval is shortened by 10 ms, so for interval 1 the timer ticks every 990 ms.
        countDownTimer = object : CountDownTimer((max * 1000).toLong(), (interval * 1000 - 10).toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                // Adding 15 ms makes readings that arrive a few milliseconds early round to the
                // whole second. With a remaining time of 59990 ms this gives (59990 + 15) / 1000 =
                // 60, where plain division would show 59.
                button.text = "$fix(${(millisUntilFinished + 15) / 1000}秒)"
            }

            override fun onFinish() {
                button.isEnabled = true
                button.text = defaultString
                listener?.finish()
            }
        }
    }

    /**
     * 开始倒计时
     */
    fun start(btnEnable: Boolean) {
        button.isEnabled = btnEnable
        countDownTimer.start()
    }

    /**
     * 停止倒计时
     */
    fun stop(btnEnable: Boolean) {
        button.isEnabled = btnEnable
        button.text = defaultString
        countDownTimer.cancel()
    }

    /**
     * 请求倒计时结束后的回调接口
     *
     */
    interface OnFinishListener {
        fun finish()
    }

    /**
     * 设置监听
     *
     * @param listener
     */
    fun setOnFinishListener(listener: OnFinishListener) {
        this.listener = listener
    }

}
