// Stand-in for androidx.health.services.client.data, which no registry serves: the data types,
// samples and exercise settings that the app and the Health Services stand-in exchange.
package androidx.health.services.client.data

interface Availability

class ExerciseLapSummary

/**
 * Only walking is offered here, whereas the library lists many exercise types.
 */
enum class ExerciseType { WALKING }

class DataType<T : Any, D : DataPoint<T>>(val name: String) {
    companion object {
        @JvmField
        val HEART_RATE_BPM = DataType<Double, SampleDataPoint<Double>>("HeartRate")
    }
}

abstract class DataPoint<T : Any>(val dataType: DataType<T, out DataPoint<T>>)

abstract class DataPointAccuracy

class HeartRateAccuracy(val sensorStatus: SensorStatus) : DataPointAccuracy() {
    enum class SensorStatus { ACCURACY_HIGH, ACCURACY_MEDIUM, ACCURACY_LOW, UNRELIABLE, NO_CONTACT }
}

/**
 * Unlike the library's sample, this one carries no time since boot or metadata, only type, value
 * and optional accuracy.
 */
class SampleDataPoint<T : Any>(
    dataType: DataType<T, SampleDataPoint<T>>,
    val value: T,
    val accuracy: DataPointAccuracy? = null,
) : DataPoint<T>(dataType)

class DataPointContainer(private val dataPoints: List<DataPoint<*>>) {
    val dataTypes: Set<DataType<*, *>> get() = dataPoints.map { it.dataType }.toSet()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getData(type: DataType<T, SampleDataPoint<T>>): List<SampleDataPoint<T>> =
        dataPoints.filter { it.dataType == type } as List<SampleDataPoint<T>>
}

class ExerciseUpdate(val latestMetrics: DataPointContainer)

class ExerciseConfig(
    val exerciseType: ExerciseType,
    val dataTypes: Set<DataType<*, *>>,
    val isAutoPauseAndResumeEnabled: Boolean,
    val isGpsEnabled: Boolean,
) {
    class Builder(private val exerciseType: ExerciseType) {
        private var dataTypes: Set<DataType<*, *>> = emptySet()
        private var autoPause = false
        private var gps = false
        fun setDataTypes(dataTypes: Set<DataType<*, *>>) = apply { this.dataTypes = dataTypes }
        fun setIsAutoPauseAndResumeEnabled(enabled: Boolean) = apply { autoPause = enabled }
        fun setIsGpsEnabled(enabled: Boolean) = apply { gps = enabled }
        fun build() = ExerciseConfig(exerciseType, dataTypes, autoPause, gps)
    }

    companion object {
        @JvmStatic
        fun builder(exerciseType: ExerciseType) = Builder(exerciseType)
    }
}
