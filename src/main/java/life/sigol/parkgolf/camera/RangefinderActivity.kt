/*
 * Shows the back camera's preview under an overlay and turns either the phone's tilt or a dragged
 * pole span into a distance reading. Opening the camera needs the overlay's first layout (project
 * sets cameraId and focalPixels), camera permission and onResume, which can happen in any order.
 * openCamera is called from each and goes ahead only when all three hold. The preview starts once
 * both the device and the surface texture exist. Mode, heights and calibration live in
 * RangefinderPrefs.
 */
package life.sigol.parkgolf.camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.location.Location
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.IntentCompat
import androidx.core.view.doOnLayout
import life.sigol.parkgolf.R
import life.sigol.parkgolf.camera.RangefinderOverlayView.Mode

/**
 * 카메라 거리 측정 화면. TILT 는 폰의 기울기로 폴대 밑동까지의 거리를,
 * POLE 은 프리뷰에서 끌어 맞춘 폴대 높이(px)로 거리를 잰다.
 */
class RangefinderActivity : Activity() {

    private lateinit var prefs: RangefinderPrefs
    private lateinit var attitude: DeviceAttitudeProvider
    private lateinit var cameraManager: CameraManager
    private lateinit var preview: TextureView
    private lateinit var overlay: RangefinderOverlayView
    private lateinit var reading: TextView
    private lateinit var modeButton: Button
    private lateinit var heightField: EditText
    private lateinit var actualField: EditText

    /**
     * Set only by project; until then openCamera returns at once.
     */
    private var cameraId: String? = null
    /**
     * The open device, or null while closed; onPause and onError clear it.
     */
    private var camera: CameraDevice? = null
    /**
     * Focal length in view pixels, from project; 0.0 until the overlay has been laid out.
     */
    private var focalPixels = 0.0
    /**
     * Null until the first attitude callback, so TILT shows no reading before then.
     */
    private var depressionDegrees: Double? = null
    private var headingDegrees = 0.0
    /**
     * Pole span in pixels as last reported by the overlay; 0 until the first report.
     */
    private var spanPixels = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rangefinder)
        prefs = RangefinderPrefs(this)
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
        preview = requireViewById(R.id.preview)
        overlay = requireViewById(R.id.overlay)
        reading = requireViewById(R.id.reading)
        modeButton = requireViewById(R.id.mode_button)
        heightField = requireViewById(R.id.height_field)
        actualField = requireViewById(R.id.actual_field)

        attitude = DeviceAttitudeProvider(this) {
            depressionDegrees = it.depressionDegrees
            headingDegrees = it.headingDegrees
            if (prefs.mode == Mode.TILT) showReading()
        }
        // Passes on MainActivity's last position when there is one; otherwise the attitude
        // provider runs without it.
        IntentCompat.getParcelableExtra(intent, EXTRA_LOCATION, Location::class.java)?.let(attitude::updateLocation)

        overlay.onSpanChanged = {
            spanPixels = it
            if (prefs.mode == Mode.POLE) showReading()
        }
        overlay.doOnLayout { project(it.width, it.height) }
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // The texture may arrive before or after the camera opens; startPreview returns until
            // both exist.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = startPreview()
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        modeButton.setOnClickListener { setMode(if (prefs.mode == Mode.TILT) Mode.POLE else Mode.TILT) }
        heightField.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) saveHeight()
            false
        }
        requireViewById<Button>(R.id.calibrate_button).setOnClickListener { calibrate() }
        requireViewById<Button>(R.id.reset_button).setOnClickListener {
            prefs.resetCalibration(prefs.mode)
            showReading()
        }
        setMode(prefs.mode)
    }

    override fun onResume() {
        super.onResume()
        attitude.start()
        // Before the first layout, cameraId is null and this returns; project opens the camera
        // then.
        openCamera()
    }

    override fun onPause() {
        attitude.stop()
        camera?.close()
        // Clearing the field lets the next openCamera call open a new device.
        camera = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant reopens the camera. After a denial the preview stays blank until the next
        // onResume asks again.
        if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    /** The back camera's lens and sensor, cropped to the preview buffer and fitted into the overlay. */
    private fun project(viewWidth: Int, viewHeight: Int) {
        // Uses the first back-facing camera; with none, cameraId stays null and the camera is
        // never opened.
        val (id, characteristics) = cameraManager.cameraIdList.asSequence()
            .map { it to cameraManager.getCameraCharacteristics(it) }
            .firstOrNull { it.second.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }
            ?: return
        val sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        // Field of view from the physical sensor size and the first focal length, cropped to the
        // 1280x720 buffer. A null result (per CameraGeometryTest: a missing sensor width or a zero
        // focal length) ends here.
        val fov = CameraGeometry.lensFov(
            sensor?.width,
            sensor?.height,
            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull(),
            PREVIEW_WIDTH,
            PREVIEW_HEIGHT,
        ) ?: return
        // Fits the buffer, turned by SENSOR_ORIENTATION, centred into the view. CameraGeometryTest
        // shows a 640x480 buffer turned -90 fitting a 1080x1920 view as 1080x1440, 240 px from the
        // top.
        val projection = CameraGeometry.projection(
            fov,
            PREVIEW_WIDTH,
            PREVIEW_HEIGHT,
            characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
            viewWidth,
            viewHeight,
        ) ?: return
        cameraId = id
        focalPixels = projection.focalPixels
        // The overlay gets the image rectangle so its lines stay over the picture, and the preview
        // is sized and placed to that same rectangle.
        overlay.imageRect = RectF(projection.left, projection.top, projection.right, projection.bottom)
        preview.layoutParams = FrameLayout.LayoutParams(projection.width.toInt(), projection.height.toInt()).apply {
            leftMargin = projection.left.toInt()
            topMargin = projection.top.toInt()
        }
        openCamera()
        showReading()
    }

    private fun openCamera() {
        val id = cameraId ?: return
        if (camera != null) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return
        }
        cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                startPreview()
            }

            override fun onDisconnected(device: CameraDevice) = onError(device, 0)

            override fun onError(device: CameraDevice, error: Int) {
                device.close()
                // Clears the field only if it still holds this device, so a late error from an
                // older device leaves a newer one alone.
                if (camera == device) camera = null
            }
        }, null)
    }

    @Suppress("DEPRECATION")
    private fun startPreview() {
        val device = camera ?: return
        val texture = preview.surfaceTexture ?: return
        // Must match PREVIEW_WIDTH x PREVIEW_HEIGHT, the size the projection was computed for, or
        // the overlay geometry would not line up with the picture.
        texture.setDefaultBufferSize(PREVIEW_WIDTH, PREVIEW_HEIGHT)
        val surface = Surface(texture)
        device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // The camera was closed or replaced while the session was being set up, so the
                // request is skipped.
                if (camera != device) return
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface) }
                session.setRepeatingRequest(request.build(), null, null)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }, null)
    }

    private fun setMode(mode: Mode) {
        prefs.mode = mode
        modeButton.setText(if (mode == Mode.TILT) R.string.rangefinder_mode_tilt else R.string.rangefinder_mode_pole)
        heightField.setHint(
            if (mode == Mode.TILT) R.string.rangefinder_device_height_hint else R.string.rangefinder_pole_height_hint
        )
        heightField.setText(heightFor(mode).toString())
        overlay.mode = mode
        showReading()
    }

    private fun heightFor(mode: Mode) = if (mode == Mode.TILT) prefs.deviceHeightMeters else prefs.poleHeightMeters

    private fun saveHeight() {
        // Text that is not a number is ignored, and the saved height stays.
        val typed = heightField.text.toString().toDoubleOrNull() ?: return
        if (prefs.mode == Mode.TILT) {
            // Out-of-range values are clamped, not rejected, and the field is rewritten with what
            // was saved: in POLE mode, typing 9 shows 3.0.
            prefs.setDeviceHeightMeters(typed.coerceIn(RangefinderPrefs.DEVICE_HEIGHT_RANGE))
        } else {
            prefs.setPoleHeightMeters(typed.coerceIn(RangefinderPrefs.POLE_HEIGHT_RANGE))
        }
        heightField.setText(heightFor(prefs.mode).toString())
        showReading()
    }

    private fun calibrate() {
        // Measured with factor 1.0 so the new factor replaces the old one instead of compounding
        // it: a raw 20 m against an actual 25 m gives 1.25.
        val measured = distance(calibration = 1.0)
        val actual = actualField.text.toString().toDoubleOrNull()
        val factor = if (measured != null && actual != null) CameraGeometry.calibrationFactor(measured, actual) else null
        // Missing input, or a ratio outside half to double, keeps the saved factor and shows a
        // toast; 20 m against 10 m is accepted, but 20 m against 9.9 m is not.
        if (factor == null) {
            Toast.makeText(this, R.string.rangefinder_calibration_out_of_range, Toast.LENGTH_SHORT).show()
            return
        }
        prefs.setCalibration(prefs.mode, factor)
        showReading()
    }

    /** The current mode's distance with [calibration] applied; null when the math gives none. */
    private fun distance(calibration: Double): Double? = when (prefs.mode) {
        // TILT needs an attitude reading; POLE always tries, using the current span and focal
        // length.
        Mode.TILT -> depressionDegrees?.let {
            CameraGeometry.distanceFromTilt(prefs.deviceHeightMeters, it, calibration)
        }
        Mode.POLE -> CameraGeometry.distanceMeters(prefs.poleHeightMeters, spanPixels.toDouble(), focalPixels, calibration)
    }

    private fun showReading() {
        val mode = prefs.mode
        val meters = distance(prefs.calibration(mode))
        // Indexed by Reliability ordinal, so the array's order must follow the enum's.
        val labels = resources.getStringArray(R.array.rangefinder_reliability)
        reading.text = when {
            meters == null -> getString(R.string.rangefinder_no_reading)
            // TILT uses its own reliability band (good from 3 to 35 m) and adds the heading;
            // POLE's band is 3 to 60 m.
            mode == Mode.TILT -> getString(
                R.string.rangefinder_reading_tilt,
                meters,
                labels[CameraGeometry.tiltReliability(meters).ordinal],
                headingDegrees,
            )
            else -> getString(R.string.rangefinder_reading_pole, meters, labels[CameraGeometry.reliability(meters).ordinal])
        }
    }

    companion object {
        /** The last fix MainActivity has, a [Location], for true north. */
        const val EXTRA_LOCATION = "life.sigol.parkgolf.extra.LOCATION"
        private const val REQUEST_CAMERA = 1
        private const val PREVIEW_WIDTH = 1280
        private const val PREVIEW_HEIGHT = 720
    }
}
