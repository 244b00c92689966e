/*
 * Connects a Flutter app to a native identity capture activity and sends the capture result back
 * to it. configureFlutterEngine registers two method channels. The "flavor" channel answers every
 * call with a fixed string. The "e_kyc_sdk" channel turns a start_eKyc or start_eKyc_cccd_chip
 * call into an Intent that carries tokens and capture settings, then launches it with request code
 * 1. When that activity finishes, onActivityResult reads its extras, Base64-encodes three image
 * files, joins everything into one delimited string and sends it to Dart as result_eKyc on the
 * same channel. onCreate also creates the notification channel that the messaging service posts
 * to.
 */
package com.zenmenia.mobilecustomer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Base64OutputStream
import androidx.core.app.NotificationManagerCompat
import app.idcapture.CameraFacing
import app.idcapture.CaptureMode
import app.idcapture.DocumentType
import app.idcapture.GuideMode
import app.idcapture.Language
import app.idcapture.LivenessMode
import com.telviren.idg.sdk.activity.VnptIdentityActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class MainActivity: FlutterActivity() {
    /**
     * Set in configureFlutterEngine and kept so onActivityResult can call back into Dart. It is
     * dereferenced with !! inside that method's try block, so it has to be assigned before any
     * capture result arrives.
     */
    private var _e_kyc_sdk: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        //xử lý tên flavor
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flavor")
        // The method name and arguments are ignored, so every call on this channel gets the same
        // reply.
        channel.setMethodCallHandler { _, result ->
            result.success("Product")
        }

        // Create e_kyc_sdk Flutter channel
        _e_kyc_sdk = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "e_kyc_sdk")
        // Both branches build the same Intent except for DOCUMENT_TYPE and the IS_ENABLE_SCAN_QR
        // extra, which only the chip branch adds. A method name that matches neither branch does
        // nothing.
        _e_kyc_sdk!!.setMethodCallHandler { call: MethodCall, result ->

            if (call.method == "start_eKyc") {
                val intent = Intent(this, VnptIdentityActivity::class.java)
                // The arguments are cast to a list of strings, and the first three entries are
                // read in order as token id, token key and access token.
                val data = call.arguments as List<String>
                // Tokens are added only when at least three entries arrive. For example,
                // ["a","b","c"] sets all three extras, while a two-entry list sets none and the
                // activity starts without tokens.
                if (data.size > 2) {
                    val tokenId = data[0]
                    val tokenKey = data[1]
                    val accessToken = data[2]

                    intent.putExtra("TOKEN_ID", tokenId)
                    intent.putExtra("TOKEN_KEY", tokenKey)
                    intent.putExtra("ACCESS_TOKEN", accessToken)
                }
                // Each setting is passed as the enum's .value, so the activity receives the raw
                // value rather than the enum object.
                intent.putExtra("DOCUMENT_TYPE", DocumentType.IDENTITY_CARD.value)
                intent.putExtra("VERSION_SDK", CaptureMode.ADVANCED.value)
                intent.putExtra("IS_SHOW_TUTORIAL", true)
                intent.putExtra("CAMERA_POSITION_FOR_PORTRAIT", CameraFacing.FRONT.value)
                intent.putExtra("CHECK_LIVENESS_FACE", LivenessMode.iBETA.value)
                intent.putExtra("IS_ENABLE_GOT_IT", true)
                intent.putExtra("IS_CHECK_MASKED_FACE", true) // kiểm tra mất góc mặt
                intent.putExtra("IS_CHECK_LIVENESS_CARD", true) //kiểm tra mất góc CMT
                intent.putExtra("IS_VALIDATE_POSTCODE", true) //checksum số cmt [true]|[false]
                intent.putExtra("CHALLENGE_CODE", "AcmeCredit")
                intent.putExtra("LANGUAGE_SDK", Language.VIETNAMESE.value)
                intent.putExtra("TYPE_VALIDATE_DOCUMENT", GuideMode.Basic.value)
                // Both start methods use request code 1, which is the only code onActivityResult
                // acts on. Because of this, the result path cannot tell which document type was
                // captured.
                startActivityForResult(intent, 1)
            }
            if (call.method == "start_eKyc_cccd_chip") {

                val intent = Intent(this, VnptIdentityActivity::class.java)
                val data = call.arguments as List<String>
                if (data.size > 2) {
                    val tokenId = data[0]
                    val tokenKey = data[1]
                    val accessToken = data[2]

                    intent.putExtra("TOKEN_ID", tokenId)
                    intent.putExtra("TOKEN_KEY", tokenKey)
                    intent.putExtra("ACCESS_TOKEN", accessToken)
                }
                // Apart from the QR extra at the end, this chip-card document type is the only
                // difference from start_eKyc.
                intent.putExtra("DOCUMENT_TYPE", DocumentType.IDENTITY_CARD_CHIP.value)
                intent.putExtra("VERSION_SDK", CaptureMode.ADVANCED.value)
                intent.putExtra("IS_SHOW_TUTORIAL", true)
                intent.putExtra("CAMERA_POSITION_FOR_PORTRAIT", CameraFacing.FRONT.value)
                intent.putExtra("CHECK_LIVENESS_FACE", LivenessMode.iBETA.value)
                intent.putExtra("IS_VALIDATE_POSTCODE", true) //checksum số cmt [true]|[false]
                intent.putExtra("IS_ENABLE_GOT_IT", true)
                intent.putExtra("IS_CHECK_MASKED_FACE", true) // kiểm tra mất góc mặt
                intent.putExtra("IS_CHECK_LIVENESS_CARD", true) //kiểm tra mất góc CMT
                intent.putExtra("CHALLENGE_CODE", "AcmeCredit")
                intent.putExtra("LANGUAGE_SDK", Language.VIETNAMESE.value)
                intent.putExtra("TYPE_VALIDATE_DOCUMENT", GuideMode.Basic.value)
                intent.putExtra("IS_ENABLE_SCAN_QR", true) //enable scankQr code
                startActivityForResult(intent, 1)
            }
        }
    }

    // function to read the file and encode content into base64 string
    @Throws(IOException::class)
    private fun readFileAsBase64(file: File): String {
        // Closing the Base64 stream flushes its final block and padding into the byte buffer, so
        // toString runs only after the inner use blocks have ended. Base64.DEFAULT wraps its
        // output with line breaks, and those line breaks are part of the string Dart receives.
        ByteArrayOutputStream().use { stream ->
            Base64OutputStream(stream, Base64.DEFAULT).use { output ->
                FileInputStream(file).use { input ->
                    input.copyTo(output)
                }
            }
            return stream.toString()
        }
    }

    /**
     * Uses the same id string that NotificationCustomService builds its notifications with, and
     * passes that string as both the channel id and its visible name. On API 26+ the channel
     * exists only after this activity has been created at least once.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "SHB_Finance_Sale_NormalNotification"
            val descriptionText = "Thông báo của AcmeCredit"
            // On API 26+ this channel importance, not the builder priority set in the service,
            // decides how the notifications are presented.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(name, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to request code 1 is handled. A cancelled capture or any other
        // request code sends nothing to Dart.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // An image whose path is absent or unreadable is sent as "null", like any other
                // absent extra, so result_eKyc is still sent.
                val strInfoResult = data?.getStringExtra("INFO_RESULT")
                // read image camera Liveness detect face
                val strLiveNessFace = runCatching { readFileAsBase64(File(data?.getStringExtra("PORTRAIT_NEAR_IMAGE"))) }.getOrNull()
                // read image camera Liveness detect card
                val strLiveNessCardFront =
                    runCatching { readFileAsBase64(File(data?.getStringExtra("FRONT_IMAGE_FULL"))) }.getOrNull()
                // read image camera Liveness detect card back
                val strLiveNessCardBack =
                    runCatching { readFileAsBase64(File(data?.getStringExtra("REAR_IMAGE_FULL"))) }.getOrNull()

                // From here on only extras are read, not files. FRONT_IMAGE_FULL and
                // REAR_IMAGE_FULL are therefore sent twice: as Base64 content above and as plain
                // paths here.
                val strPathFace = data?.getStringExtra("PORTRAIT_FAR_IMAGE")
                val strPathCardFront = data?.getStringExtra("FRONT_IMAGE_FULL")
                val strPathCardRear = data?.getStringExtra("REAR_IMAGE_FULL")

                val strPathPortraitImage = data?.getStringExtra("PORTRAIT_IMAGE")
                val strPathPortraitFarImage = data?.getStringExtra("PORTRAIT_FAR_IMAGE")
                val strPathFontImage = data?.getStringExtra("FRONT_IMAGE")
                val strPathRearImage = data?.getStringExtra("REAR_IMAGE")
                val strPathlivenessCardFontResult = data?.getStringExtra("LIVENESS_CARD_FRONT_RESULT")

                // These result extras are forwarded exactly as the activity supplies them, without
                // any parsing.
                val strMaskFaceResult = data?.getStringExtra("MASKED_FACE_RESULT")
                val strCompareResult = data?.getStringExtra("COMPARE_RESULT")
                val strLivenNessCardRearResult = data?.getStringExtra("LIVENESS_CARD_REAR_RESULT") // back
                val strLivenNessFaceResult = data?.getStringExtra("LIVENESS_FACE_RESULT")
                val strLivenNessCardFrontResult = data?.getStringExtra("LIVENESS_CARD_FRONT_RESULT")
                var strQRCode = data?.getStringExtra("QR_CODE_RESULT")

                // The payload starts with INFO_RESULT, followed by one "|||name~~~value" segment
                // per field, e.g.
                // "<info>|||strLiveNessCardFront~~~<base64>|||...|||strQRCode~~~null". String
                // concatenation writes any null as the text "null". The Base64 alphabet contains
                // no "|" or "~", so the encoded images cannot collide with the delimiters.
                _e_kyc_sdk!!.invokeMethod("result_eKyc", strInfoResult + "|||strLiveNessCardFront~~~" + strLiveNessCardFront + "|||strLiveNessCardBack~~~" +strLiveNessCardBack + "|||strLiveNessFace~~~" + strLiveNessFace + "|||strPathFace~~~" + strPathFace + "|||strPathCardFront~~~" + strPathCardFront + "|||strPathCardRear~~~" + strPathCardRear + "|||strPathPortraitImage~~~" + strPathPortraitImage + "|||strPathPortraitFarImage~~~" + strPathPortraitFarImage + "|||strPathFontImage~~~" + strPathFontImage + "|||strPathRearImage~~~" + strPathRearImage + "|||strPathlivenessCardFontResult~~~" + strPathlivenessCardFontResult + "|||strMaskFaceResult~~~" + strMaskFaceResult + "|||strCompareResult~~~" + strCompareResult + "|||strLivenNessCardRearResult~~~" + strLivenNessCardRearResult + "|||strLivenNessFaceResult~~~" + strLivenNessFaceResult + "|||strLivenNessCardFrontResult~~~" + strLivenNessCardFrontResult+"|||strQRCode~~~"+strQRCode)

            } catch (e: Exception) {
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every creation of the activity. Creating a channel with an id that already
        // exists does not add a second channel.
        createNotificationChannel()
    }
}
