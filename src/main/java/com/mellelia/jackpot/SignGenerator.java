/*
 * Reads the app's first signing certificate and returns hex digests of it. open builds an instance
 * whose constructor loads the certificate's encoding into mBytes. Any failed step leaves mBytes
 * null, which available reports and which makes get return null. close drops the bytes, after
 * which get returns null as well.
 */
package com.mellelia.jackpot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignGenerator {
    private byte[] mBytes;

    public static SignGenerator open() {
        return new SignGenerator();
    }

    public boolean available() {
        return mBytes != null;
    }

    /**
     * 署名証明書のハッシュを16進文字列で返す (0: md5, 1: sha1, その他: sha256)
     */
    public String get(int type) {
        if (!available())
            return null;

        MessageDigest sha = null;
        try {
            // Any type other than 0 or 1, negative values included, selects SHA-256.
            if (type == 0) {
                sha = MessageDigest.getInstance("md5");
            } else if(type == 1) {
                sha = MessageDigest.getInstance("sha1");
            } else {
                sha = MessageDigest.getInstance("sha256");
            }
        } catch (NoSuchAlgorithmException e) {}

        if (sha == null)
            return null;

        // BigInteger with signum 1 reads the digest as positive, and the width gives two hex
        // digits per byte: a 20-byte SHA-1 uses %040X, so leading zero bytes are kept and the
        // result is 40 lowercase characters.
        byte[] hash = sha.digest(mBytes);
        BigInteger bi = new BigInteger(1, hash);
        return String.format("%0" + (hash.length << 1) + "X", bi).toLowerCase();
    }

    public void close() {
        mBytes = null;
    }

    private SignGenerator() {
        Context context = UnityPlayer.currentActivity;

        Signature signature = null;
        PackageInfo info = null;

        try {
            info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sg = info.signatures;
            if (sg != null && sg.length > 0) {
                // Only the first signature is used when the package reports several.
                signature = sg[0];
            }
        } catch (PackageManager.NameNotFoundException e) {}

        if (signature == null)
            return;

        byte[] certs = signature.toByteArray();
        if (certs == null)
            return;

        ByteArrayInputStream input = new ByteArrayInputStream(certs);

        CertificateFactory factory = null;
        try {
            factory = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {}

        if (factory == null)
            return;

        X509Certificate certificate = null;
        try {
            // The raw signature bytes are parsed as an X.509 certificate and re-encoded, so the
            // digest covers the certificate encoding.
            certificate = (X509Certificate) factory.generateCertificate(input);
        } catch (CertificateException e) {}

        if (certificate == null)
            return;

        try {
            mBytes = certificate.getEncoded();
        } catch (CertificateEncodingException e) {}
    }
}
