package com.fenvavio.tv.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.transfer.SetupTransfer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The receiving TV: its code, its QR code for phones, and its NSD advertisement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp")
class ReceiveSetupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun showsAQrCodeOfItsAddressAndCodeAndAdvertisesItsPort() {
        val app = RuntimeEnvironment.getApplication()
        // The TV's network address (a documentation address: nothing is sent to it).
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.10/24")) })
        val vm = AppViewModel(app)
        rule.setContent { ReceiveSetupScreen(vm) }
        rule.waitForIdle()

        // A node's Text is a list, so the texts of all nodes are flattened into one list of
        // strings.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        // The code is the one text of three digits, a space and three digits; 123 456 becomes
        // 123456, and single fails if none or several match.
        val code = texts.single { Regex("\\d{3} \\d{3}").matches(it) }.replace(" ", "")

        // The screen as drawn, cut to the QR code.
        val box = rule.onNodeWithContentDescription("QR code for phone setup").fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // The bounds are in window pixels, so they crop the drawn screen directly; converting to
        // Int truncates any fractions.
        val image = Bitmap.createBitmap(screen, box.left.toInt(), box.top.toInt(), box.width.toInt(), box.height.toInt())
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val link = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))),
            mapOf(DecodeHintType.TRY_HARDER to true),
        ).text
        // The whole link must match, with the code as its k value; if it does not, the error
        // reports both the link and the code.
        val port = Regex("http://192\\.0\\.2\\.10:(\\d+)/\\?k=$code").matchEntire(link)?.groupValues?.get(1)?.toInt()
            ?: throw AssertionError("the QR code says $link, code $code")

        val nsd = rule.activity.getSystemService(Context.NSD_SERVICE) as NsdManager
        val service = NsdServiceInfo().apply { serviceName = "ShedTV on robolectric"; serviceType = SetupTransfer.SERVICE }
        val advertised = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(service))
        assertEquals(port, advertised?.port)
        // Only the connection is checked, and it is closed at once; it throws if nothing is
        // listening on the port.
        Socket("127.0.0.1", port).close() // listening there
    }
}
