/*
 * Holds process-wide state in static volatile fields: an Android Context and a settings object
 * that starts as DialogRequestCoroutine.DEFAULT.
 */
package app.holder;

import android.content.Context;

import app.diagnosis.DialogRequestCoroutine;

/**
 * 应用级持有者，保存全局 Context 与设置。
 */
public final class AppHolder {
    public static final AppHolder INSTANCE = new AppHolder();

    private AppHolder() {}

    public static volatile Context context;
    public static volatile DialogRequestCoroutine settings = DialogRequestCoroutine.DEFAULT;
}
