// Replaces the server side of the app's shared cipher (StringUtils.encrypt/decrypt): AES-128/CBC
// with a zero key and IV, text padded with spaces, Base64.
package com.garnotra.stubs;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Crypto {

    static String encrypt(String text) throws Exception {
        byte[] b = text.trim().getBytes(UTF_8);
        byte[] padded = Arrays.copyOf(b, b.length / 16 * 16 + 16);
        Arrays.fill(padded, b.length, padded.length, (byte) ' ');
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(padded));
    }

    static String decrypt(String text) throws Exception {
        byte[] b = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(b), UTF_8).trim();
    }

    /** The "user" and "password" of an encrypted userpass, URL-decoded. */
    static Map<String, String> userpass(String userpass) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : decrypt(userpass).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(kv.substring(0, i), Call.dec(kv.substring(i + 1)));
            }
        }
        return m;
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
        return c;
    }
}
