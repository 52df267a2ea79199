/*
 * Wraps a MainActivity instance as a no-argument function value that calls its askPhotoAccess
 * method.
 */
package cn.pelbenor.cloudphoto

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 MainActivity.askPhotoAccess 的函数引用（无参数）。
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AskPhotoAccessReference(instance: Any) :
    FunctionReferenceImpl(0, instance, MainActivity::class.java, "askPhotoAccess", "askPhotoAccess()V", 0),
    Function0<Unit> {
    /**
     * The receiver is cast on every call, so a wrong instance fails here rather than at
     * construction.
     */
    override fun invoke() {
        (receiver as MainActivity).askPhotoAccess()
    }
}
