/*
 * Reads values through reflection: it invokes static no-argument methods by class name, and finds
 * fields by walking up a class's superclasses before making them accessible and reading them.
 * getMatchingFieldValue pairs each candidate class name with the field name at the same index and
 * returns the first read that succeeds.
 */
package com.cyvazo.sdk.smartlook.util

import android.view.View
import java.lang.reflect.Field

internal object ReflectionUtils {

    fun <T : Any> invokeStaticMethod(className: String, methodName: String, cls: Class<T>): T? {
        // Any missing class or method, or a failed call or cast, throws to the caller, while a
        // null return passes through cast as null.
        return cls.cast(Class.forName(className).getDeclaredMethod(methodName).invoke(null))
    }

    fun <T : Any> getMatchingFieldValue(target: View, actualClassNames: List<String?>, expectedFieldNames: List<String>, cls: Class<T>): T? {
        actualClassNames.forEachIndexed { index, actualClassName ->
            try {
                // A null class name matches any target, and any other name must equal the target's
                // exact runtime class, so subclasses do not match.
                if (actualClassName != null && target.javaClass != Class.forName(actualClassName)) {
                    return@forEachIndexed
                }
                // Any exception, such as a missing field, a too-short field list or a failed cast,
                // moves on to the next candidate, but a field holding null ends the search with
                // null.
                return cls.cast(getFieldValue(expectedFieldNames[index], target))
            } catch (e: Exception) {}
        }
        return null
    }

    @JvmStatic
    fun getFieldValue(fieldName: String, target: Any): Any? {
        return readField(fieldName, target)
    }

    private fun readField(fieldName: String, target: Any): Any? {
        return findField(fieldName, target.javaClass).let {
            it.isAccessible = true
            it.get(target)
        }
    }

    private fun findField(fieldName: String, target: Class<*>): Field {
        var searchType: Class<*> = target
        // Checks the nearest class first, so a field redeclared in a subclass wins over one with
        // the same name higher up.
        while (Any::class.java != searchType) {
            searchType.declaredFields.forEach {
                if (fieldName == it.name) {
                    return it
                }
            }
            searchType = searchType.superclass
        }
        throw NoSuchFieldException("Field $fieldName not found for class $target")
    }
}
