// Stand-in for androidx.health.services.client, which no registry serves: the watch's Health
// Services as one in-process device. Its exercise client keeps the app's update callback and whether
// an exercise runs; a run hands the running exercise its heart-rate samples through deliver.
package androidx.health.services.client

import android.content.Context
import androidx.health.services.client.data.Availability
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseLapSummary
import androidx.health.services.client.data.ExerciseUpdate

object HealthServices {
    private val device = HealthServicesClient()

    /**
     * The context is ignored and every call returns the one shared client, so callbacks and
     * exercise state are common to all callers.
     */
    @JvmStatic
    fun getClient(context: Context): HealthServicesClient = device
}

class HealthServicesClient internal constructor() {
    val exerciseClient = ExerciseClient()
}

class ExerciseClient internal constructor() {
    var updateCallback: ExerciseUpdateCallback? = null
        private set

    /** The running exercise's configuration; null while none runs. */
    var exerciseConfig: ExerciseConfig? = null
        internal set

    fun setUpdateCallback(callback: ExerciseUpdateCallback) {
        updateCallback = callback
        // Unlike the library, where registration completes asynchronously, this stub calls
        // onRegistered at once on the caller's thread.
        callback.onRegistered()
    }

    /** The sensors' side: a running exercise that records the update's data types passes it on. */
    fun deliver(update: ExerciseUpdate) {
        val config = exerciseConfig ?: return
        if (update.latestMetrics.dataTypes.any { it in config.dataTypes }) updateCallback?.onExerciseUpdateReceived(update)
    }
}

suspend fun ExerciseClient.startExercise(configuration: ExerciseConfig) {
    exerciseConfig = configuration
}

suspend fun ExerciseClient.endExercise() {
    exerciseConfig = null
}

interface ExerciseUpdateCallback {
    fun onExerciseUpdateReceived(update: ExerciseUpdate)
    fun onAvailabilityChanged(dataType: DataType<*, *>, availability: Availability)
    fun onLapSummaryReceived(lapSummary: ExerciseLapSummary)
    fun onRegistered()
    fun onRegistrationFailed(throwable: Throwable)
}
