/*
 * Static helpers shared across the app: hex-encoded SHA-256, SHA-512, SHA-1 and MD5 digests of
 * strings, a timestamp string, a command-type lookup for CAP and OCI XML commands, dial-string and
 * empty-string checks, and switches for the process-wide HttpsURLConnection defaults. The digest
 * objects are created once in the static initializer and shared, so each digest method does its
 * work inside a synchronized block. disableSSLCertificateChecking saves the original default
 * socket factory and hostname verifier on its first run, and enableSLCertificateChecking puts
 * those saved values back. pinCertificates replaces the default socket factory with one built from
 * certificates bundled as assets.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.res.AssetManager;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Util {

	/**
	 * Encoding used to turn strings into bytes before hashing; it follows the JVM's file.encoding
	 * property and falls back to ISO-8859-1 when that is unset, so the same text can give a
	 * different hash under a different default encoding.
	 */
	private static String charSet = java.lang.System.getProperty("file.encoding", "ISO-8859-1");

	/**
	 * Shared digest instances built once in the static initializer; an instance stays null when
	 * its algorithm cannot be obtained, and because MessageDigest is not thread-safe the digest
	 * methods use them only inside synchronized blocks.
	 */
	private static MessageDigest sha256;
	private static MessageDigest sha512;
	private static MessageDigest sha;
	private static MessageDigest md5;

	// Modes
	public static int CAP_COMMAND = 0;
	/**
	 * Values for the commandFormat argument of extractCommandTypeFromCommand: only CAP_COMMAND
	 * selects the commandType attribute, and any other value, OCI_COMMAND included, selects
	 * xsi:type.
	 */
	public static int OCI_COMMAND = 1;

	public static final String TAG = "ccbw.Util";

	/**
	 * Two hex characters per digest byte, so 16 MD5 bytes give 32 characters and 20 SHA-1 bytes
	 * give 40.
	 */
	private static final int md5OutputLength = 32;
	private static final int shaOutputLength = 40;

	/**
	 * Platform defaults captured by disableSSLCertificateChecking so enableSLCertificateChecking
	 * can restore them; both stay null until the first disable call.
	 */
	private static HostnameVerifier mDefaultVerifier;
	private static SSLSocketFactory mDefaultFactory;

	static 
	{
		mDefaultVerifier = null;
		mDefaultFactory = null;

		// SHA-256 and SHA-512 share one try, so if SHA-256 cannot be created SHA-512 is not
		// attempted either; the other algorithms get their own try blocks so one failure does not
		// stop the rest.
		try
		{
			sha256 = MessageDigest.getInstance("SHA-256");
			sha512 = MessageDigest.getInstance("SHA-512");
		}
		catch(Exception exception)
		{
			Log.v(TAG, "Failed to initialize SHA-25/512 MessageDigest, Exception: " + exception.getMessage());
		}

		try
		{
			sha = MessageDigest.getInstance("SHA");
		}
		catch(Exception exception)
		{
			Log.v(TAG, "Failed to initialize SHA MessageDigest, Exception: " + exception.getMessage());
		}

		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(Exception exception)
		{
			Log.v(TAG, "Failed to initialize MD5 MessageDigest, Exception: " + exception.getMessage());
		}
	}

	/**
	 * Hashes the text's bytes in charSet and returns the 32-byte result as 64 lowercase hex
	 * characters; returns null when charSet is not a supported encoding.
	 */
	public static String sha256MessageDigest(String text)
	{
		synchronized(sha)// monitor lock
		{
			if (sha256 != null)
			{
				byte inbytes[] = null;
				try { inbytes = sha256.digest(text.getBytes(charSet)); }
				catch(UnsupportedEncodingException exception)
				{
					Log.v(TAG, "SHA-256 Digest UnsupportedEncodingException: " + exception.getMessage());
					return null;
				}

				char[] result = new char[2*32];//256 bit

				int count = 0;
				// Each byte becomes two characters, high nibble first; the masks undo sign
				// extension, so byte 0xAB (-85 as an int) yields nibbles 10 and 11 and the text
				// "ab".
				for (int i = 0 ; i < 32 ; i++)
				{
					result[count] = toAsciiHexNibble((((int) inbytes[i]) & 0xf0) >> 4);
					count++;
					result[count] = toAsciiHexNibble(((int) inbytes[i]) & 0x0f);
					count++;
				}

				String sha256DigestString = new String(result);

				// Leaves the shared instance cleared for the next caller.
				sha256.reset();

				return sha256DigestString;
			}
			else
			{
				Log.v(TAG, "sha256 == null ");
			}
		}

		return text;
	}

	/**
	 * Same encoding steps as sha256MessageDigest, but over the 64-byte SHA-512 result, giving 128
	 * hex characters.
	 */
	public static String sha512MessageDigest(String text)
	{
		synchronized(sha512)// monitor lock
		{
			if (sha512 != null)
			{
				byte inbytes[] = null;
				try { inbytes = sha512.digest(text.getBytes(charSet)); }
				catch(UnsupportedEncodingException exception)
				{
					Log.v(TAG, "SHA-512 Digest UnsupportedEncodingException: " + exception.getMessage());
					return null;
				}

				char[] result = new char[2*64];// 512 bit

				int count = 0;
				for (int i = 0 ; i < 64 ; i++)
				{
					result[count] = toAsciiHexNibble((((int) inbytes[i]) & 0xf0) >> 4);
					count++;
					result[count] = toAsciiHexNibble(((int) inbytes[i]) & 0x0f);
					count++;
				}

				String sha512DigestString = new String(result);

				sha512.reset();

				return sha512DigestString;
			}
			else
			{
				Log.v(TAG, "sha512 == null ");
			}
		}

		return text;
	}

	/**
	 * The Java platform maps the algorithm name "SHA" to SHA-1, so the 20-byte result becomes
	 * shaOutputLength (40) hex characters.
	 */
	public static String shaMessageDigest(String text)
	{
		synchronized(sha)// monitor lock
		{
			if (sha != null)
			{
				byte inbytes[] = null;
				try { inbytes = sha.digest(text.getBytes(charSet)); }
				catch(UnsupportedEncodingException exception) 
				{
					Log.v(TAG, "SHA Digest UnsupportedEncodingException: " + exception.getMessage());
					return null;
				}

				char[] result = new char[shaOutputLength];

				int count = 0;
				for (int i = 0 ; i < 20 ; i++)
				{
					result[count] = toAsciiHexNibble((((int) inbytes[i]) & 0xf0) >> 4);
					count++;
					result[count] = toAsciiHexNibble(((int) inbytes[i]) & 0x0f);
					count++;
				}

				String shaDigestString = new String(result);

				sha.reset();

				return shaDigestString;
			}
		}

		return text;
	}

	/**
	 * Converts the text to bytes before touching the shared digest, so an unsupported encoding
	 * returns null without using it; the 16-byte result becomes md5OutputLength (32) hex
	 * characters.
	 */
	public static String md5MessageDigest(String text)
	{
		synchronized(md5)// monitor lock
		{
			if (md5 != null)
			{
				byte[] inbytes = null;
				try { inbytes = text.getBytes(charSet); }
				catch(UnsupportedEncodingException exception) 
				{
					Log.v(TAG, "MD5 Digest UnsupportedEncodingException: " + exception.getMessage());
					return null;
				}

				// digest() resets the instance itself once it finishes, so no separate reset call
				// is needed here.
				inbytes = md5.digest(inbytes);

				char[] result = new char[md5OutputLength];

				int count = 0;
				for (int i = 0 ; i < 16 ; i++)
				{
					result[count] = toAsciiHexNibble((((int) inbytes[i]) & 0xf0) >> 4);
					count++;
					result[count] = toAsciiHexNibble(((int) inbytes[i]) & 0x0f);
					count++;
				}

				return new String(result);
			}
		}

		return text;
	}

	/**
	 * Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f', e.g. 12 becomes 'c'; any value
	 * outside 0 to 15 yields '!', which the digest methods never pass because their inputs are
	 * masked to four bits.
	 */
	private static char toAsciiHexNibble(int i)
	{
		if (i < 0 || i > 15)
			return('!');
		else if (i <= 9)
			return((char) ('0' + i));
		else
			return((char) ('a' + (i - 10)));
	}

	/**
	 * Formats the current time as year.month.day hours:minutes:seconds:milliseconds plus the
	 * time-zone abbreviation, in the default zone and locale; a new SimpleDateFormat per call
	 * avoids sharing one across threads, since the class is not thread-safe.
	 */
	public static String getCurrentDataTime()
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS zzz");
		return simpleDateFormat.format(new java.util.Date());
	}

	/**
	 * Returns the text between the first occurrence of the chosen keyword and the next double
	 * quote; e.g. with CAP_COMMAND and <command commandType="callAction"> the result is
	 * callAction, while any other format searches for xsi:type=" instead.
	 */
	public static String extractCommandTypeFromCommand(int commandFormat, String commandString)
	{
		String commandType = "";
		String commandTypeKeyword = "xsi:type=\"";
		if(commandFormat == CAP_COMMAND)
		{
			commandTypeKeyword = "commandType=\"";
		}

		// Null input, input no longer than the keyword, or input without the keyword all yield the
		// empty string.
		if(   commandString == null 
				|| commandString.length() <= commandTypeKeyword.length()
				|| commandString.indexOf(commandTypeKeyword) <= -1)
		{
			return commandType;
		}

		// Drops everything up to and including the keyword, then cuts at the next quote, which
		// closes the attribute value.
		commandType = commandString.substring(commandString.indexOf(commandTypeKeyword)+commandTypeKeyword.length(), commandString.length());
		commandType = commandType.substring(0, commandType.indexOf("\""));
		return commandType;
	}

	public static boolean isNullOrEmpty(String text)
	{
		if (text == null)
			return true;

		if (text.length() == 0)
			return true;

		return false;
	}

	/**
	 * Strips visual separators first, so "555-1234" is checked as "5551234"; returns true only if
	 * something remains and every remaining character passes PhoneNumberUtils.isDialable, and
	 * false for null or a string made only of separators.
	 */
	public static boolean isDialable(String dialString)
	{
		if (dialString != null)
		{
			String strippedDialString = PhoneNumberUtils.stripSeparators(dialString);
			if (strippedDialString != null && strippedDialString.length() > 0)
			{
				boolean allCharsAreDialable = true;
				// The loop condition ends the scan at the first character that is not dialable.
				for (int i = 0; i < strippedDialString.length() && allCharsAreDialable; i++)
				{
					boolean dialableChar = PhoneNumberUtils.isDialable(strippedDialString.charAt(i));
					if (!dialableChar)
						allCharsAreDialable = false;
				}

				return allCharsAreDialable;
			}		
			else
			{
				return false;
			}
		}
		else return false;
	}

	/**
	 * Puts back the default socket factory and hostname verifier saved by
	 * disableSSLCertificateChecking; if that method never ran, both fields are null and the
	 * current defaults are left as they are.
	 */
	public static void enableSLCertificateChecking() {
		if (mDefaultVerifier != null)
		{
			HttpsURLConnection.setDefaultHostnameVerifier(mDefaultVerifier);
		}

		if (mDefaultFactory != null)
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
		}
	}

	/** 
	 * Disables the SSL certificate checking for new instances of {@link HttpsURLConnection}.
	 */
	public static void disableSSLCertificateChecking() {
		// Only the first call saves the defaults, so a later call does not overwrite the saved
		// originals with the replacements installed below.
		if (mDefaultFactory == null) {
			mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		}

		if (mDefaultVerifier == null) {
			mDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}

		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(X509Certificate[] certs,
					String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs,
					String authType) {
			}
		} };

		// If getInstance or init throws, neither default is replaced and the error is only
		// printed.
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an empty key store of the platform default type, adds each named asset as an X.509
	 * certificate under the alias "ca" plus its index (ca0, ca1, ...), then installs a TLS context
	 * whose only trust manager is a CustomTrustManager over that store as the default
	 * HttpsURLConnection socket factory.
	 */
	public static void pinCertificates(String[] certificateAssetNames, final String validHostnameSuffix) {

		KeyStore keyStore = null;
		try {
			String keyStoreType = KeyStore.getDefaultType();
			keyStore = KeyStore.getInstance(keyStoreType);
			// load(null, null) initializes an empty store; a KeyStore must be loaded before
			// entries can be added.
			keyStore.load(null, null);
			
			AssetManager assetManager = MainActivity.getAppContext().getAssets();

			for (int i = 0; i < certificateAssetNames.length; i++) {
	            InputStream caInput = assetManager.open(certificateAssetNames[i]);
				// The finally closes each asset stream even when parsing the certificate throws.
				try {
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
				keyStore.setCertificateEntry("ca" + i, ca);
				} finally {
					caInput.close();
				}
			}

		} catch (NullPointerException npe)
		{
			Log.e(TAG, "pinCertificates(), NullPointerException: " + npe.getMessage());
		} catch (CertificateException pie)
		{
			Log.e(TAG, "pinCertificates(), CertificateException exception: " + pie.getMessage());
		} catch (IOException ioe)
		{
			Log.e(TAG, "pinCertificates(), IOException exception: " + ioe.getMessage());
		} catch (NoSuchAlgorithmException nse)
		{
			Log.e(TAG, "pinCertificates(), NoSuchAlgorithmException exception: " + nse.getMessage());
		} catch (KeyStoreException ksee)
		{
			Log.e(TAG, "pinCertificates(), KeyStoreException exception: " + ksee.getMessage());
		}

		// Runs even when the key store step above failed, in which case keyStore is null or holds
		// only the certificates added before the failure.
		try
		{
			TrustManager[] trustManagers = new TrustManager[] {new CustomTrustManager(keyStore)};

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

			// With a null or empty suffix the current default hostname verifier is left in place.
			if(validHostnameSuffix != null && validHostnameSuffix.length() > 0)
			{
				HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						// Only hostnames ending in the configured suffix or the vendor domain are accepted.
						if(!hostname.endsWith(validHostnameSuffix))
						{
							if(!hostname.endsWith("vendor.example"))
							{
								return false;
							}
						}
						return true;
					}
				});
			}
		}
		catch(java.security.NoSuchAlgorithmException nsae)
		{
			Log.e(TAG, "pinCertificates(), NoSuchAlgorithmException exception: " + nsae.getMessage());
		}
		catch(java.security.KeyManagementException kme)
		{
			Log.e(TAG, "pinCertificates(), KeyManagementException exception: " + kme.getMessage());
		}
		catch(java.security.KeyStoreException kse)
		{
			Log.e(TAG, "pinCertificates(), KeyStoreException exception: " + kse.getMessage());
		}
	}
}
