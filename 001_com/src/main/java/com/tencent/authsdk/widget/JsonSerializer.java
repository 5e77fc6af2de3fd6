/*
 * Turns a map of values into JSON text by recursion over one shared StringBuilder: toJson starts
 * with writeMap, and writeEntry picks a writer by the value's runtime type, calling back into the
 * map, list, array and bean writers for nested values. Beans are read field by field through
 * reflection. Writers add a comma after each entry but the last and then strip any trailing comma,
 * so entries skipped as null still leave valid separators.
 */
package com.tencent.authsdk.widget;

import android.annotation.SuppressLint;
import android.util.Log;

import com.tencent.authsdk.util.ReflectUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonSerializer {

    private final StringBuilder json = new StringBuilder();

    /**
     * @return json字符串
     */
    public String toJson(Map<String, Object> map) {
        // On any RuntimeException, such as a map key that is not a String, the stack trace is
        // printed and the text written so far is returned.
        try {
            writeMap(map);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private void writeMap(Map<?, ?> map) {
        json.append("{");
        for (Iterator<?> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            writeEntry(key, map.get(key), iterator.hasNext());
        }

        trimTrailingComma(json);
        json.append("}");
    }

    /**
     * A null key means a list or array element, so no name is written; a null value or a
     * serialVersionUID key writes nothing at all, not even a comma.
     */
    private void writeEntry(String key, Object value, boolean hasNext) {
        if (value == null) {
            return;
        }

        if ("serialVersionUID".equals(key)) {
            return;
        }

        if (key != null) {
            json.append("\"").append(key).append("\"").append(":");
        }
        // Anything that is not a boxed primitive, text, Date, array, List or Map is written as an
        // object of its fields.
        if (isNumber(value)) {
            writeRaw(value);
        } else if (isCharSequence(value)) {
            writeString(value.toString());
        } else if (isDate(value)) {
            writeDate(value);
        } else if (isArray(value)) {
            writeArray(value);
        } else if (isList(value)) {
            writeList((List<?>) value);
        } else if (isMap(value)) {
            writeMap((Map<?, ?>) value);
        } else {
            writeBean(value);
        }

        if (hasNext) {
            json.append(",");
        }
    }

    private void writeDate(Object value) {
        json.append("\"").append(dateFormatHolder.get().format(value)).append("\"");
    }

    private boolean isDate(Object value) {
        return value instanceof Date;
    }

    private void writeBean(Object object) {
        json.append("{");
        Map<String, Object> map = beanToMap(object);
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            writeEntry(key, map.get(key), iterator.hasNext());
        }

        trimTrailingComma(json);
        json.append("}");
    }


    /**
     * Collects the non-null values of the fields ReflectUtils returns for the class, keyed by
     * field name, opening up non-public fields first; the HashMap gives no fixed key order. An
     * access failure is logged and the fields gathered so far are kept.
     */
    private static Map<String, Object> beanToMap(Object object) {
        Map<String, Object> res = new HashMap<>();
        try {
            Class<?> clazz = object.getClass();
            Set<Field> fields = ReflectUtils.getAllFields(clazz);
            for (Field field : fields) {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object value = field.get(object);
                if (value != null) {
                    res.put(field.getName(), value);
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            Log.e("Tencent-tag", "Fetch bean value faild");
        }
        return res;
    }

    private void writeList(List<?> list) {
        json.append("[");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Example: for the list [1, null] the first entry writes "1,", the null writes
            // nothing, and the trailing comma is trimmed to give [1].
            writeEntry(null, list.get(i), i != size - 1);
        }
        trimTrailingComma(json);
        json.append("]");
    }

    private void writeArray(Object obj) {
        json.append("[");
        int length = Array.getLength(obj);
        for (int i = 0; i < length; i++) {
            Object value = Array.get(obj, i);
            writeEntry(null, value, i != length - 1);
        }
        trimTrailingComma(json);
        json.append("]");
    }

    private void writeRaw(Object number) {
        json.append(number);
    }

    /**
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again; a tab becomes \t rather than \\t.
     */
    private void writeString(String s) {
        if (s.contains("\\")) {
            s = s.replace("\\", "\\\\");
        }
        if (s.contains("\n")) {
            s = s.replace("\n", "\\n");
        }
        if (s.contains("\r")) {
            s = s.replace("\r", "\\r");
        }
        if (s.contains("\t")) {
            s = s.replace("\t", "\\t");
        }
        if (s.contains("\"")) {
            s = s.replace("\"", "\\\"");
        }
        json.append("\"").append(s).append("\"");
    }

    private static void trimTrailingComma(StringBuilder json) {
        int index = json.length();
        if (",".equals(json.substring(index - 1, index))) {
            json.deleteCharAt(index - 1);
        }
    }

    private static boolean isMap(Object obj) {
        return obj instanceof Map;
    }

    private static boolean isList(Object obj) {
        return obj instanceof List;
    }

    private static boolean isArray(Object obj) {
        return obj.getClass().isArray();
    }

    private static boolean isCharSequence(Object obj) {
        return obj instanceof CharSequence || obj instanceof Character;
    }

    /**
     * Booleans go down the raw path too, so they are written unquoted as true or false.
     */
    private static boolean isNumber(Object obj) {
        return obj instanceof Integer || obj instanceof Boolean || obj instanceof Double
                || obj instanceof Long || obj instanceof Byte || obj instanceof Float || obj instanceof Short;

    }

    /**
     * 线程安全
     */
    private final static ThreadLocal<DateFormat> dateFormatHolder = new ThreadLocal<DateFormat>() {
        @SuppressLint("SimpleDateFormat")
        @Override
        protected DateFormat initialValue() {
            // Each thread gets its own SimpleDateFormat on first use, since one instance must not
            // be shared across threads; writeDate quotes its year-month-day hour:minute:second
            // output.
            return createDateFormat();
        }

        @SuppressLint("SimpleDateFormat")
        protected DateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
}
