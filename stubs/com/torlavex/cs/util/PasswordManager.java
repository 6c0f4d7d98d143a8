package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the Change server (the host, not part of this repository): the reversible
 * encryption of the passwords kept in configuration files (AES-GCM,
 * the initialisation vector before the cipher text, in Base64).
 */
public class PasswordManager {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    public PasswordManager() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest("change-server-config".getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new ChangeRuntimeException("No password cipher", e);
        }
    }

    public String encrypt(String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, all, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new ChangeRuntimeException("Cannot encrypt the password", e);
        }
    }

    public String decrypt(String encrypted) {
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new ChangeRuntimeException("Cannot decrypt the password", e);
        }
    }
}
