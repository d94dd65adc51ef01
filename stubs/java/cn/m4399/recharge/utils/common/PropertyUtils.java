/*
 * Stand-in for the recharge library's persistent properties: one group of a file is kept in the
 * application's SharedPreferences named "<file>_<group>".
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PropertyUtils {

    private final SharedPreferences mPrefs;

    public PropertyUtils(Context context, String file, String group) {
        mPrefs = context.getSharedPreferences(file + "_" + group, Context.MODE_PRIVATE);
    }

    public String getProperty(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public void setProperty(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public void setProperties(HashMap<String, String> properties) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
