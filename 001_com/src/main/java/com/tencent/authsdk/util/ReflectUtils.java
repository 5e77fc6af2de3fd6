/*
 * Gathers the fields declared by a class and by each of its superclasses into one set, recursing
 * through getSuperclass.
 */
package com.tencent.authsdk.util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class ReflectUtils {

    private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }
    };

    /**
     * 获取某个类所有字段，包括从其父类继承的字段
     *
     * @param cls 类的class对象
     * @return 返回字段集合
     */
    public static Set<Field> getAllFields(Class<?> cls) {
        Set<Field> fields = new HashSet<>();
        collectFields(cls, fields);
        return fields;
    }

    /**
     * Recursion ends at null, which getSuperclass returns past Object and for interfaces and
     * primitives. Fields of every visibility are collected, static ones included, but fields of
     * implemented interfaces are not.
     */
    private static void collectFields(Class<?> cls, Set<Field> fields) {
        if (cls == null) {
            return;
        }
        Field[] declaredFields = cls.getDeclaredFields();
        for (Field field : declaredFields) {
            fields.add(field);
        }
        collectFields(cls.getSuperclass(), fields);
    }

}
