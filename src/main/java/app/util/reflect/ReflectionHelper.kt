/*
 * Wraps class lookup, method lookup and invocation so that the listed checked reflection
 * exceptions become null. Any other exception still propagates to the caller.
 */
package app.util.reflect

import android.content.Context
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ReflectionHelper {
    @JvmStatic
    fun classOrNull(className: String): Class<*>? =
        try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            null
        }

    @JvmStatic
    fun loadClassFromContext(context: Context, className: String): Class<*>? =
        try {
            // Resolves the name through the context's class loader rather than the caller's.
            context.getClassLoader().loadClass(className)
        } catch (e: ClassNotFoundException) {
            null
        }

    @JvmStatic
    fun findDeclaredMethod(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>): Method? =
        try {
            // Declared lookup finds methods of any visibility declared on clazz itself, not
            // inherited ones.
            clazz.getDeclaredMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            null
        }

    @JvmStatic
    fun findPublicMethod(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>): Method? =
        try {
            // Public lookup includes inherited public methods.
            clazz.getMethod(methodName, *parameterTypes)
        } catch (e: NoSuchMethodException) {
            null
        }

    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, receiver: Any?, vararg args: Any?): Any? =
        try {
            // If the receiver is not a clazz instance, cast throws ClassCastException, which is
            // not caught here.
            method.invoke(clazz.cast(receiver), *args)
        } catch (e: IllegalAccessException) {
            null
        } catch (e: InvocationTargetException) {
            null
        }
}
