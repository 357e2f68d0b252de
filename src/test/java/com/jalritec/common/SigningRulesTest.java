/*
 * Checks the signing helpers against the JDK. RsaSigner signs text with a Base64-encoded PKCS#8
 * private key, and the result is verified with SHA1WithRSA over the UTF-8 bytes. Base642 and
 * UrlBase64 are compared with java.util.Base64 over many lengths and malformed inputs.
 * AppUtils.signRequest is checked to build its token from the server time set through
 * ServerTimeSync rather than the device clock.
 */
package com.jalritec.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalritec.auth.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signing rules: RSA signatures of order contents, the two Base64 forms and the request token. */
@RunWith(RobolectricTestRunner.class)
public class SigningRulesTest {

    @Test
    public void rsaSignatureVerifiesWithTheKeyPairsPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick; the key size does not affect the check.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String content = "partner=\"2088\"&subject=\"乐曲\"&total_fee=\"12.50\"";

        String sign = RsaSigner.sign(content, Base642.encode(pair.getPrivate().getEncoded()));

        Signature verifier = Signature.getInstance("SHA1WithRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(content.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base642.decode(sign)));
        verifier.initVerify(pair.getPublic());
        // One added space makes verification fail, so the signature covers the exact bytes.
        verifier.update((content + " ").getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(Base642.decode(sign)));
        // a key that is no PKCS#8 key (here: the built-in placeholder) signs nothing
        assertNull(RsaSigner.sign(content, null));
    }

    @Test
    public void urlSafeBase64RoundTripsEveryLength() {
        // A fixed seed gives the same data on every run. Lengths 0 to 40 cover all three
        // remainders modulo 3, and so every padding case.
        Random random = new Random(7);
        for (int length = 0; length <= 40; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            String encoded = UrlBase64.encode(data);
            assertFalse(encoded, encoded.contains("+") || encoded.contains("/"));
            assertEquals(0, encoded.length() % 4);
            assertArrayEquals(data, Base64.getUrlDecoder().decode(encoded));
            // the standard form is the same text with '+' and '/' in place of '-' and '_'
            String standard = Base642.encode(data);
            assertEquals(Base64.getEncoder().encodeToString(data), standard);
            assertEquals(standard.replace('+', '-').replace('/', '_'), encoded);
            assertArrayEquals(data, Base642.decode(standard));
        }
        // FF EF is 111111 111110 1111, padded to 111100: the values 63, 62 and 60, written as '_',
        // '-' and '8', then one '=' for the missing byte.
        assertEquals("_-8=", UrlBase64.encode(new byte[] {(byte) 0xFF, (byte) 0xEF}));
    }

    @Test
    public void base64DecodeSkipsWhitespaceAndRefusesMalformedText() {
        assertArrayEquals("Man".getBytes(StandardCharsets.US_ASCII), Base642.decode(" TW\nFu "));
        assertArrayEquals(new byte[0], Base642.decode(""));
        assertNull(Base642.decode("TWF"));      // not a multiple of 4
        assertNull(Base642.decode("TW-u"));     // URL-safe character
        // TR== holds 12 bits for one byte. The last 4 bits of R (010001) are 0001, not zero, so
        // the text is refused.
        assertNull(Base642.decode("TR=="));     // padding over bits that are set
        assertNull(Base642.decode("T=Fu"));     // padding inside a group
        assertNull(Base642.decode(null));
    }

    @Test
    public void requestTokenSignsUrlAtServerTime() throws Exception {
        // The server clock is set an hour ahead, so a token stamped with the device clock would
        // fail the range check.
        long serverTime = System.currentTimeMillis() / 1000 + 3600;
        ServerTimeSync.setServerTime(serverTime);
        String url = "http://127.0.0.1/service/sys/config";

        String token = AppUtils.signRequest(url);

        // The token is the seconds, a dot, then URL-safe Base64 of the SHA-1 of "url:seconds".
        String[] parts = token.split("\\.", 2);
        long time = Long.parseLong(parts[0]);
        // Up to 2 s may pass between setting the server time and signing.
        assertTrue(time - serverTime >= 0 && time - serverTime <= 2);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((url + ":" + time).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getUrlEncoder().encodeToString(sha1), parts[1]);
        // Puts the server time back near the device clock so later tests are not an hour off.
        ServerTimeSync.setServerTime(System.currentTimeMillis() / 1000);
    }
}
