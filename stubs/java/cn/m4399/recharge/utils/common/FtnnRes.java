/*
 * Stand-in for the recharge library's resource lookup: finds resources by name in the running
 * application's own resources. Its callers hand it no Context, so it asks the framework for the
 * current application.
 */
package cn.m4399.recharge.utils.common;

import android.app.Application;

public class FtnnRes {

    private static Application app() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    private static int id(String name, String type) {
        Application app = app();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    public static String RStringStr(String name) {
        return app().getString(RString(name));
    }

    public static int RString(String name) {
        return id(name, "string");
    }

    public static int RLayout(String name) {
        return id(name, "layout");
    }

    public static int RId(String name) {
        return id(name, "id");
    }

    public static int RDrawable(String name) {
        return id(name, "drawable");
    }

    public static int RStyle(String name) {
        return id(name, "style");
    }
}
