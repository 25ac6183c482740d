/*
 * Stand-in for com.wireguard.android:tunnel: a Curve25519 key pair. The public key is the X25519
 * product of the private key and the base point, computed by the JDK's XDH.
 */
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random private key, clamped as Curve25519 asks. */
    public KeyPair() {
        this(newPrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = publicOf(privateKey);
    }

    private static Key newPrivateKey() {
        byte[] k = new byte[Key.LENGTH];
        new SecureRandom().nextBytes(k);
        k[0] &= (byte) 248;
        k[31] = (byte) ((k[31] & 127) | 64);
        return new Key(k);
    }

    private static Key publicOf(Key privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(factory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes())));
            // The base point of Curve25519 has u = 9.
            agreement.doPhase(factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return new Key(agreement.generateSecret());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
