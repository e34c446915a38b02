/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.Persistence;

/**
 * Reversible encryption of passwords that settings keep: AES with a key made for the data folder on first use and
 * kept in its persistence as "encryption.key".
 */
public class Encryption {

    /**
     * @return the Base64 form of a random IV followed by the encrypted UTF-8 bytes
     */
    public static String encodePassword(String plain) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @throws IOException if the text is no password encoded with the key of this data folder
     */
    public static String decodePassword(String encoded) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IOException("The password is not encoded: " + ex.getMessage(), ex);
        }
    }

    private static synchronized Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        PersistenceEntry entry = Persistence.getInstance().resolve("encryption.key");
        try {
            byte[] key;
            try (InputStream in = entry.getInputStream()) {
                key = in == null ? null : in.readAllBytes();
            }
            if (key == null) {
                key = new byte[16];
                new SecureRandom().nextBytes(key);
                try (OutputStream out = entry.getOutputStream()) {
                    out.write(key);
                }
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
