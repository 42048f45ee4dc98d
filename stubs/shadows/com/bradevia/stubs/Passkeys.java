// Stand-in for the phone's credential service: android.credentials.CredentialManager, which
// androidx.credentials calls on SDK 34+ and Robolectric leaves unshadowed (no answer ever comes).
// A Robolectric shadow keeping in memory the passkeys it creates, each with its own P-256 key. A
// create answers a WebAuthn registration response, a get an authentication response signed with the
// relying party's passkey; both carry the request's challenge and relying party. With no passkey for
// the relying party a get fails as the phone does (TYPE_NO_CREDENTIAL).
package com.bradevia.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class Passkeys {
    private static final String TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    private static final String REQUEST = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";

    private record Passkey(String id, String userId, KeyPair keys) {}

    private static final Map<String, List<Passkey>> byRelyingParty = new HashMap<>();
    private static int signCount;

    @Resetter
    public static void reset() { byRelyingParty.clear(); }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        try {
            JSONObject req = new JSONObject(request.getCredentialData().getString(REQUEST));
            String rp = req.getJSONObject("rp").getString("id");
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            Passkey p = new Passkey(b64(raw), req.getJSONObject("user").getString("id"), g.generateKeyPair());
            byRelyingParty.computeIfAbsent(rp, k -> new ArrayList<>()).add(p);
            JSONObject response = new JSONObject()
                .put("clientDataJSON", b64(clientData("webauthn.create", req.getString("challenge"), context)))
                .put("authenticatorData", b64(authenticatorData(rp)))
                .put("publicKey", b64(p.keys().getPublic().getEncoded()))
                .put("publicKeyAlgorithm", -7)
                .put("transports", new JSONArray().put("internal"));
            Bundle data = new Bundle();
            data.putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", credential(p, response));
            executor.execute(() -> callback.onResult(new CreateCredentialResponse(data)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(
                new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, e.getMessage())));
        }
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        try {
            JSONObject req = new JSONObject(
                request.getCredentialOptions().get(0).getCredentialRetrievalData().getString(REQUEST));
            String rp = req.getString("rpId");
            JSONArray allow = req.optJSONArray("allowCredentials");
            Passkey found = null;
            for (Passkey p : byRelyingParty.getOrDefault(rp, List.of()))
                if (allow == null || allow.length() == 0 || allow.toString().contains("\"" + p.id() + "\"")) found = p;
            if (found == null) {
                executor.execute(() -> callback.onError(new GetCredentialException(
                    GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for " + rp)));
                return;
            }
            byte[] client = clientData("webauthn.get", req.getString("challenge"), context);
            byte[] auth = authenticatorData(rp);
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(found.keys().getPrivate());
            s.update(auth);
            s.update(MessageDigest.getInstance("SHA-256").digest(client));
            JSONObject response = new JSONObject().put("clientDataJSON", b64(client))
                .put("authenticatorData", b64(auth)).put("signature", b64(s.sign())).put("userHandle", found.userId());
            Bundle data = new Bundle();
            data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", credential(found, response));
            executor.execute(() -> callback.onResult(new GetCredentialResponse(new Credential(TYPE, data))));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(
                new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.getMessage())));
        }
    }

    private static byte[] clientData(String type, String challenge, Context c) throws Exception {
        return new JSONObject().put("type", type).put("challenge", challenge)
            .put("origin", "android:" + c.getPackageName()).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** SHA-256 of the relying party id, flags (user present and verified), signature counter. */
    private static byte[] authenticatorData(String rp) throws Exception {
        return ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(rp.getBytes(StandardCharsets.UTF_8)))
            .put((byte) 0x05).putInt(++signCount).array();
    }

    private static String credential(Passkey p, JSONObject response) throws Exception {
        return new JSONObject().put("id", p.id()).put("rawId", p.id()).put("type", "public-key")
            .put("authenticatorAttachment", "platform").put("response", response)
            .put("clientExtensionResults", new JSONObject()).toString();
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
}
