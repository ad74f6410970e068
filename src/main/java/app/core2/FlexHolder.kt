package app.core2

import androidx.room.RoomDatabase

import app.auth.nativeflow.RequestContext
import app.acquisition2.AcquisitionController

import com.fenrivel.haloswan.db.AppDatabase
import com.fenrivel.haloswan.pay.acquisition.AcquisitionUploadPolicy.FailureDisposition
import com.fenrivel.haloswan.pay.acquisition.UploadResultCallback

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared holder whose slots are interpreted according to [kind]. Kind 0 is the swan_record2 DAO
 * (AppDatabase.recordDao()), kind 3 the install-context upload's callback holder; the library
 * roles no app code constructs stand in leftout/app/core2/FlexHolder.kt.
 */
class FlexHolder {

    @JvmField
    val kind: Int

    @JvmField
    var target: Any? = null

    @JvmField
    var buffer: Any? = null

    @JvmField
    var source: Any? = null

    @JvmField
    var handle: Any? = null

    /**
     * first..fourth go to handle, source, target, buffer.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        handle = first
        source = second
        target = third
        buffer = fourth
    }

    constructor(database: AppDatabase) {
        kind = 0
        source = database
        // (Its unused record insert and delete adapters stand in leftout/app/core2/FlexHolder.kt.)
    }

    fun findRecordsByHosts(serverIps: List<*>?): List<*> {
        val builder = StringBuilder("SELECT * FROM swan_record2 WHERE serverIp IN (")
        androidx.room.util.appendPlaceholders(builder, if (serverIps == null) 1 else serverIps.size)
        val sql = builder.append(")").toString()
        return androidx.room.util.performBlocking(source as RoomDatabase, true, false, app.net.FunctionDispatcher(6, sql, serverIps)) as List<*>
    }

    fun finish(disposition: FailureDisposition) {
        // Only the first call uploads, even with concurrent or repeated calls with other
        // dispositions.
        if (!(source as AtomicBoolean).compareAndSet(false, true)) {
            return
        }
        (handle as AcquisitionController).postIfCurrent(target as RequestContext, UploadResultCallback(this, disposition))
    }

}
