package cn.belvavio.online.constants

import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

/**
 * RxBus的相关代码
 */
object RxBus {

    private var mBus: FlowableProcessor<Any>? = null

    /**
     * The processor is created lazily on first read; ofType and post read it through this getter.
     */
    val bus: Flowable<Any>
        @Synchronized get() {
            if (mBus == null) {
                mBus = PublishProcessor.create<Any>().toSerialized()
            }
            return mBus!!
        }

    fun <T> ofType(clz: Class<T>): Flowable<T> {
        return bus.ofType(clz)
    }

    fun post(obj: Any) {
        (bus as FlowableProcessor<Any>).onNext(obj)
    }

    fun complete() {
        mBus?.onComplete()
        // After completion the bus is dropped so the next read of bus builds a fresh
        // processor.
        reset()
    }

    fun reset() {
        mBus = null

    }

    //发送的消息体
    data class MsgEvent(var code: Int, var bundle: Bundle?) {
        val eventCode: Int
            get() = code

        val eventBundle: Bundle?
            get() = bundle
    }

}
