package life.sigol.parkgolf.camera

import kotlin.math.atan
import kotlin.math.tan

/**
 * 카메라 거리 계산용 순수 수학.
 */
object CameraGeometry {

    data class Fov(val horizontalRad: Double, val verticalRad: Double)

    /**
     * 버퍼 비율로 잘린 센서 영역 기준의 가로/세로 시야각.
     * 입력이 없거나 퇴화하면 null이며 센서 대각 fallback은 하지 않는다.
     */
    fun lensFov(
        sensorWidthMm: Float?,
        sensorHeightMm: Float?,
        focalLengthMm: Float?,
        bufferWidth: Int,
        bufferHeight: Int
    ): Fov? {
        if (sensorWidthMm == null || sensorHeightMm == null || focalLengthMm == null) return null
        if (sensorWidthMm <= 0f || sensorHeightMm <= 0f || focalLengthMm <= 0f) return null
        if (bufferWidth <= 0 || bufferHeight <= 0) return null

        val sensorRatio = sensorWidthMm / sensorHeightMm
        val bufferRatio = bufferWidth.toFloat() / bufferHeight.toFloat()
        /**
         * Crop the sensor to the buffer's aspect ratio. A 6.4x4.8 mm (4:3) sensor with a 16:9
         * buffer keeps the full width and uses 6.4x3.6 mm.
         */
        val used = if (bufferRatio > sensorRatio)
            sensorWidthMm to sensorWidthMm / bufferRatio
        else
            sensorHeightMm * bufferRatio to sensorHeightMm
        return Fov(
            horizontalRad = 2.0 * atan(used.first / (2.0 * focalLengthMm)),
            verticalRad = 2.0 * atan(used.second / (2.0 * focalLengthMm))
        )
    }

    data class Projection(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val verticalFovRad: Double,
        val focalPixels: Double
    ) {
        val right: Float get() = left + width
        val bottom: Float get() = top + height
    }

    /**
     * 프리뷰/분석 버퍼 → 보이는 프리뷰 뷰로 투영.
     * **작은 쪽 비율로 스케일**해 뷰 안에 맞추고 가운데 정렬한다.
     * 버퍼가 90/270° 회전되면 가로/세로가 뒤집히고 수직 시야는 가로 시야가 된다.
     */
    fun projection(
        fov: Fov,
        bufferWidth: Int,
        bufferHeight: Int,
        rotationDegrees: Int,
        viewWidth: Int,
        viewHeight: Int
    ): Projection? {
        if (viewWidth <= 0 || viewHeight <= 0) return null
        if (bufferWidth <= 0 || bufferHeight <= 0) return null

        // Folds any input into 0..359, so -90 becomes 270 and 450 becomes 90.
        val normalizedRotation = ((rotationDegrees % 360) + 360) % 360
        val rotated = normalizedRotation == 90 || normalizedRotation == 270
        val rotatedWidth = if (rotated) bufferHeight.toDouble() else bufferWidth.toDouble()
        val rotatedHeight = if (rotated) bufferWidth.toDouble() else bufferHeight.toDouble()
        val verticalFov = if (rotated) fov.horizontalRad else fov.verticalRad
        // The smaller ratio fits the whole buffer inside the view. A 1080x1920 view with a rotated
        // 480x640 buffer gives min(2.25, 3.0) = 2.25, so the image is 1080x1440 with top = 240.
        val scale = minOf(viewWidth / rotatedWidth, viewHeight / rotatedHeight)
        val width = rotatedWidth * scale
        val height = rotatedHeight * scale
        // focalPixels is in view pixels, so spans given to distanceMeters must be measured in the
        // same view coordinates.
        return Projection(
            left = ((viewWidth - width) / 2.0).toFloat(),
            top = ((viewHeight - height) / 2.0).toFloat(),
            width = width.toFloat(),
            height = height.toFloat(),
            verticalFovRad = verticalFov,
            focalPixels = (height / 2.0) / tan(verticalFov / 2.0)
        )
    }

    /**
     * 핀홀 관측 거리:
     * `distance = realHeight * focalPixels / spanPixels * calibration`
     * 입력이 퇴화하면 null(무한대/정의 불가를 표시하지 않음).
     */
    fun distanceMeters(
        realHeightMeters: Double,
        spanPixels: Double,
        focalPixels: Double,
        calibration: Double = 1.0
    ): Double? {
        if (realHeightMeters <= 0.0 || spanPixels <= 0.0 || focalPixels <= 0.0) return null
        val distance = realHeightMeters * focalPixels / spanPixels * calibration
        // Rejects overflow to infinity, and a NaN calibration.
        return distance.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * 땅 평면 전방 거리(세로 카메라, 광축=수평면이라고 가정):
     * `distance = h / tan(θ) * calibration`
     * [depressionDegrees]는 수평선에서 낮은 쪽으로 내린 각(아래 볼수록 큼).
     * [MIN_DEPRESSION_DEGREES] 미만이거나 90° 이상이거나 NaN이면 null — 무한 거리를 표시하지 않는다.
     */
    fun distanceFromTilt(
        deviceHeightMeters: Double,
        depressionDegrees: Double,
        calibration: Double = 1.0
    ): Double? {
        if (deviceHeightMeters <= 0.0) return null
        if (depressionDegrees < MIN_DEPRESSION_DEGREES) return null
        if (depressionDegrees >= 90.0) return null
        // At 1.0 m height, 5° gives 1/tan(5°) ≈ 11.4 m. At the 0.6° minimum it gives about 95.5 m.
        val distance = deviceHeightMeters /
            tan(Math.toRadians(depressionDegrees)) * calibration
        // A NaN depression slips past both range checks, and it is rejected here as non-finite.
        return distance.takeIf { it.isFinite() && it > 0.0 }
    }

    /** 핀홀 거리 채널의 신뢰 상한. */
    const val RELIABLE_MAX_METERS = 60.0
    const val MIN_DEPRESSION_DEGREES = 0.6

    enum class Reliability { TOO_CLOSE, GOOD, TOO_FAR }

    /**
     * Both bounds are inclusive for GOOD: 3.0 m and 60.0 m are GOOD.
     */
    fun reliability(distance: Double): Reliability = when {
        distance < RELIABLE_MIN_METERS -> Reliability.TOO_CLOSE
        distance <= RELIABLE_MAX_METERS -> Reliability.GOOD
        else -> Reliability.TOO_FAR
    }

    /** tilt 채널 전용 신뢰 상한. */
    const val TILT_RELIABLE_MAX_METERS = 35.0
    const val RELIABLE_MIN_METERS = 3.0

    /**
     * Same lower bound as the pinhole channel, but with a tighter 35 m upper bound.
     */
    fun tiltReliability(distance: Double): Reliability = when {
        distance < RELIABLE_MIN_METERS -> Reliability.TOO_CLOSE
        distance <= TILT_RELIABLE_MAX_METERS -> Reliability.GOOD
        else -> Reliability.TOO_FAR
    }

    /**
     * 실측 보정.
     * 현재 추정 거리([measured], 보정 전 같은 채널)와 실제 거리([actual])로
     * 배율 m=actual/measured를 단일지점(절편 0) 비율추정으로 잡는다.
     * 퇴화 입력·0.5~2.0 밖의 배율은 보정하지 않는다(null).
     */
    fun calibrationFactor(measured: Double, actual: Double): Double? {
        if (measured <= 0.0 || actual <= 0.0) return null
        val factor = actual / measured
        // The range is inclusive. Measured 20 and actual 25 give 1.25. Measured 10 and actual 25
        // give 2.5, which is rejected.
        return factor.takeIf { it in 0.5..2.0 }
    }
}
