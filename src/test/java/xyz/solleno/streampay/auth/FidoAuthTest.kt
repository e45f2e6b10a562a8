/*
 * Tests FidoAuth against a MockWebServer. It checks the HTTP calls FidoAuth makes to a FIDO2
 * relying party and how it parses creation and request options into the Play Services FIDO2 types.
 * The first test queues one reply per call, makes all five calls, then takes the recorded requests
 * in the same order and checks method, path, User-Agent and body. The parsing tests feed JSON with
 * only the required keys, then with the optional ones, and check that absent keys stay null while
 * present ones are converted. Byte fields travel as Base64 text, paired in the assertions with the
 * bytes they stand for.
 */
package xyz.solleno.streampay.auth

import android.os.Build
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorResponse
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FidoAuthTest {

    private val server = MockWebServer()
    /**
     * A single FidoAuth on a plain OkHttpClient serves every test, and each call is given its
     * origin explicitly.
     */
    private val fido = FidoAuth(OkHttpClient())

    @After
    fun stop() = server.shutdown()

    /** The responses' constructors are not public: the FIDO client builds them. */
    private inline fun <reified T> response(vararg args: Any?): T =
        T::class.java.declaredConstructors.first { it.parameterCount == args.size }
            .apply { isAccessible = true }.newInstance(*args) as T

    /**
     * Wraps a response in a credential whose id is the Base64 form of its raw id bytes, matching
     * the id and rawId the server receives.
     */
    private fun credential(response: AuthenticatorResponse) =
        PublicKeyCredential.Builder().setId("AQID").setRawId(byteArrayOf(1, 2, 3)).setResponse(response).build()

    /**
     * Blocks until the next request arrives, in arrival order. Every FidoAuth request must carry
     * this User-Agent and a JSON body.
     */
    private fun nextBody(method: String, path: String): JSONObject {
        val request = server.takeRequest()
        assertEquals(method, request.method)
        assertEquals(path, request.path)
        assertEquals("StreamPay/0.1.0 (Android)", request.getHeader("User-Agent"))
        return JSONObject(request.body.readUtf8())
    }

    @Test
    fun `each call sends its method, path and body`() {
        // Queues one empty JSON reply for each of the five calls below.
        repeat(5) { server.enqueue(MockResponse().setBody("{}")) }
        server.start()
        // Drops the trailing slash; the path assertions below would fail on a doubled slash.
        val origin = server.url("/").toString().trimEnd('/')
        val attestation = credential(
            response<AuthenticatorAttestationResponse>(byteArrayOf(9), "client".toByteArray(), "attest".toByteArray(), arrayOf<String>())
        )
        val assertion = credential(
            response<AuthenticatorAssertionResponse>(byteArrayOf(9), "client".toByteArray(), "auth".toByteArray(), "sig".toByteArray(), null)
        )

        // The calls run synchronously in this order, so the requests taken below come back in the
        // same order.
        fido.postAttestationOptions(origin, JSONObject().put("username", "viewer")).execute().close()
        fido.postAttestationResult(origin, attestation, JSONObject().put("requestId", "s1")).execute().close()
        fido.postAssertionOptions(origin, "cred-1").execute().close()
        fido.postDiscoverableAssertionOptions(origin).execute().close()
        fido.postAssertionResult(origin, assertion).execute().close()

        assertEquals("viewer", nextBody("POST", "/attestation/request").getString("username"))

        val attested = nextBody("POST", "/attestation/response")
        assertEquals("AQID", attested.getString("id"))
        assertEquals("AQID", attested.getString("rawId"))
        assertEquals("public-key", attested.getString("type"))
        // The requestId passed in the extra JSON lands under clientExtensionResults.liquid.
        assertEquals("s1", attested.getJSONObject("clientExtensionResults").getJSONObject("liquid").getString("requestId"))
        assertEquals("Y2xpZW50", attested.getJSONObject("response").getString("clientDataJSON"))
        assertEquals("YXR0ZXN0", attested.getJSONObject("response").getString("attestationObject"))
        // The device field carries Build.MODEL, whatever value Robolectric reports.
        assertEquals(Build.MODEL, attested.getString("device"))

        // Both assertion-options calls send an empty JSON object; only the first names a
        // credential, as the last path segment.
        assertEquals(0, nextBody("POST", "/assertion/request/cred-1").length())
        assertEquals(0, nextBody("POST", "/assertion/request").length())

        val asserted = nextBody("POST", "/assertion/response")
        // Unlike the attestation result, the assertion result carries no extension results.
        assertFalse(asserted.has("clientExtensionResults"))
        val assertedResponse = asserted.getJSONObject("response")
        assertEquals("YXV0aA", assertedResponse.getString("authenticatorData"))
        assertEquals("c2ln", assertedResponse.getString("signature"))
        assertFalse(assertedResponse.has("userHandle"))
    }

    @Test
    fun `parses creation options with and without their optional keys`() {
        // Holds only the keys parseCreationOptions requires: relying party, user, challenge and
        // the algorithm list.
        val required = JSONObject()
            .put("rp", JSONObject().put("id", "signal.example").put("name", "Liquid"))
            .put("user", JSONObject().put("id", "AQID").put("name", "viewer").put("displayName", "Viewer"))
            .put("challenge", "BAUG")
            .put("pubKeyCredParams", org.json.JSONArray()
                .put(JSONObject().put("type", "public-key").put("alg", -8))
                .put(JSONObject().put("type", "public-key").put("alg", -7)))

        val minimal = fido.parseCreationOptions(required.toString())
        assertEquals("signal.example", minimal.rp.id)
        assertEquals("Viewer", minimal.user.displayName)
        assertArrayEquals(byteArrayOf(1, 2, 3), minimal.user.id)
        assertArrayEquals(byteArrayOf(4, 5, 6), minimal.challenge)
        // Algorithm ids keep both their order and their signed values.
        assertEquals(listOf(-8, -7), minimal.parameters.map { it.algorithmIdAsInteger })
        // Missing optional keys map to null, not to defaults.
        assertNull(minimal.timeoutSeconds)
        assertNull(minimal.authenticatorSelection)
        assertNull(minimal.excludeList)

        val full = fido.parseCreationOptions(
            JSONObject(required.toString())
                .put("timeout", 1500)
                .put("authenticatorSelection", JSONObject().put("authenticatorAttachment", "platform").put("residentKey", "required"))
                .put("excludeCredentials", org.json.JSONArray().put(JSONObject().put("type", "public-key").put("id", "BwgJ")))
                .toString()
        )
        // timeout is in milliseconds, so 1500 becomes 1.5 seconds.
        assertEquals(1.5, full.timeoutSeconds!!, 0.0)
        assertEquals(Attachment.PLATFORM, full.authenticatorSelection!!.attachment)
        // A residentKey of "required" sets requireResidentKey to true.
        assertTrue(full.authenticatorSelection!!.requireResidentKey!!)
        assertArrayEquals(byteArrayOf(7, 8, 9), full.excludeList!!.single().id)

        val preferred = fido.parseCreationOptions(
            JSONObject(required.toString()).put("authenticatorSelection", JSONObject().put("residentKey", "preferred")).toString()
        )
        // "preferred" must not require a resident key; null and false both pass.
        assertTrue(preferred.authenticatorSelection!!.requireResidentKey != true)

        // A missing challenge surfaces as org.json's JSONException.
        assertThrows(JSONException::class.java) { fido.parseCreationOptions(JSONObject(required.toString()).apply { remove("challenge") }.toString()) }
    }

    @Test
    fun `parses request options with and without their optional keys`() {
        // Only challenge and rpId are given here.
        val minimal = fido.parseRequestOptions("""{"challenge":"BAUG","rpId":"signal.example"}""")
        assertArrayEquals(byteArrayOf(4, 5, 6), minimal.challenge)
        assertNull(minimal.timeoutSeconds)
        assertNull(minimal.allowList)

        val full = fido.parseRequestOptions(
            """{"challenge":"BAUG","rpId":"signal.example","timeout":60000,"allowCredentials":[{"type":"public-key","id":"AQID"}]}"""
        )
        assertEquals("signal.example", full.rpId)
        // 60000 ms becomes 60.0 seconds, the same conversion used for creation options.
        assertEquals(60.0, full.timeoutSeconds!!, 0.0)
        assertArrayEquals(byteArrayOf(1, 2, 3), full.allowList!!.single().id)
    }
}
