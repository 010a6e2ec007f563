/*
 * Checks CameraGeometry's lens, projection, distance, reliability and calibration math against
 * hand-worked numbers, along with its null returns for unusable input.
 */
package life.sigol.parkgolf.camera

import kotlin.math.atan
import kotlin.math.tan
import life.sigol.parkgolf.camera.CameraGeometry.Reliability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The camera math the rangefinder readings rest on. */
class CameraGeometryTest {
    /**
     * A 6.4 x 4.8 mm sensor behind a 4 mm lens, feeding a 1280x720 buffer.
     */
    private val fov = CameraGeometry.lensFov(6.4f, 4.8f, 4f, 1280, 720)!!

    @Test
    fun lensFovCropsTheSensorToTheBufferEitherWay() {
        // The 16:9 buffer keeps the full 6.4 mm width and crops the height to 6.4 x 720/1280 = 3.6
        // mm; each angle is 2·atan(size / 8 mm).
        assertEquals(2 * atan(6.4 / 8), fov.horizontalRad, 1e-6)
        assertEquals(2 * atan(3.6 / 8), fov.verticalRad, 1e-6)
        // A square buffer crops the width instead, down to the 4.8 mm height, so both angles
        // match.
        val square = CameraGeometry.lensFov(6.4f, 4.8f, 4f, 100, 100)!!
        assertEquals(2 * atan(4.8 / 8), square.horizontalRad, 1e-6)
        assertEquals(square.horizontalRad, square.verticalRad, 1e-9)
        assertNull(CameraGeometry.lensFov(null, 4.8f, 4f, 1280, 720))
        assertNull(CameraGeometry.lensFov(6.4f, 4.8f, 0f, 1280, 720))
        assertNull(CameraGeometry.lensFov(6.4f, 4.8f, 4f, 1280, 0))
    }

    @Test
    fun projectionFitsCentresAndSwapsForRotatedBuffers() {
        // Turned -90, the 640x480 buffer stands as 480x640. Scaled by 1080/480 = 2.25, it becomes
        // 1080x1440, centred with (1920 - 1440) / 2 = 240 px above. The turn also swaps the
        // angles. The focal length is half the 1440 px height divided by tan of half the vertical
        // angle.
        val portrait = CameraGeometry.projection(fov, 640, 480, -90, 1080, 1920)!!
        assertEquals(listOf(0f, 240f, 1080f, 1440f), listOf(portrait.left, portrait.top, portrait.width, portrait.height))
        assertEquals(fov.horizontalRad, portrait.verticalFovRad, 0.0)
        assertEquals(720 / tan(fov.horizontalRad / 2), portrait.focalPixels, 1e-6)
        // Unturned, 1280x720 fits a 2000x720 view at scale 1, centred 360 px from the left.
        val landscape = CameraGeometry.projection(fov, 1280, 720, 0, 2000, 720)!!
        assertEquals(listOf(360f, 0f, 1280f, 720f), listOf(landscape.left, landscape.top, landscape.width, landscape.height))
        assertEquals(fov.verticalRad, landscape.verticalFovRad, 0.0)
        assertNull(CameraGeometry.projection(fov, 1280, 720, 90, 0, 720))
        assertNull(CameraGeometry.projection(fov, 0, 720, 90, 1080, 1920))
    }

    @Test
    fun distancesRejectDegenerateInput() {
        // Distance is height / tan(depression). 0.6° is the smallest accepted angle, and 90°, NaN
        // or a zero height give null.
        assertEquals(1 / tan(Math.toRadians(5.0)), CameraGeometry.distanceFromTilt(1.0, 5.0)!!, 1e-9)
        assertEquals(1 / tan(Math.toRadians(0.6)), CameraGeometry.distanceFromTilt(1.0, 0.6)!!, 1e-9)
        assertNull(CameraGeometry.distanceFromTilt(1.0, 0.59))
        assertNull(CameraGeometry.distanceFromTilt(1.0, 90.0))
        assertNull(CameraGeometry.distanceFromTilt(1.0, Double.NaN))
        assertNull(CameraGeometry.distanceFromTilt(0.0, 5.0))
        // Pole distance is height x focal / span, so 1 x 1000 / 50 = 20 m; a zero span or a NaN
        // calibration gives null.
        assertEquals(20.0, CameraGeometry.distanceMeters(1.0, 50.0, 1000.0)!!, 1e-9)
        assertNull(CameraGeometry.distanceMeters(1.0, 0.0, 1000.0))
        assertNull(CameraGeometry.distanceMeters(1.0, 50.0, 1000.0, Double.NaN))
    }

    @Test
    fun reliabilityBoundsAreInclusive() {
        // Both bands start at 3 m inclusive. Pole readings stay good up to 60 m, tilt readings up
        // to 35 m.
        assertEquals(Reliability.TOO_CLOSE, CameraGeometry.reliability(2.99))
        assertEquals(Reliability.GOOD, CameraGeometry.reliability(3.0))
        assertEquals(Reliability.GOOD, CameraGeometry.reliability(60.0))
        assertEquals(Reliability.TOO_FAR, CameraGeometry.reliability(60.01))
        assertEquals(Reliability.TOO_CLOSE, CameraGeometry.tiltReliability(2.99))
        assertEquals(Reliability.GOOD, CameraGeometry.tiltReliability(35.0))
        assertEquals(Reliability.TOO_FAR, CameraGeometry.tiltReliability(35.01))
    }

    @Test
    fun calibrationFactorStaysWithinHalfToDouble() {
        // The factor is actual / measured: 25 / 20 = 1.25. 25 / 10 = 2.5 and 9.9 / 20 = 0.495 fall
        // outside 0.5 to 2, and a zero measurement gives null.
        assertEquals(1.25, CameraGeometry.calibrationFactor(20.0, 25.0)!!, 1e-9)
        assertEquals(0.5, CameraGeometry.calibrationFactor(20.0, 10.0)!!, 1e-9)
        assertEquals(2.0, CameraGeometry.calibrationFactor(10.0, 20.0)!!, 1e-9)
        assertNull(CameraGeometry.calibrationFactor(10.0, 25.0))
        assertNull(CameraGeometry.calibrationFactor(20.0, 9.9))
        assertNull(CameraGeometry.calibrationFactor(0.0, 10.0))
    }
}
