/*
 * Keeps a long-lived streaming event channel to a telephony server and turns its events into app
 * state. connect() submits a receiver loop to a single-thread executor, and each pass of that loop
 * calls eventConnection(). eventConnection() opens a raw socket, POSTs a channel request, decodes
 * the response into text, cuts out one XML document at a time and hands it to processXSIEvent(),
 * which dispatches on the root tag to pull-parser handlers. The channel reply supplies the channel
 * id, which triggers subscription POSTs and a 20 s heartbeat timer; events that carry an event id
 * are acknowledged. Handlers update the shared maps, the database and broadcasts, and the receiver
 * loop resets that state and reconnects while an activity stays visible and reconnecting is
 * enabled.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import androidx.core.app.ActivityCompat;

import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloud;
import com.dalrivio.callcontrolforbroadworks.BluePosition.BlueCloudContact;
import com.dalrivio.callcontrolforbroadworks.BroadworksSettings;
import com.dalrivio.callcontrolforbroadworks.CCBWBroadcast;
import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.CCBWRequest;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.CCBWUtil;
import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.ContactUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.Preferences;
import com.dalrivio.callcontrolforbroadworks.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide singleton, created by getInstance(). Its fields are shared between the receiver
 * thread, the heartbeat timer thread and the request-queue callbacks.
 */
public class XSIEvents {
    /**
     * Socket connect timeout in milliseconds, passed to Socket.connect(); 10000 is 10 seconds.
     */
    static int kAsyncConnectTimeout = 10000;
    public static final String kXSIEventsPrefix_default = "/com.broadsoft.xsi-events";
    public static final String kEventPackage_Basic_call = "Basic Call";
    public static final String kEventPackage_Call_Center_Monitoring = "Call Center Monitoring";
    public static final String kEventPackage_Do_Not_Disturb = "Do Not Disturb";
    public static final String kEventPackage_Personal_Assistant = "Personal Assistant";
    public static final String kEventPackage_Voice_Mail_Message_Summary = "Voice Mail Message Summary";
    public static final String kEventPackage_Standard_call = "Standard Call";
    private static final String TAG = MainActivity.TAG_PREFIX + XSIEvents.class.getSimpleName();
    /**
     * Heartbeat period in milliseconds, used as both the first delay and the repeat interval of
     * the fixed-rate timer in parseChannel(); 20000 is 20 seconds.
     */
    static int kAsyncHeartbeatInterval = 20000;
    /**
     * Queue ids for which a Call Center Monitoring subscription went out on the current channel;
     * the receiver loop clears it before each new channel.
     */
    public List<String> cc_status = new ArrayList<String>();
    /**
     * User id to hook-status text, guarded by synchronizing on the map. Values are "requested"
     * from subscribe(), the server's xsi:hookStatus, or one of the error texts set in
     * send_subscribe_request(). The keys double as the list of monitored users that parseChannel()
     * subscribes again on every new channel.
     */
    public HashMap<String, String> mHookStatus = new HashMap<>();
    /**
     * User id to the raw xsi:active text of the last Do Not Disturb event, kept as a string and
     * not as a boolean.
     */
    public HashMap<String, String> mDND = new HashMap<>();
    /**
     * User id to the last Personal Assistant presence parsed for that user.
     */
    public HashMap<String, Presence> mPresence = new HashMap<>();
    /**
     * Queue id to the statistics of its last Call Center Monitoring event; each event replaces the
     * whole entry.
     */
    public Map<String, CallCenterMonitoringStatus> mCallCenterQueues = new HashMap<>();
    public boolean mInConference = false;
    /**
     * Sent as the Cookie header on the channel request and passed to every request built through
     * XSIRequest; nothing in this class assigns it.
     */
    public String mCookies;
    /**
     * Start time of the current eventConnection(), used to report how long the first event, a 404
     * or a failure took to arrive.
     */
    public long mConnectStartTime;
    /**
     * Keeps the receiver loop running. connect() sets it to true, and disconnect() and most
     * failures in eventConnection() set it to false.
     */
    public boolean mReconnectAutomatically;
    /**
     * Socket of the channel being read. disconnect() closes it from another thread so that the
     * blocking read in eventConnection() fails and the receiver can return.
     */
    Socket mXSIEventsSocket;
    private static XSIEvents mInstance;
    /**
     * User id to (call id to Call), guarded by synchronizing on this outer map. Active calls of
     * the user's own numbers are mirrored into Calls.
     */
    private HashMap<String, HashMap<String,Call>> mAllActiveCalls = new HashMap<>();
    /**
     * Marks the start of each XML document in the stream; everything before it (status line,
     * headers, chunk sizes) is skipped.
     */
    private final String kXMLBeginTag = "<?xml ";
    /**
     * Scheme and host part of the channel URL, used as the base of the heartbeat, event-response
     * and subscription URLs.
     */
    private String mHostname;
    /**
     * Future of the running XSIEventsReceiver; isConnected() and disconnect() inspect it.
     */
    Future mXSIEventsReceiver;
    private Context mContext;
    /**
     * Generated anew for each eventConnection() and sent in the channel body and in every
     * subscription body. disconnect() sets it to null, which stops subscribe() from sending.
     */
    private String mChannelSetId;
    private Timer mHeartbeatTimer = null;
    /**
     * Channel id taken from the channel reply. It is needed in the heartbeat URL, and subscribe()
     * only sends while both it and mChannelSetId are set.
     */
    private String mChannelId;
    /**
     * Whether the current channel has delivered its first event; only the first event reports a
     * 200 response time, and without one the finally block reports -1.
     */
    private boolean mFirstEventReceived;
    /**
     * Set by a ChannelTerminatedEvent or by specific error codes from heartbeats and
     * subscriptions. The read loop stops after its next read, and the heartbeat timer cancels
     * itself at its next tick.
     */
    private boolean mRestartNeeded;
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};
    /**
     * Executor running the receiver. connect() replaces it, so at most one receiver is submitted
     * through this field at a time.
     */
    ExecutorService mExecutorService;
    /**
     * Null namespace passed to parser.require(), which then does not check the namespace; only the
     * element names have to match.
     */
    private final String  ns = null;

    /**
     * Private, so instances come only from getInstance(); the context is kept for the life of the
     * singleton.
     */
    private XSIEvents(Context context) {
        mContext = context;
        mRestartNeeded = false;
        mExecutorService = null;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Only the context of
     * the first call is kept, and later contexts are ignored.
     */
    public static synchronized XSIEvents getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new XSIEvents(context);
        }
        return mInstance;
    }

    /**
     * Returns the first element of the snapshot from callsFor(). That order follows the inner
     * HashMap's iteration, not the order the calls arrived in. Returns null both for an unknown
     * user and for a user whose calls have all been removed.
     */
    public Call oldestCallFor(String fromAddress) {
        List<Call> calls = callsFor(fromAddress);
        if (calls != null && calls.size() > 0) {
            // just present the oldest call
            Log.d(TAG, "oldestCallFor(" + fromAddress + ") - " + calls.get(0).callState + " - calls.size(): " + calls.size() );
            return calls.get(0);

        }
        return null;
    }
    /**
     * Copies the calls under the lock, so callers can iterate the returned list while events keep
     * changing the map. Returns null only when the user has never had a call; once the inner map
     * exists, an empty list comes back instead.
     */
    public List<Call> callsFor(String fromAddress) {
        synchronized (mAllActiveCalls) {
            if (mAllActiveCalls.get(fromAddress) != null) {
                return new ArrayList(mAllActiveCalls.get(fromAddress).values());
            }
        }
        return null;
    }


    /**
     * Creates the inner map on first use. A Call with the same callId replaces the earlier one, so
     * repeated events for one call keep a single entry.
     */
    public void addActiveCallFor(String fromAddress, Call call) {
        synchronized (mAllActiveCalls) {
            if (mAllActiveCalls.get(fromAddress) == null) {
                mAllActiveCalls.put(fromAddress,new HashMap());
            }
            mAllActiveCalls.get(fromAddress).put(call.callId, call);
        }

        // Mirrors the call into Calls only for the user's own numbers. The username is matched
        // case-insensitively and the mobile username exactly; this step runs outside the lock.
        if (Preferences.getInstance(mContext).getUsername().equalsIgnoreCase(fromAddress)
                || fromAddress.equals(Preferences.getInstance(mContext).getMobileUsername())) {
            Calls.getInstance().calls.put(call.callId, call);
        }
    }

    /**
     * Leaves the inner map in place even when it becomes empty, so callsFor() then returns an
     * empty list rather than null.
     */
    void removeActiveCallFor(String fromAddress, String callId) {
        synchronized (mAllActiveCalls) {
            if (mAllActiveCalls.get(fromAddress) != null) {
                mAllActiveCalls.get(fromAddress).remove(callId);
            }
        }
        if (Preferences.getInstance(mContext).getUsername().equalsIgnoreCase(fromAddress)
                || fromAddress.equals(Preferences.getInstance(mContext).getMobileUsername())) {
            Calls.getInstance().calls.remove(callId);
        }
    }

    /**
     * Does nothing while isConnected() is true. Otherwise it enables reconnecting, shuts down any
     * earlier executor with an interrupt, and submits a fresh receiver on a new single thread.
     */
    public void connect() {
        Log.d(TAG, "connect()");
        if( !isConnected() ) {
            mReconnectAutomatically = true;
            if (mExecutorService != null)
                mExecutorService.shutdownNow();
            mExecutorService = Executors.newSingleThreadExecutor();

            mXSIEventsReceiver = mExecutorService.submit(new XSIEventsReceiver());
        }
    }
    public boolean isConnected() {
        // True when a future exists and it is either cancelled or not yet done. A receiver that is
        // still running gives true, one that returned gives false, and a cancelled one gives true.
        boolean alive = mXSIEventsReceiver != null && !(!mXSIEventsReceiver.isCancelled() && mXSIEventsReceiver.isDone());
        Log.d(TAG, "isConnected() - " + alive);
        return alive;
    }

    /**
     * Clears mReconnectAutomatically first so that the receiver loop exits instead of opening a
     * new channel after the socket closes.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect()");
        mReconnectAutomatically = false;
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
        }
        if (mXSIEventsSocket != null) {
            // The close runs on a one-shot executor so the caller does not block on it; the closed
            // socket makes the receiver's blocking read throw, which ends eventConnection().
            ExecutorService closer = Executors.newSingleThreadExecutor();
            closer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mXSIEventsSocket != null)
                            mXSIEventsSocket.close();

                    }
                    catch (NullPointerException  e) {
                        Log.e(TAG, "disconnect.newSingleThreadExecutor() NullPointerException: " + e.getMessage());
                    }
                    catch (Exception  e) {
                        Log.e(TAG, "disconnect.newSingleThreadExecutor() Exception: " + e.getMessage());
                    }
                }
            });
            // shutdown() lets the queued close task finish and then frees that thread.
            closer.shutdown();
        }
        // Drops every queued heartbeat, event-response and subscription request, since each is
        // tagged with TAG.
        CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(TAG);

        // With these ids cleared, subscribe() only records hook status until a new channel reply
        // arrives.
        mChannelSetId = null;
        mChannelId = null;
        if (mXSIEventsReceiver != null) {
            try {
                // Waits at most one second for the receiver to finish; a timeout is only logged,
                // so the receiver may still be running when disconnect() returns.
                mXSIEventsReceiver.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                Log.e(TAG, "disconnect() ExecutionException: " + e.getMessage());
            } catch (TimeoutException e) {
                Log.e(TAG, "disconnect() TimeoutException: " + e.getMessage());
            } catch (InterruptedException e) {
                Log.e(TAG, "disconnect() InterruptedException: " + e.getMessage());
            } catch (CancellationException e) {
                Log.e(TAG, "disconnect() CancellationException: " + e.getMessage());
            }
        }

    }

    /**
     * disconnect() clears the reconnect flag and connect() sets it again, so the order matters;
     * connect() only starts a receiver if the old one has finished or been cancelled.
     */
    private void reconnect() {
        Log.d(TAG, "reconnect()");
        disconnect();
        connect();
    }

    /**
     * Builds a Basic authorization value from "username:password" encoded as US-ASCII and Base64
     * with NO_WRAP. For example, "a" and "b" give "a:b", which becomes "Basic YTpi". If the
     * encoding fails, only "Basic " is returned.
     */
    private String makeAuthHeader(String username, String password) {
        String base64Creds = "";
        try {
            base64Creds = Base64.encodeToString((username + ":" + password).getBytes("US-ASCII"), Base64.NO_WRAP);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "credentials for " + username + " caused an exception: " + e.getLocalizedMessage());
        }
        return "Basic " + base64Creds.replace("\n","").trim();
    }


    /**
     * Any protocol other than "http" counts as secure. http to https, http to http and https to
     * https are allowed; only a move from a secure protocol to http returns false. A malformed URL
     * on either side also returns false.
     */
    private boolean keepsTransportSecurity(String fromUrl, String toUrl) {
        try {
            boolean fromSecure = !"http".equals(new URL(fromUrl).getProtocol());
            boolean toSecure = !"http".equals(new URL(toUrl).getProtocol());
            return !fromSecure || toSecure;
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "keepsTransportSecurity() - MalformedURLException - " + e.getMessage());
            return false;
        }
    }

    // Length of the leading bytes that end on a whole UTF-8 character.
    private static int completeUtf8Length(byte[] bytes) {
        int i = bytes.length;
        int continuation = 0;
        // Walks back over at most three trailing continuation bytes (bit pattern 10xxxxxx) to find
        // where the last character starts.
        while (i > 0 && continuation < 3 && (bytes[i - 1] & 0xC0) == 0x80) {
            i--;
            continuation++;
        }
        // An empty array, or one made only of continuation bytes, is returned whole, so such bytes
        // are decoded rather than held back.
        if (i == 0) {
            return bytes.length;
        }
        int lead = bytes[i - 1] & 0xFF;
        // The top bits of the lead byte give the sequence length: 11110xxx means 4, 1110xxxx means
        // 3, 110xxxxx means 2, and anything else means 1.
        int needed = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
        // Holds back an incomplete final character. For bytes 41 E2 82 the lead E2 needs 3 bytes
        // but only 2 are present, so 1 is returned and E2 82 wait for the next read. For 41 E2 82
        // AC all 4 bytes are returned.
        return bytes.length - (i - 1) < needed ? i - 1 : bytes.length;
    }

    /**
     * Logs every request property of a URLConnection; URLConnection only allows reading request
     * properties before it has connected.
     */
    private void showRequestHeaders(URLConnection connection) {
        for( Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
            for(String value : entry.getValue()) {
                System.out.printf("%s,", value);
                Log.d(TAG, entry.getKey() + ": " +value);
            }
        }
    }

    /**
     * Runs one channel on the calling (receiver) thread and blocks until the stream ends,
     * mRestartNeeded is seen, an exception occurs, or a redirect is followed. All socket reading
     * happens here; the parsed documents go to processXSIEvent().
     */
    public void eventConnection(String hostname, String username, String password) {
        InputStream inputStream;
        String host = "";

        // Sets the base for the later request URLs from the given URL through
        // CCBWUtil.getHostamePartFrom().
        mHostname = CCBWUtil.getInstance(mContext).getHostamePartFrom(hostname);
        mConnectStartTime = System.currentTimeMillis();
        mFirstEventReceived = false;

        // A millisecond timestamp keeps the id distinct between connections;
        // send_subscribe_request() repeats it in every subscription body.
        mChannelSetId = "CCBW-android-" + System.currentTimeMillis();

        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Channel xmlns=\"http://schema.broadsoft.com/xsi\"><channelSetId>" + mChannelSetId + "</channelSetId><priority>1</priority><weight>50</weight><expires>60</expires></Channel>";
        Log.d(TAG, "eventConnection(" + hostname + ") using channelSetId: " + mChannelSetId);

        try {
            URL url = new URL(hostname);
            int port = url.getPort();
            host = url.getHost();
            // A URL without an explicit port gets 80 for http and 443 for every other protocol,
            // matching the socket factory chosen below.
            if (port < 0) {
                if ("http".equals(url.getProtocol())) {
                    port = 80;
                }
                else {
                    port = 443;
                }
            }

            SocketFactory factory = null;
            InetSocketAddress isa = new InetSocketAddress(host,port);

            // Plain sockets are used only for "http"; any other protocol gets a TLS socket.
            if ("http".equals(url.getProtocol())) {
                factory = SocketFactory.getDefault();
            } else {
                // From API 22 the default SSL factory is used; older devices use the factory kept
                // by CCBWRequestQueue.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    factory = SSLSocketFactory.getDefault();
                } else {
                    Log.e(TAG, "eventConnection(" + host + ") Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT+", min required is LOLLIPOP_MR1 (22) - trying with a factory workaround");
                    factory = CCBWRequestQueue.getInstance(mContext).getSSLSocketFactory();
                }
            }

            // createSocket() returns an unconnected socket so that connect() can apply
            // kAsyncConnectTimeout.
            mXSIEventsSocket = factory.createSocket();
            Log.d(TAG, "eventConnection(" + host + ") mXSIEventsSocket created");
            mXSIEventsSocket.connect(isa, kAsyncConnectTimeout);
            Log.d(TAG, "eventConnection(" + host + ") mXSIEventsSocket connected");

            inputStream = mXSIEventsSocket.getInputStream();
            Log.d(TAG, "eventConnection(" + host + ") got an inputStream");

            // plain http connections have no SSL session to report
            if (mXSIEventsSocket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) mXSIEventsSocket;
                // getSession() runs the TLS handshake if it has not happened yet.
                SSLSession sslSession = sslSocket.getSession();

                Log.d(TAG, "eventConnection(" + host + ") SSL connected to " + sslSession.getPeerHost() + " using protocol: " + sslSession.getProtocol() + " and cipher: " + sslSession.getCipherSuite() + " - saying hello now");
            }
            // send the header...
            String headerToSend = "POST /com.broadsoft.async" + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel HTTP/1.1\r\n";
            headerToSend += "Host: " + host + "\r\n";
            headerToSend += "Connection: keep-alive\r\n";
            // body.length() counts chars; it equals the byte count only while the body stays
            // ASCII, as it does with the timestamp-based channel set id.
            headerToSend += "Content-Length: " + body.length() + "\r\n";
            if (mCookies != null) {
                headerToSend += "Cookie: " + mCookies + "\r\n";
            }
            // The blank line (CRLF CRLF) ends the headers, and the channel body follows directly.
            headerToSend += "Authorization: " + makeAuthHeader(username, password) + "\r\n\r\n";
            headerToSend += body;


            // Autoflush is on, so println() writes and flushes the whole request in one step,
            // using the platform's default charset.
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mXSIEventsSocket.getOutputStream()), 8192), true);
            out.println(headerToSend);

            // now start reading the incoming stream...
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // Reads 100 bytes at a time, so one event usually arrives over many reads and is
            // assembled in partial.
            int bufferSize = 100;
            byte[] buffer = new byte[bufferSize];
            int len;
            String partial = "";

            // The restart flag is checked only after a read returns; a read blocked on a quiet
            // socket ends only when the socket is closed or data arrives.
            while ((len = inputStream.read(buffer)) != -1 && !mRestartNeeded) {
                // ok, with the help of string and char just eat up the stream sequentially...
                byteBuffer.write(buffer, 0, len);

                // New bytes are appended to any bytes held back from the last read before
                // decoding.
                byte[] pending = byteBuffer.toByteArray();
                int complete = completeUtf8Length(pending);
                // Only whole characters are decoded; completeUtf8Length() decides how many bytes
                // that is.
                partial = partial + new String(pending, 0, complete, "UTF-8");
                byteBuffer.reset();
                // bytes of a character split across reads wait for the next read
                byteBuffer.write(pending, complete, pending.length - complete);
                // long events might be broken up over several reads;
                // complete channel replies, heartbeats, events and errors go to processXSIEvent()
                if (partial.contains("302 Found")) {
                    // "Location: " is the hostname to connect to...
                    String[] lines = partial.split("\n");
                    if (lines != null) {
                        int lineNum = 0;
                        String newHostname = null;
                        // Stops at the first "Location: " line; a 302 without such a line changes
                        // nothing, and reading continues.
                        while (lineNum < lines.length && newHostname == null) {
                            if (lines[lineNum].startsWith("Location: ")) {
                                // trim() removes the trailing '\r' left by splitting on '\n'.
                                newHostname = lines[lineNum].replace("Location: ", "").trim();

                                if (newHostname != null) {
                                    if (keepsTransportSecurity(hostname, newHostname)) {
                                        // The original socket is closed and the redirect is
                                        // followed recursively on this thread. The nested call
                                        // replaces mHostname, mChannelSetId and the socket. When
                                        // it returns, this call returns as well.
                                        mXSIEventsSocket.close();
                                        eventConnection(newHostname, username, password);
                                        return;
                                    }
                                    else {
                                        // The redirect is refused and reconnecting is disabled,
                                        // but this loop keeps reading the current socket until it
                                        // ends.
                                        Log.e(TAG, "eventConnection(" + host + ") - not following redirect from a TLS connection to a non-TLS location");
                                        mReconnectAutomatically = false;
                                    }
                                }
                            }
                            lineNum++;
                        }
                    }

                }
                else if (partial.contains("404 Not Found")) {
                    // Reports the 404 with the time since the connect started and disables
                    // reconnecting; the loop keeps reading until the server closes the stream.
                    CCBWRequest.report_responsetime(mContext, hostname, null,partial.length(),System.currentTimeMillis() - mConnectStartTime, 404);
                    mReconnectAutomatically = false;
                }
                else {
                    int end = 0;
                    // trim off anything before "<?xml" ...
                    if (partial.contains(kXMLBeginTag)) {
                        if (partial.contains(kXMLBeginTag)) {
                            int x = partial.indexOf(kXMLBeginTag);
                            // Drops everything before the first document, such as status lines,
                            // headers and chunk-size lines.
                            partial = partial.substring(x);
                            // Markers are searched only up to the start of the next document.
                            int next = partial.indexOf(kXMLBeginTag, 1);
                            String doc = next > 0 ? partial.substring(0, next) : partial;

                            // Each case needs both its opening and closing marker in the first
                            // document, so an incomplete document leaves end at 0 and waits for
                            // more reads.
                            // The added offsets are the marker lengths: "/BroadWorksErrorInfo>" is
                            // 21, "/>" is 2, "/Channel>" is 9 and "/xsi:Event>" is 11, so end
                            // points just past the closing marker.
                            if (doc.contains("<BroadWorksErrorInfo") && doc.contains("/BroadWorksErrorInfo>")) {
                                end = doc.indexOf("/BroadWorksErrorInfo>") + 21;
                            } else if (doc.contains("<ChannelHeartBeat") && doc.contains("/>")) {
                                end = doc.indexOf("/>") + 2;
                            } else if (doc.contains("<Channel ") && doc.contains("/Channel>")) {
                                end = doc.indexOf("/Channel>") + 9;
                            } else if (doc.contains("<xsi:Event ") && doc.contains("/xsi:Event>")) {
                                end = doc.indexOf("/xsi:Event>") + 11;
                                if (!mFirstEventReceived) {
                                    // Only the first event of a connection reports a response
                                    // time, with status 200.
                                    CCBWRequest.report_responsetime(mContext, hostname, null,partial.length(),System.currentTimeMillis() - mConnectStartTime, 200);
                                    mFirstEventReceived = true;
                                }
                            }
                        }

                        // One document is handled per read. A second complete document already in
                        // partial waits until the next read arrives.
                        if (end > 0) {
                            // The handled document is cut off and any following text stays in
                            // partial for the next pass.
                            String process = partial.substring(0,end);
                            partial = partial.substring(end);
                            processXSIEvent(process);
                        }
                    }
                    else {
                        // if read is less than 6, it may be a zero chunk
                        if (len < 6) {
                            // A short read with no marker is dropped along with everything
                            // gathered so far; the chunked-encoding terminator "0\r\n\r\n" is 5
                            // bytes, for example. Longer text without a marker keeps accumulating.
                            partial = "";
                        }
                    }
                }
            }
            // done
            inputStream.close();
            Log.d(TAG, "eventConnection() done - mRestartNeeded: " + mRestartNeeded + ", mReconnectAutomatically: " + mReconnectAutomatically);
        } catch (MalformedURLException e) {
            Log.e(TAG, "eventConnection() - MalformedURLException(" + host + ") - " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "eventConnection() - NullPointerException(" + host + ") - " + e.getMessage());
            mReconnectAutomatically = false;
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "eventConnection() - SocketTimeoutException(" + host + ") - " + e.getMessage());
            mReconnectAutomatically = false;
        } catch (UnknownHostException e) {
            Log.e(TAG, "eventConnection() - UnknownHostException(" + host + ") - " + e.getMessage());
            mReconnectAutomatically = false;
        } catch (IOException e) {
            Log.e(TAG, "eventConnection() - IOException(" + host + "),  -  e.getMessage(): " + e.getMessage());
            mReconnectAutomatically = false;
        } catch (Exception e) {
            Log.e(TAG, "eventConnection() - Exception(" + host + "),  -  e.getMessage(): " + e.getMessage());
            Log.e(TAG, "eventConnection() - Exception(" + host + "),  -  e.getLocalizedMessage(): " + e.getLocalizedMessage());
            Log.e(TAG, "eventConnection() - Exception(" + host + "),  -  e.getCause(): " + e.getCause());
            e.printStackTrace();
            mReconnectAutomatically = false;
        }
        finally {
            // Also runs after a followed redirect, once the nested call has returned. The nested
            // call's finally runs first, so when neither call saw an event, -1 is reported twice.
            if (mHeartbeatTimer != null) {
                mHeartbeatTimer.cancel();
            }
            mHeartbeatTimer = null;
            if (mXSIEventsSocket != null) {
                try {
                    mXSIEventsSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "eventConnection() - close IOException(" + host + ") - " + e.getMessage());
                }
            }
            // Set to null so that a later disconnect() does not try to close this socket again.
            mXSIEventsSocket = null;

            if (!mFirstEventReceived) {
                CCBWRequest.report_responsetime(mContext, hostname, null,0,System.currentTimeMillis() - mConnectStartTime, -1);
            }

        }
    }



    /**
     * Parses one complete document and dispatches on the first recognised start tag. Each handler
     * reads on to END_DOCUMENT, so it sees the rest of the document. Parser, I/O and null-pointer
     * errors are logged with the document and not rethrown, and the method always returns null.
     */
    public String processXSIEvent(String xml) {

        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // With namespace processing off, names keep their prefixes, such as "xsi:Event", which
            // every string comparison in the handlers relies on.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(new StringReader(xml));
            // nextTag() skips the XML declaration and whitespace, landing on the root start tag.
            xmlPullParser.nextTag();
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                String name = xmlPullParser.getName();

                if (eventType == XmlPullParser.TEXT) {
                    String text = xmlPullParser.getText();
                    Log.d(TAG, "processXSIEvent(), eventType: TEXT, text: " + text);
                }
                else if (eventType == XmlPullParser.START_TAG) {
                    if ("Channel".equals(name)) {
                        parseChannel(xmlPullParser);
                    } else if ("xsi:Event".equals(name)) {
                        parseEvent(xmlPullParser);
                    } else if ("BroadWorksErrorInfo".equals(name)) {
                        parseError(xmlPullParser);
                        Log.d(TAG, "processXSIEvent(), xml: " + xml);
                    } else if ("ChannelHeartBeat".equals(name)) {
                        // A heartbeat carries nothing to process, so the parser only moves past
                        // it.
                        xmlPullParser.next();
                    } else {
                        Log.e(TAG, "processXSIEvent(), unknown tag: " + name);
                        Log.e(TAG, "processXSIEvent(), xml: " + xml);
                    }
                }

                eventType = xmlPullParser.next();
            }
        }
        catch (XmlPullParserException e) {
            Log.e(TAG, "processXSIEvent(), XmlPullParserException: " + e.getMessage());
            Log.e(TAG, "processXSIEvent(), xml: " + xml);
        }
        catch (IOException e) {
            Log.e(TAG, "processXSIEvent(), IOException: " + e.getMessage());
            Log.e(TAG, "processXSIEvent(), xml: " + xml);
        }
        catch (NullPointerException e) {
            Log.e(TAG, "processXSIEvent(), NullPointerException: " + e.getMessage());
            Log.e(TAG, "processXSIEvent(), xml: " + xml);
        }

        return null;
    }


    /**
     * Keeps the text of the most recent TEXT event and stores it as the channel id when a
     * channelId element closes. Once the id is known, it subscribes the user's own packages,
     * starts the heartbeat timer, and subscribes again every monitored user and every favourite.
     */
    void parseChannel(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        String text = "";
        String name = "";
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if ("channelId".equals(name)) {
                    mChannelId = text;
                }
            }
            eventType = xmlPullParser.next();
        }


        Log.d(TAG, "parseChannel(), mChannelId: " + mChannelId);
        // A reply without a channelId leaves mChannelId null, and then nothing is subscribed and
        // no heartbeat starts.
        if (mChannelId != null) {
            // send subscribe request...
            send_subscribe_request(kEventPackage_Standard_call, Preferences.getInstance(mContext).getUsername(), null);
            if (Preferences.getInstance(mContext).getMobileUsername() != null) {
                send_subscribe_request(kEventPackage_Standard_call, Preferences.getInstance(mContext).getMobileUsername(), null);
            }
            if (BroadWorks.getInstance(mContext).isAssigned(kEventPackage_Personal_Assistant)) {
                send_subscribe_request(kEventPackage_Personal_Assistant, Preferences.getInstance(mContext).getUsername(), null);
            }
            if (BroadWorks.getInstance(mContext).isAssigned(kEventPackage_Do_Not_Disturb)) {
                send_subscribe_request(kEventPackage_Do_Not_Disturb, Preferences.getInstance(mContext).getUsername(), null);
            }
            if (BroadWorks.getInstance(mContext).isAssigned("Voice Messaging User")) {
                send_subscribe_request(kEventPackage_Voice_Mail_Message_Summary, Preferences.getInstance(mContext).getUsername(), null);
            }

            // Replaces any timer left from an earlier channel so that only one heartbeat runs at a
            // time.
            if (mHeartbeatTimer != null) {
                mHeartbeatTimer.cancel();
            }
            mHeartbeatTimer = new Timer();
            mHeartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        // cancel() stops future ticks only; the rest of this
                                                        // tick still runs below.
                                                        if (mRestartNeeded) {
                                                            Log.d(TAG, "mHeartbeatTimer(), mRestartNeeded==true, doing a mHeartbeatTimer.cancel()");
                                                            mHeartbeatTimer.cancel();
                                                        }
                                                        // Heartbeats are sent only while an activity is
                                                        // visible. Otherwise disconnect() ends the channel
                                                        // and turns off reconnecting.
                                                        if (MainActivity.mCCBWActivityCallbacks != null && MainActivity.mCCBWActivityCallbacks.isAnyActivityVisible()) {
                                                            request_heartbeat(null);
                                                        }
                                                        else {
                                                            Log.d(TAG, "mHeartbeatTimer(), mCCBWActivityCallbacks.isAnyActivityVisible() says no");
                                                            disconnect();
                                                        }

                                                    }
                                                }, kAsyncHeartbeatInterval, kAsyncHeartbeatInterval
            );
            // subscribe() takes this same monitor again (it is reentrant) and only overwrites
            // existing keys with "requested", so walking keySet() here does not change the map's
            // structure.
            synchronized (mHookStatus) {

                if (mHookStatus.size() > 0) {
                    for (String id : mHookStatus.keySet()) {
                        subscribe(kEventPackage_Basic_call, id, null);
                    }
                }
            }

            // Runs on the receiver thread, since parseChannel() is reached from eventConnection()
            // through processXSIEvent().
            List<DirectoryDetails> favs = CCBWDatabase.getInstance(mContext).detailsDao().getFavorites();

            for (DirectoryDetails entry : favs) {
                subscribe(kEventPackage_Basic_call, entry.userId, null);
            }

        }
    }

    /**
     * On END_TAG it records the event id, user id and target id from the last text. At the start
     * of xsi:eventData it picks a handler from the type attribute, and that handler consumes the
     * rest of the document. Ids that appear after xsi:eventData are therefore never seen: a userId
     * after it leaves fromAddress null at dispatch.
     */
    void parseEvent(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException, NullPointerException {
        String fromAddress = null;
        String eventId = null;
        String targetId = null;
        String text = "", name;
        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:eventID".equals(name)) {
                    eventId = text;
                }
                if ("xsi:userId".equals(name)) {
                    fromAddress = text;
                }
                if ("xsi:targetId".equals(name)) {
                    targetId = text;
                }
                // Clearing the text after each end tag stops a closing container tag from reusing
                // its last child's text.
                text = null;
            } else if (eventType == XmlPullParser.START_TAG) {
                if ("xsi:eventData".equals(name)) {
                    // Namespaces are off, so the attribute is looked up by its literal prefixed
                    // name with a null namespace.
                    String type = xmlPullParser.getAttributeValue(null, "xsi1:type");
                    // events without a targetId are about the subscribing user
                    if (targetId == null) {
                        targetId = fromAddress;
                    }
                    Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + type);
                    if (type != null) {
                        if ("xsi:ChannelTerminatedEvent".equals(type)) {
                            // Not part of the else-if chain. The name matches none of the branches
                            // below, so it is only logged; the read loop stops after its next
                            // read.
                            mRestartNeeded = true;
                        }
                        if ("xsi:SubscriptionTerminatedEvent".equals(type)) {
                            // Renews the subscription with Basic Call for the target, whichever
                            // package ended.
                            subscribe(kEventPackage_Basic_call, targetId, null);
                        } else if (type.startsWith("xsi:Conference")) {
                            parseConferenceEvent(xmlPullParser, targetId);
                        } else if("xsi:VoiceMailMessageSummaryEvent".equals(type)) {
                            parseVoiceMailMessageSummaryEvent(xmlPullParser, targetId);
                        } else if("xsi:PersonalAssistantEvent".equals(type)) {
                            parsePersonalAssistantEvent(xmlPullParser, targetId);
                        }
                        else if("xsi:CallCenterMonitoringEvent".equals(type)) {
                            Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + type);
                            parseCallCenterMonitoringEvent(xmlPullParser, targetId);
                        }
                        else if("xsi:DoNotDisturbEvent".equals(type)) {
                            parseDoNotDisturbEvent(xmlPullParser, targetId);
                        }
                        else if (type.startsWith("xsi:Call") || "xsi:HookStatusEvent".equals(type)) {
                            parseCallSubscriptionEvent(xmlPullParser, targetId);
                        }
                        else {
                            Log.d(TAG, "parseEvent(),  targetId: " + targetId + " - " + type);
                        }
                    }
                }
            }
            eventType = xmlPullParser.next();
		}

        if (eventId != null) {
            // The acknowledgement is sent only after the handler has run; an event without an
            // eventID gets none.
            sendEventResponse(eventId, null); // all done, let the BW platform know...
        }
	}


    /**
     * Ignores the parser and the target. A summary event only triggers a fresh fetch of the voice
     * messages, and only when visual voicemail is available.
     */
    void parseVoiceMailMessageSummaryEvent(XmlPullParser xmlPullParser, String targetId) throws XmlPullParserException, IOException, NullPointerException {
        if (BroadworksSettings.getInstance().haveVisualVoicemail()) {
            BroadWorks.getInstance(mContext).getVoiceMessages(null);
        }
        else {
            Log.d(TAG, "parseVoiceMailMessageSummaryEvent(),  haveVisualVoicemail()  says no, so not doing anything");
        }
    }


    /**
     * Starts a new Presence at each xsi:info start tag and fills its fields from the text of the
     * closing leaf tags. The result is stored, written to the database and broadcast under the
     * target id.
     */
    void parsePersonalAssistantEvent(XmlPullParser xmlPullParser, String targetId) throws XmlPullParserException, IOException, NullPointerException {
        Presence presence = null;
        int eventType = xmlPullParser.getEventType();
        String text = "";
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:active".equals(name)) {
                    presence.active = Boolean.parseBoolean(text);
                } else if ("xsi:presence".equals(name)) {
                    presence.presence = text;
                } else if ("xsi:enableExpirationTime".equals(name)) {
                    presence.enableExpirationTime = Boolean.parseBoolean(text);
                } else if ("xsi:expirationTime".equals(name)) {
                    presence.expirationTime = text;
                } else if ("xsi:attendantNumber".equals(name)) {
                    presence.attendantNumber = text;
                } else if ("xsi:enableTransferToAttendant".equals(name)) {
                    presence.enableTransferToAttendant = Boolean.parseBoolean(text);
                } else if ("xsi:ringSplash".equals(name)) {
                    presence.ringSplash = Boolean.parseBoolean(text);
                } else {
                    if (name != null && text != null && text.length() > 0) {
                        Log.d(TAG, "parsePersonalAssistantEvent(),  targetId: " + targetId + " - " + name + " = " + text);
                    }
                }
                text = null;
            } else if (eventType == XmlPullParser.START_TAG) {
                if ("xsi:info".equals(name)) {
                    presence = new Presence();
                }
                text = null;
            }
            eventType = xmlPullParser.next();
        }
        if (presence != null && targetId != null) {
            synchronized (mPresence) {
                if (presence != null) {
                    // The stored active flag is derived from the presence text and replaces the
                    // parsed xsi:active: "None" or no presence gives false, and any other value,
                    // such as "Busy", gives true.
                    if ("None".equals(presence.presence) || presence.presence == null) {
                        presence.active = false;
                    }
                    else {
                        presence.active = true;
                    }
                    mPresence.put(targetId, presence);
                    CCBWDatabase.getInstance(mContext).detailsDao().updatePresence(targetId, presence.active, presence.presence, presence.expirationTime);
                    Log.d(TAG, "parsePersonalAssistantEvent(),  Presence for " + targetId + ": " + presence.toString());
                } else {
                    mPresence.remove(targetId);
                    CCBWDatabase.getInstance(mContext).detailsDao().updatePresence(targetId, false, null, null);
                }
                CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_presence", targetId, presence.presence, null);
            }
        }
    }

    /**
     * Fills a new status from the event: the four agent counts from leaf text, and the five timing
     * and queue figures from their nested xsi:value child. The result replaces the queue's stored
     * status.
     */
    void parseCallCenterMonitoringEvent(XmlPullParser xmlPullParser, String targetId) throws XmlPullParserException, IOException {
        CallCenterMonitoringStatus status = new CallCenterMonitoringStatus();
        int eventType = xmlPullParser.getEventType();
        String text = "";
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:numAgentsAssigned".equals(name)) {
                    // Text that is not a number throws NumberFormatException, which
                    // processXSIEvent() does not catch, so it reaches eventConnection()'s generic
                    // handler and ends the channel.
                    status.numAgentsAssigned = Integer.parseInt(text);
                } else if ("xsi:numAgentsStaffed".equals(name)) {
                    status.numAgentsStaffed = Integer.parseInt(text);
                } else if ("xsi:numStaffedAgentsIdle".equals(name)) {
                    status.numStaffedAgentsIdle = Integer.parseInt(text);
                } else if ("xsi:numStaffedAgentsUnavailable".equals(name)) {
                    status.numStaffedAgentsUnavailable = Integer.parseInt(text);
                } else {
                    if (name != null && text != null && text.length() > 0) {
                        Log.d(TAG, "parseCallCenterMonitoringEvent(),  targetId: " + targetId + " - " + name + " = " + text);
                    }
                }

                text = null;
            } else if (eventType == XmlPullParser.START_TAG) {
                if ("xsi:numCallsInQueue".equals(name)) {
                    // get() moves the parser past the value's end tag, so the loop goes on from
                    // there.
                    status.numCallsInQueue = get("xsi:value", xmlPullParser);
                } else if ("xsi:expectedWaitTime".equals(name)) {
                    status.expectedWaitTime = get("xsi:value", xmlPullParser);
                } else if ("xsi:averageHandlingTime".equals(name)) {
                    status.averageHandlingTime = get("xsi:value", xmlPullParser);
                } else if ("xsi:averageSpeedOfAnswer".equals(name)) {
                    status.averageSpeedOfAnswer = get("xsi:value", xmlPullParser);
                } else if ("xsi:longestWaitTime".equals(name)) {
                    status.longestWaitTime = get("xsi:value", xmlPullParser);
                }


            }


            eventType = xmlPullParser.next();
        }
        if (targetId != null) {
            mCallCenterQueues.put(targetId,status);
            Log.d(TAG, "parseCallCenterMonitoringEvent(),  targetId: " + targetId + " - " + status.toString());

            // One broadcast names the queue right away; a second, with no target, follows once the
            // Call Center settings have been fetched again.
            CCBWBroadcast.sendBroadcast(mContext, TAG,
                    "BroadcastFromXSIEvents", "kEventType_cc", targetId, null, null);
            BroadWorks.getInstance(mContext).getSettingsFor("Call Center", new BroadWorks.DoneCallback() {
                @Override
                public void done(String error) {
                    Log.d(TAG, "parseCallCenterMonitoringEvent().getSettingsFor(Call Center) done." );
                    CCBWBroadcast.sendBroadcast(mContext, TAG,
                            "BroadcastFromXSIEvents", "kEventType_cc", null, null, null);
                }
            });

        }
    }
    // reads the integer value of the child leaf element named key
    private int get(String key, XmlPullParser parser) throws IOException, XmlPullParserException {
        // Expects the very next event to be the child's start tag. Whitespace between the parent
        // and xsi:value would come back as TEXT and make require() throw.
        parser.next(); // move to the start tag
        parser.require(XmlPullParser.START_TAG, ns, key);
        // An empty element yields "" and Integer.parseInt("") throws NumberFormatException.
        String ret = get_text(parser);
        parser.require(XmlPullParser.END_TAG, ns, key);
        return Integer.parseInt(ret);
    }
    // Extracts the text value of the current element.

    private String get_text(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag() also skips whitespace, and normally lands on the element's end tag, which
            // get() then requires.
            parser.nextTag(); // move to the next tag
        }
        return result;
    }

    /**
     * Takes the last xsi:state text in the event and sets mInConference only when that state is
     * "Active". It then broadcasts a call update for the target with the state, which may be null.
     */
    void parseConferenceEvent(XmlPullParser xmlPullParser, String fromAddress) throws XmlPullParserException, IOException {
        String state = null;
        int eventType = xmlPullParser.getEventType();
        String text = "";
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:state".equals(name)) {
                    state = text;
                    Log.d(TAG, "parseConferenceEvent(), targetId: " + fromAddress + ", state: " + text);
                } else if ("xsi:appearance".equals(name)) {
                    Log.d(TAG, "parseConferenceEvent(), targetId: " + fromAddress + ", appearance: " + text);
                }
                else {
                    if (name != null && text != null && text.length() > 0) {
                        Log.d(TAG, "parseConferenceEvent(),  targetId: " + fromAddress + " - " + name + " = " + text);
                    }
                }


                text = null;
			} else if (eventType == XmlPullParser.START_TAG) {
                text = null;
            }
            eventType = xmlPullParser.next();
        }
        mInConference = "Active".equals(state);
        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_callUpdate", fromAddress, state, null);
	}


    /**
     * Reads the last xsi:active text. Only when both it and the target are present does it store
     * the value, update the database, manage the reminder notification for the user's own number
     * and broadcast the change.
     */
    void parseDoNotDisturbEvent(XmlPullParser xmlPullParser, String fromAddress) throws XmlPullParserException, IOException {
        String active = null;
        int eventType = xmlPullParser.getEventType();
        String text = "";
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:active".equals(name)) {
                    active = text;
                    Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + fromAddress + ", active: " + text);
                }
                else {
                    // Also stays silent about xsi:ringSplash, so only other unrecognised fields
                    // are logged.
                    if (!"xsi:ringSplash".equals(name) && name != null && text != null && text.length() > 0) {
                        Log.d(TAG, "parseDoNotDisturbEvent(),  targetId: " + fromAddress + " - " + name + " = " + text);
                    }
                }
                text = null;
            } else if (eventType == XmlPullParser.START_TAG) {
                text = null;
            }
            eventType = xmlPullParser.next();
        }
        if (active != null && fromAddress != null) {
            synchronized (mDND) {

                mDND.put(fromAddress, active);
                CCBWDatabase.getInstance(mContext).detailsDao().updateDND(fromAddress, Boolean.parseBoolean(active));
                DirectoryDetails details = CCBWDatabase.getInstance(mContext).detailsDao().getDetailsFor(fromAddress);
                Log.d(TAG, "parseDoNotDisturbEvent(), targetId: " + fromAddress + ", details: " + details.toString());
            }
            // The notification follows the state only for the user's own username and only when
            // the DND reminder preference is on. Passing null text for the same key updates the
            // notification with no text when DND goes off.
            if (fromAddress.equals(Preferences.getInstance(mContext).getUsername()) && Preferences.getInstance(mContext).showDNDReminder()) {
                if ( Boolean.parseBoolean(active)) {
                    CCBWBroadcast.setNotification(TAG, mContext, kEventPackage_Do_Not_Disturb, mContext.getString(R.string.notification_dnd_is_on), R.drawable.ic_dnd);
                }
                else {
                    CCBWBroadcast.setNotification(TAG, mContext, kEventPackage_Do_Not_Disturb, null, R.drawable.ic_dnd);
                }
            }
            // Sent under the hook-status event type with the active text as its value.
            CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", fromAddress, active, null);
        }
    }

    /**
     * Builds a Call at each xsi:call start tag, stores its state in the database, and either
     * removes it from or adds it to the active calls. Call updates for the user's own numbers are
     * broadcast at once. The xsi:hookStatus text is stored and broadcast after the whole event has
     * been read.
     */
    void parseCallSubscriptionEvent(XmlPullParser xmlPullParser, String fromAddress) throws XmlPullParserException, IOException {
        String hookStatus = null;
        int eventType = xmlPullParser.getEventType();
        String text = "";
        String name = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = xmlPullParser.getName();
            if (eventType == XmlPullParser.TEXT) {
                text = xmlPullParser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("xsi:hookStatus".equals(name)) {
                    hookStatus = text;

                    Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + fromAddress + " (" + CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(fromAddress) + "), hookStatus: " + text);

                }

                else {
                    if (name != null && text != null && text.length() > 0) {
                        Log.d(TAG, "parseCallSubscriptionEvent(),  targetId: " + fromAddress + " - " + name + " = " + text);
                    }
                }

                text = null;
            } else if (eventType == XmlPullParser.START_TAG) {
                if ("xsi:call".equals(name)) {
                    Call call = new Call(xmlPullParser, fromAddress);
                    call.callState = CCBWUtil.getInstance(mContext).callStateString(call);
                    // Missing remote names fall back to a phone-contact lookup, and only when
                    // READ_CONTACTS has been granted.
                    if (call.remoteParty_name == null || call.remoteParty_name.length() == 0) {
                        if (call.remoteParty_address != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            call.remoteParty_name = ContactUtil.getInstance().findContactName(mContext, call.remoteParty_address);
                        }
                    }
                    if (Preferences.getInstance(mContext).getUsername().equals(fromAddress)) {
                        Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + fromAddress + " (" + CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(fromAddress) + ") call: " + call.toString());
                    }
                    if (Preferences.getInstance(mContext).getUsername().equals(fromAddress)) {
                        Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + fromAddress + " (" + CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(fromAddress) + ") callState: " + call.callState);
                    }

                    CCBWDatabase.getInstance(mContext).detailsDao().updateCallState(fromAddress,call.callState);

                    // When this preference is set and Personal Assistant is not assigned, the
                    // presence of a matching cloud contact is requested instead.
                    if (Preferences.getInstance().isTDCA() && !BroadWorks.getInstance(mContext).isAssigned(kEventPackage_Personal_Assistant)) {
                        Log.d(TAG,"parseCallSubscriptionEvent() updating BlueCloud Presence for ." + fromAddress);
                        BlueCloudContact contact = CCBWDatabase.getInstance(mContext).blueCloudContactDao().getBlueCloudContact(fromAddress);
                        if (contact != null) {
                            BlueCloud.getInstance(mContext).getPresence(fromAddress, contact.Id);
                        }
                    }



                    // "Released" and "Detached" remove the call; any other state adds it or
                    // replaces its earlier copy.
                    if ("Released".equals(call.state) || "Detached".equals(call.state)) {
                        removeActiveCallFor(fromAddress, call.callId);
                    }
                    else {
                        CCBWDatabase.getInstance(mContext).detailsDao().updateCallState(fromAddress,call.callState);
                        addActiveCallFor(fromAddress, call);
                    }

                    // Matches both own numbers exactly here, while addActiveCallFor() compares the
                    // username ignoring case.
                    if (fromAddress.equals(Preferences.getInstance(mContext).getUsername()) || fromAddress.equals(Preferences.getInstance(mContext).getMobileUsername())) {
                        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_callUpdate", fromAddress, null, null);
                    }
                }
            }
            eventType = xmlPullParser.next();
        }
        // The hook status is committed once, after the whole event has been read, so a later
        // xsi:hookStatus in the same event wins.
        if (hookStatus != null && fromAddress != null) {
            synchronized (mHookStatus) {
                mHookStatus.put(fromAddress, hookStatus);
                CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(fromAddress,hookStatus);
                Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + fromAddress + " (" + CCBWDatabase.getInstance(mContext).detailsDao().getDisplayName(fromAddress) + ") hookStatus: " + hookStatus);
                Log.d(TAG, "parseCallSubscriptionEvent(), targetId: " + fromAddress + " hookstatus in db: " + CCBWDatabase.getInstance(mContext).detailsDao().getHookStatus(fromAddress));
                CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", fromAddress, hookStatus, null);
            }
        }
    }

	/**
	 * PUTs to the heartbeat URL built from mHostname and mChannelId as they are when the call is
	 * made. The listener, if any, gets the result or the error text.
	 */
	public void request_heartbeat(BroadWorks.Callback listener) {
        String uri = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel/" + mChannelId + "/heartbeat";
        long start = System.currentTimeMillis();
        StringRequest request = XSIRequest.getInstance(mContext).put(null, uri, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String result) {
                long elapsed = System.currentTimeMillis() - start;
                if (result != null && result.trim().length() > 0) {
                    Log.d(TAG, "request_heartbeat() for channelId " + mChannelId + ".onSuccessResponse, result: " + result + " - elapsed: " + elapsed);
                }
                if (listener != null) {
                    listener.onSuccessResponse(result);
                }

            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long elapsed = System.currentTimeMillis() - start;
                if (listener != null) {
                    listener.onErrorResponse(errorInfo.toString());
                }
                if (errorInfo != null) {
                    Log.e(TAG, "request_heartbeat().post().onErrorResponse, code: " + errorInfo.code + " - summaryEnglish: " + errorInfo.summaryEnglish + " - elapsed: " + elapsed);
                    // Either of these two error codes sets mRestartNeeded, which ends the read
                    // loop after its next read and cancels the timer at its next tick.
                    if (errorInfo.code == 1201 || errorInfo.code == 110842) {
                        mRestartNeeded = true;
                        Log.e(TAG, "request_heartbeat().post().onErrorResponse, mRestartNeeded is now true");
                    }
                }
                else {
                    Log.e(TAG, "request_heartbeat(" + mChannelId + ").onErrorResponse() with no errorInfo - elapsed: " + elapsed);
                }
            }


        });
        // The tag lets disconnect() cancel this request with cancelAll(TAG).
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * POSTs an acknowledgement with status 200 and reason OK for the given event id to the
     * channel's eventresponse URL.
     */
    public void sendEventResponse(String eventId, final BroadWorks.Callback listener) {
        String uri = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel/eventresponse";
        long start = System.currentTimeMillis();

        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><EventResponse xmlns=\"http://schema.broadsoft.com/xsi\"> " +
                "<eventID>" + eventId + "</eventID> " +
                "<statusCode>200</statusCode> " +
                "<reason>OK</reason> " +
                "</EventResponse>";
        StringRequest request = XSIRequest.getInstance(mContext).post(body, uri, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String result) {
                long elapsed = System.currentTimeMillis() - start;
                if (result != null && result.trim().length() > 0) {
                    Log.d(TAG, "sendEventResponse(" + eventId + ").onSuccessResponse, result: " + result);
                }
                if (listener != null) {
                    listener.onSuccessResponse(result);
                }

            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long elapsed = System.currentTimeMillis() - start;
                if (listener != null) {
                    listener.onErrorResponse(errorInfo.summaryEnglish);
                }
                if (errorInfo != null) {
                    Log.e(TAG, "sendEventResponse().post().onErrorResponse, code: " + errorInfo.code + " - summaryEnglish: " + errorInfo.summaryEnglish + " - elapsed: " + elapsed);
                }
                else {
                    Log.e(TAG, "sendEventResponse().post().onErrorResponse() with no errorInfo - elapsed: " + elapsed);
                }
            }
        });
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Uses the stored username and password as the credentials.
     */
    private void send_subscribe_request(String eventPackage, String userId, final DoneCallback doneCallback) {
        send_subscribe_request(eventPackage,userId,doneCallback,  Preferences.getInstance(mContext).getUsername(), Preferences.getInstance(mContext).getPassword() );
    }

    /**
     * POSTs a subscription for one package and user id that refers to the current channel set id
     * and asks for a 120 expiry. On success the reply is parsed only for logging. Error codes can
     * set the restart flag, mark a queue as blocked, or record why a Basic Call target cannot be
     * monitored.
     */
    private void send_subscribe_request(String eventPackage, String userId, final DoneCallback doneCallback, String username, String password) {

        // The URL uses mHostname and mChannelSetId as they are at call time, so a subscription
        // only reaches the current channel.
        String uri = mHostname + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/user/" + userId;
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Subscription xmlns=\"http://schema.broadsoft.com/xsi\"><event>" + eventPackage + "</event><expires>120</expires><channelSetId>"
                + mChannelSetId + "</channelSetId><applicationId>" + Preferences.getInstance(mContext).getAppName() + "</applicationId></Subscription>";
        long start = System.currentTimeMillis();

        StringRequest request = XSIRequest.getInstance(mContext).post(body, uri, mCookies, new XSIRequest.Callback() {
            @Override
            public void onSuccessResponse(String result) {
                long elapsed = System.currentTimeMillis() - start;
                if (result != null) {
                    Subscription subscription = new Subscription(result);
                    Log.d(TAG, "send_subscribe_request(" + eventPackage + "," + userId + ").onSuccessResponse, username: " + username + ", subscriptionId: " + subscription.subscriptionId + ", expires: " + subscription.expires +", elapsed: " + elapsed);
                }
                else {
                    Log.d(TAG, "send_subscribe_request(" + eventPackage + "," + userId + ").onSuccessResponse with no data - elapsed: " + elapsed);
                }
                if (doneCallback != null) {
                    doneCallback.done(null);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo errorInfo) {
                long elapsed = System.currentTimeMillis() - start;
                if (doneCallback != null) {
                    doneCallback.done(errorInfo.summaryEnglish);
                }
                if (errorInfo != null) {
                    Log.e(TAG, "send_subscribe_request(" + eventPackage + "," + userId + ").post().onErrorResponse, username:" + username + ", code: " + errorInfo.code + " - summaryEnglish: " + errorInfo.summaryEnglish + ", elapsed: " + elapsed);
                    // The same pair of codes as in request_heartbeat(), with the same effect on
                    // the read loop.
                    if (errorInfo.code == 1201 || errorInfo.code == 110842) {
                        mRestartNeeded = true;
                    }
                    if (kEventPackage_Call_Center_Monitoring.equals(eventPackage) && errorInfo.code == 100004) {
                        // Only the Call Center Monitoring package uses this code this way, writing
                        // "Blocked" as the queue's hook status.
                        CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "Blocked");    // so to mark the queue as no access
                    }
                    if (kEventPackage_Basic_call.equals(eventPackage)) {
                        if ((errorInfo.code == 100003 || errorInfo.code == 110869)) {
                            mHookStatus.put(userId, "not found");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "not found");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateIsVirtual(userId, true);
                        }
                        else if( errorInfo.code == 100015) {    // user without an actual device behind it
                            mHookStatus.put(userId, "User is a virtual subscriber");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "User is a virtual subscriber");
                            CCBWDatabase.getInstance(mContext).detailsDao().updateIsVirtual(userId, true);
                        }
                        else if (  errorInfo.code == 100011
                                || errorInfo.code == 100014) {
                            mHookStatus.put(userId, "Blocked by the users Privacy service");
                            CCBWDatabase.getInstance(mContext).detailsDao().updatePresence(userId, false, null, null);
                            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, "Blocked by the users Privacy service");
                        }

                        // Broadcasts whatever mHookStatus now holds for the user. For codes not
                        // listed above, that is still the value set earlier, usually "requested"
                        // from subscribe().
                        CCBWBroadcast.sendBroadcast(mContext, TAG, "BroadcastFromXSIEvents", "kEventType_hookStatus", userId, mHookStatus.get(userId), null);
                    }
                }
                else {
                    Log.e(TAG, "send_subscribe_request(" + eventPackage + "," + userId + ").onErrorResponse(), with no errorInfo, elapsed: " + elapsed);
                }
            }
        },username,password);
        request.setTag(TAG);
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * For Basic Call and Standard Call it first marks the user "requested", so that parseChannel()
     * subscribes them once a channel exists. The requests go out only while both channel ids are
     * set; for example, a Basic Call subscribe made before the channel reply is sent later by
     * parseChannel(). A Call Center Monitoring subscribe made without a channel is dropped.
     */
    public void subscribe(String event, String userIdOrQueueId, final DoneCallback doneCallback) {

        if (event.equals(XSIEvents.kEventPackage_Basic_call) || event.equals(XSIEvents.kEventPackage_Standard_call)) {
            synchronized (mHookStatus) {
                mHookStatus.put(userIdOrQueueId, "requested");
            }
            CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userIdOrQueueId, "requested");
        }
        Log.d(TAG, "subscribe(" + event + "," + userIdOrQueueId + ") - hookStatus: " + mHookStatus.get(userIdOrQueueId));

        // Recorded only when the request goes out below, so a call made before the channel is up
        // does not keep later ones from subscribing.
        if (event.equals(XSIEvents.kEventPackage_Call_Center_Monitoring) && mChannelSetId != null && mChannelId != null) {
            if (cc_status.indexOf(userIdOrQueueId) == -1) {
                cc_status.add(userIdOrQueueId);
            } else {
                Log.d(TAG, "subscribe(" + event + "," + userIdOrQueueId + ") - already in cc_status: " + cc_status.indexOf(userIdOrQueueId));
            }
        }
        if (mChannelSetId != null && mChannelId != null) {
            send_subscribe_request(event,userIdOrQueueId,doneCallback);
            // The same callback is passed to up to three requests, so doneCallback may be called
            // up to three times, once per response.
            if (event.equals(XSIEvents.kEventPackage_Basic_call) || event.equals(XSIEvents.kEventPackage_Standard_call)) {
                if (BroadWorks.getInstance(mContext).isAssigned(XSIEvents.kEventPackage_Personal_Assistant)) {
                    send_subscribe_request(XSIEvents.kEventPackage_Personal_Assistant,userIdOrQueueId,doneCallback);
                }
                if (BroadWorks.getInstance(mContext).isAssigned(XSIEvents.kEventPackage_Do_Not_Disturb)) {
                    // Do Not Disturb needs both the package assignment and the preference that
                    // allows DND subscriptions.
                    if (Preferences.getInstance(mContext).shouldSubscribeDND()) {
                        send_subscribe_request(XSIEvents.kEventPackage_Do_Not_Disturb, userIdOrQueueId, doneCallback);
                    }
                }
            }
        }
    }

    /**
     * Receives null when the request succeeded and the error summary when it failed.
     */
    public interface DoneCallback {
        void done(String error);
    }

    private void logout() {
    }

    void parseError(XmlPullParser xmlPullParser) {
    }

    /**
     * Runs the channel loop on the executor thread. Each pass clears the per-channel state, runs
     * eventConnection() until that channel ends, then clears the state again while keeping the
     * monitored users for the next channel.
     */
    class XSIEventsReceiver implements Runnable {
        private String username;
        private String password;

        @Override
        public void run() {
            Log.d(TAG, "XSIEventsReceiver.run() ");
            // Credentials are read once per run, so a change to them takes effect only after the
            // next connect().
            username = Preferences.getInstance(mContext).getUsername();
            password = Preferences.getInstance(mContext).getPassword();
            // Runs while reconnecting is enabled and an activity is visible. A channel that ends
            // with the flag still set (normal end of stream, restart needed, malformed URL) is
            // reopened at once, with no delay.
            while (mReconnectAutomatically && MainActivity.mCCBWActivityCallbacks != null && MainActivity.mCCBWActivityCallbacks.isAnyActivityVisible()) {
                // Only the protocol, host and port of this URL are used for the socket;
                // eventConnection() builds its request line separately.
                String hostname = Preferences.getInstance(mContext).getRedirectedToHostname() + "/com.broadsoft.async" + Preferences.getInstance(mContext).xsi_events_prefix() + "/v2.0/channel";
                Log.d(TAG, "XSIEventsReceiver.run(), getHostname():" + Preferences.getInstance(mContext).getHostname());
                Log.d(TAG, "XSIEventsReceiver.run(), getRedirectedToHostname():" + Preferences.getInstance(mContext).getRedirectedToHostname());
                Log.d(TAG, "XSIEventsReceiver.run(), username:" + username);
                Log.d(TAG, "XSIEventsReceiver.run(), mCookies:" + (mCookies != null ? "<set>" : "null"));



                // Left null until eventConnection() sets it from the new URL.
                mHostname = null;
                mChannelId = null;
                if (mHeartbeatTimer != null) {
                    mHeartbeatTimer.cancel();
                }
                mHeartbeatTimer = null;
                mDND.clear();
                mPresence.clear();
                synchronized (mAllActiveCalls) {
                    mAllActiveCalls.clear();
                    Calls.getInstance().calls.clear();
                }
                synchronized (mHookStatus) {
                }
                mCallCenterQueues.clear();
                cc_status.clear();
                // Cleared before connecting; a flag left set would stop the new read loop after
                // its first read.
                mRestartNeeded = false;

                eventConnection(hostname, username, password);

                Log.d(TAG,"XSIEventsReceiver.run() - after eventConnection(url); - mRestartNeeded: " + mRestartNeeded + ", mReconnectAutomatically: " + mReconnectAutomatically);
                if (mHeartbeatTimer != null) {
                    mHeartbeatTimer.cancel();
                }
                mHeartbeatTimer = null;
                mChannelId = null;
                // reset all call and status state so nothing from the old channel is kept; the
                // monitored users stay listed as requested so the next channel subscribes them again
                synchronized (mHookStatus) {
                    // The keys are copied before clearing, then each is put back as "requested",
                    // so the next channel reply subscribes the same users again.
                    List<String> monitored = new ArrayList<>(mHookStatus.keySet());
                    mHookStatus.clear();
                    for (String id : monitored) {
                        mHookStatus.put(id, "requested");
                    }
                }
                mDND.clear();
                mPresence.clear();
                synchronized (mAllActiveCalls) {
                    mAllActiveCalls.clear();
                    Calls.getInstance().calls.clear();
                }
                // Clears the stored hook status and presence in the database as well, so no
                // display keeps values from the old channel.
                CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();
            }
            Log.d(TAG, "XSIEventsReceiver.run() ended....");
        }
    }
}
