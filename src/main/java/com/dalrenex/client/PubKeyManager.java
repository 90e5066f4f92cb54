/*
 * Validates a server's certificate chain in two stages and rejects the connection if either fails.
 * First the platform's default X509 trust managers check it, using one TrustManagerFactory built
 * lazily under a lock and shared by all instances. Then the leaf's RSA public key is turned into a
 * hex string and must match, case-insensitively, one of the pins from MainActivity.m_certpins,
 * read when the instance is constructed.
 */
package com.dalrenex.client;

import android.util.Log;

import com.dalrenex.triofox.MainActivity;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PubKeyManager implements X509TrustManager {

    private List<String> PUB_KEY;

    private static String gClassName = "PubKeyManager";

    /**
     * Shared across instances; it is initialised once inside the synchronized block and then only
     * read.
     */
    private static TrustManagerFactory tmf;

    public PubKeyManager() {
    	PUB_KEY = MainActivity.m_certpins;
    }   
    
    public void checkClientTrusted(X509Certificate[] xcs, String string) {
        // do nothing
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String string)
            throws CertificateException {
    	Log.d("Certpin", "checkServerTrusted");
        if (xcs == null) {
        	throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }
        if (!(xcs.length > 0))
        {
        	throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");        	
        }
        // Only RSA leaf keys are accepted, which matters because the leaf key is later cast to
        // RSAPublicKey.
        if (!(xcs[0].getPublicKey() instanceof RSAPublicKey))
        {
        	throw new CertificateException("checkServerTrusted: leaf key is not RSA");
        }
        
        //Java SSL default behavior
        try {
        	// Locks on the static name string so that only one thread builds and initialises the
        	// shared factory.
        	synchronized(gClassName){
        		if (tmf == null)
        		{
	                tmf = TrustManagerFactory.getInstance("X509");
	                tmf.init((KeyStore) null);
        		}
        	}
            TrustManager[] tms = tmf.getTrustManagers();
            for (TrustManager tm : tms) {
                ((X509TrustManager) tm).checkServerTrusted(xcs, string);
            }

        } catch (Exception e) {
        	Log.e("GladProvider", "PubKeyManager, checkServerTrusted: " + e.getMessage());
        	throw new CertificateException(e);
        }

        RSAPublicKey pubkey = (RSAPublicKey) xcs[0].getPublicKey();
        // Hex-encodes the key's X.509 encoded form as an unsigned number, so the pins must be
        // stored in that same hex form.
        String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded())
                .toString(16);
        
        boolean expected = false;
        for (int i = 0; i < PUB_KEY.size(); i++) {
            if (PUB_KEY.get(i).equalsIgnoreCase(encoded)) {
                expected = true;
                break;
            }
        }
        if (!expected) {
            throw new CertificateException("Certificate Pinning Failed");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
