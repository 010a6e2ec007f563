/*
 * Drives RangefinderActivity under Robolectric with a fake back camera and a fake rotation-vector
 * sensor. It compares the reading text with what CameraGeometry gives for the same inputs. The
 * @Before sets up the hardware and opens the screen. tilt feeds attitude events, the pole tests
 * use the overlay's default span, and prefs reads back what the screen saved. The last test drives
 * the overlay view on its own with touch events.
 */
package life.sigol.parkgolf.camera

import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.util.SizeF
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import kotlin.math.cos
import kotlin.math.sin
import life.sigol.parkgolf.R
import life.sigol.parkgolf.camera.RangefinderOverlayView.Mode
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** J6 tilt, J7 pole and J8 settings on the rangefinder screen, with a back camera and a rotation sensor. */
@RunWith(RobolectricTestRunner::class)
class RangefinderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)!!
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    private lateinit var controller: ActivityController<RangefinderActivity>
    private val screen get() = controller.get()

    @Before
    fun backCamera() {
        shadowOf(sensors).addSensor(rotation)
        // The same lens as CameraGeometryTest, so the expected numbers can be recomputed from the
        // same inputs; orientation 90 turns the buffer.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        shadowOf(back).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(app.getSystemService(CameraManager::class.java)!!).addCamera("0", back)
        open()
    }

    private fun open() {
        controller = Robolectric.buildActivity(RangefinderActivity::class.java).setup()
        // Idling runs the overlay's doOnLayout, so project has set the focal length and image
        // rectangle before a test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun reading() = screen.requireViewById<TextView>(R.id.reading).text.toString()
    private fun label(reliability: CameraGeometry.Reliability) =
        screen.resources.getStringArray(R.array.rangefinder_reliability)[reliability.ordinal]
    private fun click(id: Int) = screen.requireViewById<TextView>(id).performClick()
    private val overlay get() = screen.requireViewById<RangefinderOverlayView>(R.id.overlay)
    private val prefs get() = RangefinderPrefs(app)

    /** The camera pointed [depression] degrees below the horizon, upright, facing north. */
    private fun tilt(depression: Double) {
        // A rotation of (90 - depression) degrees about the x axis as a unit quaternion: the sine
        // of the half angle on x and its cosine as the scalar. A camera 5° below the horizon is an
        // 85° turn.
        val half = Math.toRadians(90 - depression) / 2
        val values = floatArrayOf(sin(half).toFloat(), 0f, 0f, cos(half).toFloat())
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, values).build())
    }

    private fun focalPixels(): Double {
        val fov = CameraGeometry.lensFov(6.4f, 4.8f, 4f, 1280, 720)!!
        // Recomputes the activity's projection from the same inputs and checks that the overlay
        // got the same rectangle, so the expected reading uses the activity's focal length.
        val projection = CameraGeometry.projection(fov, 1280, 720, 90, overlay.width, overlay.height)!!
        assertEquals(RectF(projection.left, projection.top, projection.right, projection.bottom), overlay.imageRect)
        return projection.focalPixels
    }

    private fun poleReading(calibration: Double): String {
        val meters = CameraGeometry.distanceMeters(prefs.poleHeightMeters, overlay.spanPixels.toDouble(), focalPixels(), calibration)!!
        return screen.getString(R.string.rangefinder_reading_pole, meters, label(CameraGeometry.reliability(meters)))
    }

    private fun typeHeight(text: String) = screen.requireViewById<EditText>(R.id.height_field).run {
        setText(text)
        // Done runs saveHeight, and the returned field text is the clamped, saved value.
        onEditorAction(EditorInfo.IME_ACTION_DONE)
        this.text.toString()
    }

    @Test
    fun tiltReadingComesFromTheAttitude() {
        // 0.3° is below the 0.6° minimum, so no distance is shown.
        tilt(0.3)
        assertEquals(screen.getString(R.string.rangefinder_no_reading), reading())
        // Pausing and resuming stops and restarts the attitude provider; the 5° reading below
        // shows that updates still arrive.
        controller.pause().resume()
        tilt(5.0)
        val meters = CameraGeometry.distanceFromTilt(prefs.deviceHeightMeters, 5.0)!!
        // The heading is 0.0 because the tilt faces north.
        val expected = screen.getString(R.string.rangefinder_reading_tilt, meters, label(CameraGeometry.tiltReliability(meters)), 0.0)
        assertEquals(expected, reading())
    }

    @Test
    fun poleReadingComesFromTheSpanAndTheProjection() {
        // The screen starts in TILT, so one click switches to POLE.
        click(R.id.mode_button)
        assertEquals(Mode.POLE, overlay.mode)
        assertEquals(poleReading(1.0), reading())
    }

    @Test
    fun calibrationModeAndHeightsAreSaved() {
        click(R.id.mode_button)
        val measured = CameraGeometry.distanceMeters(prefs.poleHeightMeters, overlay.spanPixels.toDouble(), focalPixels())!!
        val actual = screen.requireViewById<EditText>(R.id.actual_field)
        // 25% over the raw reading is inside the accepted range, so the factor becomes 1.25 and
        // the reading uses it.
        actual.setText((measured * 1.25).toString())
        click(R.id.calibrate_button)
        assertEquals(1.25, prefs.calibration(Mode.POLE), 1e-6)
        assertEquals(poleReading(prefs.calibration(Mode.POLE)), reading())
        // Three times the raw reading is outside the range, so a toast appears and the saved
        // factor stays 1.25.
        actual.setText((measured * 3).toString())
        click(R.id.calibrate_button)
        assertEquals(screen.getString(R.string.rangefinder_calibration_out_of_range), ShadowToast.getTextOfLatestToast())
        assertEquals(1.25, prefs.calibration(Mode.POLE), 1e-6)
        click(R.id.reset_button)
        assertEquals(1.0, prefs.calibration(Mode.POLE), 0.0)
        assertEquals(poleReading(1.0), reading())

        // A pole height of 9 is clamped to 3.0, and a reopened screen keeps POLE mode and that
        // height. A device height of 0.1 is clamped to 0.5.
        assertEquals("3.0", typeHeight("9"))
        open()
        assertEquals(Mode.POLE, overlay.mode)
        assertEquals(3.0, prefs.poleHeightMeters, 0.0)
        click(R.id.mode_button)
        assertEquals("0.5", typeHeight("0.1"))
        assertEquals(0.5, prefs.deviceHeightMeters, 0.0)
    }

    @Test
    fun overlayKeepsTheLinesInsideTheImageAndApart() {
        val view = RangefinderOverlayView(app)
        // A 300x1000 view with a 400 px tall image starts with a 250 px span.
        view.layout(0, 0, 300, 1000)
        view.imageRect = RectF(0f, 400f, 300f, 800f)
        assertEquals(250f, view.spanPixels)
        view.mode = Mode.POLE
        fun touch(action: Int, y: Float) =
            view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 150f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 400f)
        // Dragging from 400 to 900 stops the span at 24 dp; dragging to 0 brings it back to 250.
        touch(MotionEvent.ACTION_MOVE, 900f)
        assertEquals(24f * app.resources.displayMetrics.density, view.spanPixels)
        touch(MotionEvent.ACTION_MOVE, 0f)
        assertEquals(250f, view.spanPixels)
        // With a 10 px tall image, the span is capped at the image height, below 24 dp, and drags
        // cannot widen it.
        view.imageRect = RectF(0f, 600f, 300f, 610f)
        assertEquals(10f, view.spanPixels)
        touch(MotionEvent.ACTION_MOVE, 0f)
        touch(MotionEvent.ACTION_DOWN, 612f)
        touch(MotionEvent.ACTION_MOVE, 700f)
        assertEquals(10f, view.spanPixels)
    }
}
