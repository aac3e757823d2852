/*
 * Downloads a text file with a blocking HTTP GET through a singleton created eagerly. get first
 * maps known http host prefixes to their https equivalents. It then builds a fresh OkHttpClient
 * that answers either a digest or a basic challenge with the caller's credentials. It returns the
 * response body as a string, or null on failure. Because execute() blocks, callers must stay off
 * Android's main thread.
 */
package com.dalrivio.callcontrolforbroadworks;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DMS {
    static
    public final String TAG = MainActivity.TAG_PREFIX + DMS.class.getSimpleName();

    private static DMS ourInstance = new DMS();
    private OkHttpClient client = null;
    static int kTimeout = 10000;

    static public DMS getInstance() {
        return ourInstance;
    }

    private DMS() { }

    public String getFile(String uri, String username, String password) {
        return get(uri, username, password);
    }

    private String get(String url, String username, String password) {
        String sandboxUrl = url.replace("http://legacy-sync.provider.example:80", "https://sync.provider.example")
                .replace("http://legacy-app.provider.example:80", "https://app.provider.example")
                .replace("http://sync.provider.example:80", "https://app.provider.example")
                .replace("http://temp.provider.example:80", "https://temp.provider.example")
                .replace("http://legacy-pre.provider.example:80", "https://pre.provider.example")
                .replace("http://legacy-pre-sync.provider.example:80", "https://pre.provider.example")
                .replace("http://legacy-test-sync.provider.example:80", "https://test.provider.example")
                .replace("http://legacy-test.provider.example:80", "https://test.provider.example");

        // Only the username is logged; the password is not.
        Log.d(TAG, "GET (" + sandboxUrl + ") using username: " + username);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // note: the cache is shared by the authenticator and the interceptor
        ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        com.burgstaller.okhttp.digest.Credentials credentials =
                new com.burgstaller.okhttp.digest.Credentials(username, password);

        final DigestAuthenticator digestAuth =
                new DigestAuthenticator(credentials);

        final BasicAuthenticator basicAuth =
                new BasicAuthenticator(credentials);

        // The dispatcher picks the authenticator by the scheme in the server's challenge, and both
        // authenticators share the same credentials.
        DispatchingAuthenticator authenticator =
                (new DispatchingAuthenticator.Builder())
                        .with("digest", digestAuth)
                        .with("basic", basicAuth)
                        .build();

        // Stays null when the request fails; this covers an invalid URL, for which
        // Request.Builder.url throws IllegalArgumentException.
        String returnString = null;
        try {
            // A new client and authentication cache are built on every call, so a successful
            // authentication is reused only for requests made by this one client.
            OkHttpClient client = builder
                    .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                    .build();

            okhttp3.Request request = new Request.Builder()
                    .url(sandboxUrl)
                    .get()
                    .build();

            Response response = client.newCall(request).execute();

            // OkHttp does not throw on HTTP error statuses, so the text of an error page is
            // returned like any other body. string() reads the whole body and closes it.
            if(response != null && response.body() != null) {
                returnString = response.body().string();

                Log.d(TAG, "reponse: " + returnString);
            }
            else{
                Log.d(TAG, "no reponse/body!");
            }

        } catch(IOException e){
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        catch(Exception e){
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return returnString;
    }
}
