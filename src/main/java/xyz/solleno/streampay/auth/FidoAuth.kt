/*
 * Builds the HTTP calls and JSON payloads for FIDO2 registration (attestation) and sign-in
 * (assertion) against a server at a given origin, and turns the server's option JSON into Google
 * Play Services FIDO2 option objects. The post methods only construct an OkHttp Call and return it
 * unsent, so the caller decides whether to execute or enqueue it and handles the response. The two
 * result methods re-encode a platform PublicKeyCredential's binary fields as unpadded URL-safe
 * Base64. The parse methods decode those same encodings back to bytes. The injected client and a
 * fixed User-Agent are the only state shared between calls.
 */
package xyz.solleno.streampay.auth

import android.os.Build
import android.util.Base64
import com.google.android.gms.fido.fido2.api.common.Attachment
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected OkHttpClient runs every request built here, so its timeouts and interceptors apply
 * to all of these endpoints.
 */
class FidoAuth(private val httpClient: OkHttpClient) {

    companion object {
        private const val TAG = "FidoAuth"
    }

    /**
     * Sent as the User-Agent header on every request built below.
     */
    private val userAgent = "StreamPay/0.1.0 (Android)"

    /**
     * Fetch FIDO attestation creation options from the server.
     */
    fun postAttestationOptions(origin: String, options: JSONObject = JSONObject()): Call {
        // With the default argument the body is the JSON text {}. A given options object is
        // serialized as it is.
        val body = options.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val request = Request.Builder()
            .url("$origin/attestation/request")
            .addHeader("User-Agent", userAgent)
            .method("POST", body)
            .build()
        // newCall only prepares the request. Nothing goes over the network until the caller
        // executes or enqueues it, and each Call can run only once.
        return httpClient.newCall(request)
    }

    /**
     * Submit the FIDO attestation result to the server.
     */
    fun postAttestationResult(origin: String, credential: PublicKeyCredential, liquidExt: JSONObject? = null): Call {
        // URL_SAFE, NO_PADDING and NO_WRAP give base64url text with no '=' and no line breaks. For
        // example, 16 raw bytes become 22 characters instead of 24. The same string fills both id
        // and rawId.
        val rawId = Base64.encodeToString(credential.rawId, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The cast requires a credential whose response is an attestation response. Any other
        // response type throws ClassCastException before a request is built.
        val attestResponse = credential.response as AuthenticatorAttestationResponse

        val payload = JSONObject().apply {
            put("id", rawId)
            put("type", PublicKeyCredentialType.PUBLIC_KEY.toString())
            put("rawId", rawId)
            // The liquid extension results are nested under clientExtensionResults.liquid only
            // when they are given. With null, the key is left out entirely.
            if (liquidExt != null) {
                put("clientExtensionResults", JSONObject().put("liquid", liquidExt))
            }
            put("response", JSONObject().apply {
                put("clientDataJSON", Base64.encodeToString(
                    attestResponse.clientDataJSON,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                ))
                put("attestationObject", Base64.encodeToString(
                    attestResponse.attestationObject,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                ))
            })
            // Build.MODEL adds the device model name to the registration payload. The assertion
            // payload has no such field.
            put("device", Build.MODEL)
        }

        val request = Request.Builder()
            .url("$origin/attestation/response")
            .addHeader("User-Agent", userAgent)
            .method("POST", payload.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        return httpClient.newCall(request)
    }

    /**
     * Fetch FIDO assertion request options from the server.
     */
    fun postAssertionOptions(origin: String, credentialId: String): Call {
        // credentialId is inserted into the path exactly as given, so it must already be text that
        // can appear in a URL path.
        val request = Request.Builder()
            .url("$origin/assertion/request/$credentialId")
            .addHeader("User-Agent", userAgent)
            .method("POST", JSONObject().toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        return httpClient.newCall(request)
    }

    /**
     * Fetch FIDO discoverable assertion request options from the server.
     */
    fun postDiscoverableAssertionOptions(origin: String): Call {
        // Differs from postAssertionOptions only in leaving out the credential id path segment.
        // The body is again an empty JSON object.
        val request = Request.Builder()
            .url("$origin/assertion/request")
            .addHeader("User-Agent", userAgent)
            .method("POST", JSONObject().toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        return httpClient.newCall(request)
    }

    /**
     * Submit the FIDO assertion result to the server.
     */
    fun postAssertionResult(origin: String, credential: PublicKeyCredential, liquidExt: JSONObject? = null): Call {
        val rawId = Base64.encodeToString(credential.rawId, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Same cast rule as for registration: only an assertion response passes, and any other
        // response type throws ClassCastException.
        val assertResponse = credential.response as AuthenticatorAssertionResponse

        val payload = JSONObject().apply {
            put("id", rawId)
            put("type", PublicKeyCredentialType.PUBLIC_KEY.toString())
            put("rawId", rawId)
            if (liquidExt != null) {
                put("clientExtensionResults", JSONObject().put("liquid", liquidExt))
            }
            put("response", JSONObject().apply {
                put("clientDataJSON", Base64.encodeToString(
                    assertResponse.clientDataJSON,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                ))
                put("authenticatorData", Base64.encodeToString(
                    assertResponse.authenticatorData,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                ))
                put("signature", Base64.encodeToString(
                    assertResponse.signature,
                    Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                ))
                // userHandle may be null. org.json's put with a null value removes the key, so the
                // field is then absent rather than sent as JSON null.
                put("userHandle", assertResponse.userHandle?.let {
                    Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                })
            })
        }

        val request = Request.Builder()
            .url("$origin/assertion/response")
            .addHeader("User-Agent", userAgent)
            .method("POST", payload.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        return httpClient.newCall(request)
    }

    /**
     * Parse the JSON options from the server into PublicKeyCredentialCreationOptions.
     */
    fun parseCreationOptions(json: String): PublicKeyCredentialCreationOptions {
        // Required fields are read with get calls, so a missing rp, user, challenge or
        // pubKeyCredParams throws JSONException. Malformed Base64 in the user id or challenge
        // makes Base64.decode throw IllegalArgumentException.
        val obj = JSONObject(json)

        val rp = PublicKeyCredentialRpEntity(
            obj.getJSONObject("rp").getString("id"),
            obj.getJSONObject("rp").getString("name"),
            null
        )

        val userObj = obj.getJSONObject("user")
        // The user id arrives as base64url text and is decoded to raw bytes, the same encoding the
        // result payloads use for their binary fields.
        val user = PublicKeyCredentialUserEntity(
            Base64.decode(userObj.getString("id"), Base64.URL_SAFE or Base64.NO_PADDING),
            userObj.getString("name"),
            "",
            userObj.getString("displayName")
        )

        val challenge = Base64.decode(obj.getString("challenge"), Base64.URL_SAFE or Base64.NO_PADDING)

        val pubKeyParams = mutableListOf<PublicKeyCredentialParameters>()
        val paramsArray = obj.getJSONArray("pubKeyCredParams")
        // Entries keep the server's order. Each one's type string and integer alg become one
        // PublicKeyCredentialParameters, and a non-integer alg throws JSONException.
        for (i in 0 until paramsArray.length()) {
            val p = paramsArray.getJSONObject(i)
            pubKeyParams.add(PublicKeyCredentialParameters(p.getString("type"), p.getInt("alg")))
        }

        val builder = PublicKeyCredentialCreationOptions.Builder()
            .setRp(rp)
            .setUser(user)
            .setChallenge(challenge)
            .setParameters(pubKeyParams)

        if (obj.has("timeout")) {
            // The server value is treated as milliseconds and converted to fractional seconds. For
            // example, 60000 becomes 60.0 and 1500 becomes 1.5.
            builder.setTimeoutSeconds(obj.getLong("timeout") / 1000.0)
        }

        if (obj.has("authenticatorSelection")) {
            val authSel = obj.getJSONObject("authenticatorSelection")
            val selBuilder = AuthenticatorSelectionCriteria.Builder()
            if (authSel.has("authenticatorAttachment")) {
                // Attachment.fromString accepts only the attachment names it knows and throws for
                // any other string, which aborts the whole parse.
                selBuilder.setAttachment(Attachment.fromString(authSel.getString("authenticatorAttachment")))
            }
            // Only the exact string "required" turns on the resident-key requirement. Any other
            // value, or a missing key, leaves the builder's default in place.
            if (authSel.has("residentKey") && authSel.getString("residentKey") == "required") {
                selBuilder.setRequireResidentKey(true)
            }
            builder.setAuthenticatorSelection(selBuilder.build())
        }

        if (obj.has("excludeCredentials")) {
            val excludeArray = obj.getJSONArray("excludeCredentials")
            val excludeList = mutableListOf<PublicKeyCredentialDescriptor>()
            // Each excluded descriptor is built with null transports, so only its type and decoded
            // id describe it. An empty array produces an empty exclude list rather than none.
            for (i in 0 until excludeArray.length()) {
                val ec = excludeArray.getJSONObject(i)
                excludeList.add(
                    PublicKeyCredentialDescriptor(
                        ec.getString("type"),
                        Base64.decode(ec.getString("id"), Base64.URL_SAFE or Base64.NO_PADDING),
                        null
                    )
                )
            }
            builder.setExcludeList(excludeList)
        }

        return builder.build()
    }

    /**
     * Parse the JSON request options from the server into PublicKeyCredentialRequestOptions.
     */
    fun parseRequestOptions(json: String): PublicKeyCredentialRequestOptions {
        // Only challenge is mandatory here. rpId, timeout and allowCredentials are applied only
        // when present, and timeout gets the same millisecond-to-seconds conversion as in
        // parseCreationOptions.
        val obj = JSONObject(json)

        val challenge = Base64.decode(obj.getString("challenge"), Base64.URL_SAFE or Base64.NO_PADDING)

        val builder = PublicKeyCredentialRequestOptions.Builder()
            .setChallenge(challenge)

        if (obj.has("rpId")) {
            builder.setRpId(obj.getString("rpId"))
        }

        if (obj.has("timeout")) {
            builder.setTimeoutSeconds(obj.getLong("timeout") / 1000.0)
        }

        // An absent allowCredentials leaves the allow list unset, while an empty array sets an
        // empty list. Entries are decoded the same way as excludeCredentials, with null
        // transports.
        if (obj.has("allowCredentials")) {
            val allowArray = obj.getJSONArray("allowCredentials")
            val allowList = mutableListOf<PublicKeyCredentialDescriptor>()
            for (i in 0 until allowArray.length()) {
                val ac = allowArray.getJSONObject(i)
                allowList.add(
                    PublicKeyCredentialDescriptor(
                        ac.getString("type"),
                        Base64.decode(ac.getString("id"), Base64.URL_SAFE or Base64.NO_PADDING),
                        null
                    )
                )
            }
            builder.setAllowList(allowList)
        }

        return builder.build()
    }
}
