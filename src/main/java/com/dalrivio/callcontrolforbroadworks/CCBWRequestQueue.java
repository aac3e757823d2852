/*
 * Keeps one process-wide holder of Volley request queues and an image loader, created on the first
 * getInstance call. Every request passed to addToRequestQueue goes to the main queue. On Android
 * releases before 5.1 that queue uses a HurlStack whose HTTPS connections get a socket factory
 * from getSSLSocketFactory. That factory trusts the system CA store plus two CA certificates
 * bundled in assets and read by loadCA. The second queue uses Volley's default stack and is
 * reached only through its getter.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CCBWRequestQueue {
    /**
     * mInstance and mCtx are static. mCtx is set from the context of the first getInstance call
     * and is used later to reach assets and the application context.
     */
    private static CCBWRequestQueue mInstance;
    private RequestQueue mRequestQueue;
    private RequestQueue mBlueCloudRequestQueue;
    private ImageLoader mImageLoader;
    private static Context mCtx;
    public final static String TAG = MainActivity.TAG_PREFIX + CCBWRequestQueue.class.getSimpleName();

    private CCBWRequestQueue(Context context) {
        // mCtx must be set before the two getters run, because both build their queues from it.
        // Both queue fields are still null here, so each getter creates its queue.
        mCtx = context;
        mRequestQueue = getRequestQueue();
        mBlueCloudRequestQueue = getBlueCloudRequestQueue();
        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts entries unless sizeOf is overridden, so this keeps up to 20
                    // bitmaps keyed by URL and drops the least recently used one beyond that.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * synchronized keeps two first callers from building two instances. The context passed on
     * later calls is ignored.
     */
    public static synchronized CCBWRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CCBWRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getBlueCloudRequestQueue() {
        if (mBlueCloudRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            mBlueCloudRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mBlueCloudRequestQueue;
    }
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                HurlStack hurlStack = new HurlStack() {
                    @Override
                    protected HttpURLConnection createConnection(URL url) throws IOException {
                        // Every connection is cast to HttpsURLConnection, and getSSLSocketFactory
                        // is called again for each one, reading both asset certificates anew.
                        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
                        try {
                            httpsURLConnection.setSSLSocketFactory(getSSLSocketFactory());
                        } catch (Exception e) {
                            // When the factory could not be built it is null, setSSLSocketFactory
                            // rejects it with IllegalArgumentException, and the connection keeps
                            // the factory it already had.
                            Log.e(TAG, "hurlStack() Exception: " + e.getMessage());
                        }
                        return httpsURLConnection;
                    }
                };
                mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext(), hurlStack);
            } else {
                mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
            }
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Always uses the main queue; the second queue receives nothing from here.
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    private Certificate loadCA(String assetName) throws CertificateException, IOException {
        InputStream caInput = null;
        Certificate ca = null;
        // Load CA certificates as needed
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // A missing asset throws IOException out of this method. The stream is closed in finally
        // even when parsing fails.
        caInput = mCtx.getAssets().open(assetName);
        try {
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }
        if (ca != null) {
            Log.d(TAG, "loadCA(" + assetName + ") ca=: " + ((X509Certificate) ca).getSubjectDN());
        }
        return ca;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory ret = null;

        String keyStoreType = KeyStore.getDefaultType();
        String tmaString = TrustManagerFactory.getDefaultAlgorithm();
        try {
            // Each asset is read here and again below. If either is missing or unparsable, the
            // exception is thrown before any trust store is built, and the method returns null.
            loadCA("DigiCertGlobalCAG2.crt");
            loadCA("Thawte_TLS_RSA_CA_G1.crt");

            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) creates an empty keystore; entries can be added only after a
            // keystore has been loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("DigiCertGlobalCAG2", this.loadCA("DigiCertGlobalCAG2.crt"));
            keyStore.setCertificateEntry("Thawte_TLS_RSA_CA_G1", this.loadCA("Thawte_TLS_RSA_CA_G1.crt"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmaString);
            tmf.init(keyStore);
            final X509TrustManager bundledTrustManager = findX509TrustManager(tmf);

            TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(tmaString);
            // A null keystore makes the factory use the system's default CA store.
            defaultTmf.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = findX509TrustManager(defaultTmf);

            TrustManager[] trustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            // Reports both sets of issuers, system first; for example, 150 system
                            // issuers and 2 bundled ones give a 152-element array.
                            java.security.cert.X509Certificate[] defaultIssuers = defaultTrustManager.getAcceptedIssuers();
                            java.security.cert.X509Certificate[] bundledIssuers = bundledTrustManager.getAcceptedIssuers();
                            java.security.cert.X509Certificate[] issuers =
                                    new java.security.cert.X509Certificate[defaultIssuers.length + bundledIssuers.length];
                            System.arraycopy(defaultIssuers, 0, issuers, 0, defaultIssuers.length);
                            System.arraycopy(bundledIssuers, 0, issuers, defaultIssuers.length, bundledIssuers.length);
                            return issuers;
                        }
                        @Override
                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] certs, String authType)
                                throws CertificateException {
                            // A chain is accepted when the system store trusts it, or failing that
                            // when it chains to one of the two bundled CAs. If both reject it, the
                            // handshake sees the bundled manager's CertificateException.
                            try {
                                defaultTrustManager.checkServerTrusted(certs, authType);
                            } catch (CertificateException e) {
                                bundledTrustManager.checkServerTrusted(certs, authType);
                            }
                        }
                        @Override
                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] certs, String authType)
                                throws CertificateException {
                            // Client certificates are checked against the system store only.
                            defaultTrustManager.checkClientTrusted(certs, authType);
                        }
                    }
            };

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, trustManagers, null);

            ret = context.getSocketFactory();
            // This also replaces the process-wide default for every HttpsURLConnection opened
            // afterwards, not just for the connections this queue creates.
            HttpsURLConnection.setDefaultSSLSocketFactory(ret);

        } catch (IOException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() IOException: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() NoSuchAlgorithmException: " + e.getMessage());
        } catch (KeyStoreException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() KeyStoreException: " + e.getMessage());
        } catch (KeyManagementException e) {
            android.util.Log.e(TAG, "getSSLSocketFactory() KeyManagementException: " + e.getMessage());
        } catch (CertificateException e) {
            Log.e(TAG, "getSSLSocketFactory() CertificateException: " + e.getMessage());
        }
        // Null when any step failed; each failure is logged.
        return ret;
    }

    /**
     * Returns the first X509TrustManager the factory offers. The KeyStoreException thrown when
     * there is none is handled by getSSLSocketFactory's catch blocks.
     */
    private static X509TrustManager findX509TrustManager(TrustManagerFactory factory) throws KeyStoreException {
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }
}
