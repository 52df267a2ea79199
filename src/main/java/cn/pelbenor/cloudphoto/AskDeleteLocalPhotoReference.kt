/*
 * Wraps a MainActivity instance as a two-argument function value, so callers can pass its
 * askDeleteLocalPhoto method around as a Uri-and-callback function.
 */
package cn.pelbenor.cloudphoto

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 MainActivity.askDeleteLocalPhoto 的函数引用，参数为照片 Uri 与结果回调。
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class AskDeleteLocalPhotoReference(instance: Any) :
    FunctionReferenceImpl(
        2,
        instance,
        MainActivity::class.java,
        "askDeleteLocalPhoto",
        "askDeleteLocalPhoto(Landroid/net/Uri;Lkotlin/jvm/functions/Function1;)V",
        0,
    ),
    Function2<Uri, Function1<Boolean, Unit>, Unit> {
    /**
     * The stored receiver must be a MainActivity or this cast throws; the Boolean callback is
     * passed on unchanged.
     */
    override fun invoke(p1: Uri, p2: Function1<Boolean, Unit>) {
        (receiver as MainActivity).askDeleteLocalPhoto(p1, p2)
    }
}
