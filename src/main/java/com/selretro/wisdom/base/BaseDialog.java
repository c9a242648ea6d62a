/*
 * Base for full-screen dialogs. The public constructor fixes the animation style, and the private
 * one configures the window, inflates the layout id from getView() and hands the root view to
 * reader() for binding. Both abstract methods run inside the superclass constructor, so a
 * subclass's own field initializers have not run yet when getView() and reader() are called.
 */
package com.selretro.wisdom.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.selretro.wisdom.R;

/**
 * 全局Dialog的基类
 */
public abstract class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context) {
        this(context, R.style.MyAnimDialog);
    }

    /**
     * The order matters: window settings come first, then the content view must be set before
     * reader() can look up views inside root.
     */
    private BaseDialog(Context context, int theme) {
        super(context, theme);
        initDialogConfig();
        View root = View.inflate(context, getView(), null);
        setContentView(root);
        reader(context, root);
    }

    /**
     * dialog默认设置
     */
    private void initDialogConfig() {
        Window window = getWindow();
        // Clearing the decor padding lets the content reach the window edges instead of sitting
        // inside the theme's inset.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Only outside touches are blocked from cancelling; other cancel paths keep the dialog's
        // default.
        setCanceledOnTouchOutside(false);
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * 绘制view
     *
     * @param context 上下文
     * @param root    根节点
     */
    protected abstract void reader(Context context, View root);

    /**
     * 添加layout
     */
    protected abstract int getView();

    /**
     * Every id the subclasses look up is in their own layout, so callers use the view directly.
     */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        // The call only delegates to the superclass.
        return super.findViewById(id);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
