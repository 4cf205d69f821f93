/*
 * Builds HTTP calls to the app's server, sends them through a ConnectionManager, and turns each
 * reply into typed content or an error stored on a Response. The static sync methods build and
 * send a request at once on the caller's thread. The get, post and delete factories only build a
 * Request, which the caller later runs with execute, or with executeGeneric for a full URL and no
 * server headers. doHTTP joins the connection's base URL with the RequestURI, encodes arguments
 * with buildArgs, adds caller headers plus device, call-id and user-agent headers, and sends. It
 * then passes the body to readResponse, which picks an XmlParser method by URI, and the headers to
 * processHeader, which may send broadcasts. Call ids come from a static counter guarded by one
 * lock, and cancel sets a volatile flag that the send path checks around the network call.
 */
package com.calbevo.lib.web.request;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.Utilities;
import com.calbevo.lib.web.ConnectionManager;
import com.calbevo.lib.web.xml.XmlParser;
import com.calbevo.lib.web.xml.handler.AP_ApplicationAdsParser;
import com.calbevo.lib.web.xml.handler.NetworkGetUpdatesResponseHandler;
import com.calbevo.lib.web.xml.handler.SS_AlbumsParser;
import com.calbevo.lib.web.xml.handler.SS_FriendShipStatusParser;
import com.calbevo.lib.web.xml.handler.SS_FriendsParser;
import com.calbevo.lib.web.xml.handler.SS_ImageManipulatorParser;
import com.calbevo.lib.web.xml.handler.SS_NetworkUserInfoParser;
import com.calbevo.lib.web.xml.handler.SS_PicturesParser;
import com.calbevo.lib.web.xml.handler.SS_PlacesParser;
import com.calbevo.lib.web.xml.handler.SS_ShrinkUrlParser;
import com.calbevo.lib.web.xml.handler.SS_UpdateStatusResponseHandler;
import com.calbevo.lib.web.xml.handler.SS_UpdateUserListParser;
import com.calbevo.lib.web.xml.handler.SS_UserUpdatesResponseHandler;
import com.calbevo.lib.web.xml.handler.TrueFalseSuccessParser;
import com.calbevo.lib.web.xml.handler.US_ErrorResponseBaseHandler;
import com.calbevo.lib.web.xml.handler.US_MutesParser;
import com.calbevo.lib.web.xml.handler.US_PropertiesParser;
import com.calbevo.lib.web.xml.handler.US_SignInResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlSerializer;

/**
 * The Class Request. Each request is meant to be executed once.
 */
public class Request {

    /**
     * Charset name given to StringEntity when a body is attached, and the same charset named in
     * the Content-Type header set next to it, so the bytes sent and the declared charset agree.
     */
    public static final String UTF8_CHARSET = "utf-8";
    
    /** The verbose log. */
    private static final boolean verbose_log = false;

    /** The Constant TAG. */
    public static final String TAG = "Request";

    /** The Constant BUFFER_SIZE. */
    private static final int BUFFER_SIZE = 512;

    /** HTTP GET Request Method. */
    public final static byte GET = 1;

    /** HTTP POST Request Method. */
    public final static byte POST = 2;

    /** HTTP HEAD Request Method. */
    public final static byte HEAD = 3;

    /** HTTP PUT Request Method. */
    public final static byte PUT = 4;

    /** HTTP DELETE Request Method. */
    public final static byte DELETE = 5;

    public static final int IGNORE_CONTENT_TYPE = 4;
    
    /** HTTP Header Content-Type Value. */
    public static final String XML_CONTENT = "XML";

    /** HTTP Header US-DEVID. */
    private static String HEADER_US_DEVID = "US-DEVID";

    /**
     * Header that carries the raw System.currentTimeMillis reading taken inside the call-id lock,
     * before that reading is raised to keep call ids increasing.
     */
    private static String HEADER_US_TIME = "US_TIME";
    private static String HEADER_US_LOCATION = "US_LOCATION";
    private static String HEADER_APP_VERSION = "US_APP_VERSION";
    /**
     * Public so other code can read this header back from a Response; its value is a decimal call
     * id that grows strictly within one process, starting from the clock reading.
     */
    public static final String HEADER_CALL_ID = "US-CALL-ID";
    /**
     * Sent on every doHTTP request with the fixed value "short"; doGenericHTTP does not add it.
     */
    private static String HEADER_RESPONSE_TYPE = "US_OUTPUT_TYPE";

    /** The last call id handed out, guarded by call_id_lock. */
    private static long last_call_id = 0L;
    /**
     * Static, so every Request in the process shares the one lock and the one last_call_id it
     * guards, whichever thread or connection runs the request.
     */
    private static Object call_id_lock = new Object(); 
    
    /** The context. */
    protected Context context = null;

    /** The uri. */
    protected RequestURI uri = null;

    /** The method. */
    protected byte method = 0x00;

    /** The http args. */
    protected Arg[] httpArgs = null;

    /** The input args. */
    protected Arg[] inputArgs = null;

    protected PostData multiPart = null;

    /** The listener. */
    protected RequestListener listener = null;


    /** The try count. */
    protected int tryCount = 0;

    /** The interrupted. */
    protected volatile boolean interrupted = false;

    private static final String ENCODING_GZIP = "gzip";

    /** The total to send. */
    private int totalToSend = 0;

    /** The total to receive. */
    private int totalToReceive = 0;

    /** The sent. */
    private int sent = 0;

    /** The received. */
    private int received = 0;

    /** The connection. */
    private ConnectionManager connection = null;

    /** The timeout. */
    private int timeout = -1;

    /** The is. */
    protected InputStream is = null;

    private String contentType;

    /**
     * Holds the value given to the get, post and delete overloads that take
     * ignore_error_for_retry; the shorter overloads and sync store 0. The two RETRY_ constants
     * below are the values defined for it.
     */
    protected int ingore_error_for_retry;

    /**
     * Values meant for ingore_error_for_retry; 2 and 1 are distinct bits, so a caller can pass
     * either one alone or both combined as 3.
     */
    public final static int RETRY_IGNORE_ERROR_503 = 2;
    public final static int RETRY_IGNORE_ERROR_RESULT_EXCEPTION = 1;
    
    /**
     * Instantiates a new request.
     */
    protected Request() {}

    /**
     * Synchronous http get.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    public static Response syncGet(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener) throws IOException, CredentialsException {
        // Passes a null content type, so the call behaves like the six-argument syncGet with that
        // argument left empty.
        return syncGet(context, uri, inputArgs, httpArgs, listener, null);
    }

    /**
     * Synchronous http get.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param contentType the content type
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    public static Response syncGet(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, String contentType) throws IOException, CredentialsException {
        // GET never carries a multipart body, so null is passed for it; the arguments end up in
        // the query string built by buildArgs.
        return sync(Request.GET, context, uri, inputArgs, httpArgs, listener, null, contentType);
    }

    /**
     * Synchronous http post.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    public static Response syncPost(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart) throws IOException, CredentialsException {
        // Same as the seven-argument syncPost with a null content type.
        return Request.syncPost(context, uri, inputArgs, httpArgs, listener, multiPart, null);
    }

    /**
     * Synchronous http post.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @param contentType the content type
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    public static Response syncPost(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType) throws IOException, CredentialsException {
        // The arguments go into the request body, as form pairs or XML depending on the
        // RequestURI's root node, and not into the URL.
        return Request.sync(Request.POST, context, uri, inputArgs, httpArgs, listener, multiPart, contentType);
    }

    /**
     * Synchronous http delete.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    public static Response syncDelete(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener) throws IOException, CredentialsException {
        // Same as the six-argument syncDelete with a null content type.
        return syncDelete(context, uri, inputArgs, httpArgs, listener, null);
    }

    /**
     * Synchronous http delete.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param contentType the content type
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    public static Response syncDelete(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, String contentType) throws IOException, CredentialsException {
        // DELETE sends its arguments in the query string like GET, so no multipart body is passed.
        return Request.sync(Request.DELETE, context, uri, inputArgs, httpArgs, listener, null, contentType);
    }

    /**
     * Sync.
     * 
     * @param method the method
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @param contentType the content type
     * @return the response
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    private static Response sync(byte method, Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType) throws IOException, CredentialsException {
        // Runs on the caller's thread, through the application's connection. Unlike execute, it
        // does not call the listener and leaves the retry flags at 0.
        Request request = new Request();
        // sync fills in the fields itself instead of going through async, so
        // ingore_error_for_retry keeps its default of 0 and the null-context check in async is
        // skipped; a null context fails on the getApplicationContext call below instead.
        request.method = method;
        request.context = context;
        request.uri = uri;
        request.httpArgs = httpArgs;
        request.inputArgs = inputArgs;
        request.multiPart = multiPart;
        request.listener = listener;
        request.contentType = contentType;
        // The application object must be a CalbeVoApplication or the cast throws
        // ClassCastException before any network work. The timeout field stays at -1, the same
        // value execute(conn) passes.
        request.connection = ((CalbeVoApplication) context.getApplicationContext()).getConnection();
        // A new Response for every call, so no error or content carries over between calls.
        Response response = new Response();
        // doHTTP catches every failure except CredentialsException and records it on the response,
        // so callers must check the response for an error; only a 401 surfaces here as a thrown
        // exception.
        request.doHTTP(response);
        return response;

    }

    /**
     * Creates an asynchronous HTTP.GET request.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param contentType the content type
     * @return the request
     */
    public static Request get(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, String contentType) {
        // Passes 0 for ingore_error_for_retry, the value the overloads without that argument
        // always use.
        return Request.async(Request.GET, context, uri, inputArgs, httpArgs, listener, null, contentType, 0);
    }

    /**
     * Same as the previous get, but stores the given ignore_error_for_retry value on the request.
     */
    public static Request get(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, String contentType, int ignore_error_for_retry) {
        return Request.async(Request.GET, context, uri, inputArgs, httpArgs, listener, null, contentType, ignore_error_for_retry);
    }
    
    
    /**
     * Creates an asynchronous HTTP.GET request.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @return the request
     */
    public static Request get(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener) {
        // Null content type; the flag defaults to 0 through the six-argument overload it calls.
        return Request.get(context, uri, inputArgs, httpArgs, listener, null);
    }
    
    /**
     * Passes a null content type and keeps the caller's ignore_error_for_retry value.
     */
    public static Request get(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, int ignore_error_for_retry) {
        return Request.get(context, uri, inputArgs, httpArgs, listener, null, ignore_error_for_retry);
    }


    /**
     * Creates an asynchronous HTTP.POST request.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @return the request
     */
    public static Request post(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart) {
        // Null content type; delegates through the seven-argument post, which adds a flag of 0.
        return Request.post(context, uri, inputArgs, httpArgs, listener, multiPart, null);
    }
    

    /**
     * Creates an asynchronous HTTP.POST request.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @param contentType the content type
     * @return the request
     */
    public static Request post(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType) {
        // Adds ignore_error_for_retry 0 and hands over to the eight-argument post.
        return Request.post(context, uri, inputArgs, httpArgs, listener, multiPart, contentType, 0);
    }
    
    /**
     * Null content type with the caller's ignore_error_for_retry value.
     */
    public static Request post(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, int ignore_error_for_retry) {
        return Request.post(context, uri, inputArgs, httpArgs, listener, multiPart, null, ignore_error_for_retry);
    }
    
    /**
     * Each post overload ends here, so all of them share the same async setup.
     */
    public static Request post(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType, int ignore_error_for_retry) {
        return Request.async(Request.POST, context, uri, inputArgs, httpArgs, listener, multiPart, contentType, ignore_error_for_retry);
    }


    /**
     * Creates an asynchronous HTTP.DELETE request.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @param contentType the content type
     * @return the request
     */
    public static Request delete(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType) {
        // DELETE takes a multiPart argument like POST, but doHTTP builds the DELETE URL from
        // inputArgs and sends no body.
        return Request.async(Request.DELETE, context, uri, inputArgs, httpArgs, listener, multiPart, contentType, 0);
    }
    
    /**
     * Same as the previous delete, with the caller's ignore_error_for_retry value stored on the
     * request.
     */
    public static Request delete(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType, int ignore_error_for_retry) {
        return Request.async(Request.DELETE, context, uri, inputArgs, httpArgs, listener, multiPart, contentType, ignore_error_for_retry);
    }
    

    /**
     * Creates an asynchronous HTTP.DELETE request.
     * 
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @return the request
     */
    public static Request delete(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart) {
        // Null content type; the flag becomes 0 through the seven-argument delete.
        return Request.delete(context, uri, inputArgs, httpArgs, listener, multiPart, null);
    }
    
    public static Request delete(Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, int ignore_error_for_retry) {
        // The null content type is cast to String so the call matches the eight-argument delete's
        // String parameter.
        return Request.delete(context, uri, inputArgs, httpArgs, listener, multiPart, (String) null,ignore_error_for_retry);
    }


    /**
     * Async.
     * 
     * @param method the method
     * @param context the context
     * @param uri the uri
     * @param inputArgs the input args
     * @param httpArgs the http args
     * @param listener the listener
     * @param multiPart the multi part
     * @param contentType the content type
     * 
     * @return the request
     */
    private static Request async(byte method, Context context, RequestURI uri, Arg[] inputArgs, Arg[] httpArgs, RequestListener listener, PostData multiPart, String contentType, int ignore_error_for_retry) {
        // async sets no connection or timeout; those come only from execute or executeGeneric, so
        // a Request made here can't be sent until one of them is called.
        Request request = new Request();
        request.context = context;
        request.method = method;
        request.listener = listener;
        request.uri = uri;
        request.httpArgs = httpArgs;
        request.inputArgs = inputArgs;
        request.multiPart = multiPart;
        request.contentType = contentType;
        request.ingore_error_for_retry = ignore_error_for_retry;
        // Context is needed later for resources, the device id and broadcasts, so a null context
        // fails here, before the request is handed back, and not during sending.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        return request;
    }

    /**
     * Cancels the request.
     */
    public void cancel() {
        // Only sets a flag. doHTTP checks it before sending and again after the status line
        // arrives, and readResponse checks once more, so a call already blocked in
        // connection.execute still runs until that call returns. A request cancelled before
        // sending ends with neither status code nor error, and the listener is still told.
        this.interrupted = true;
    }

    /**
     * Execute async request.
     * 
     * @param conn the conn
     * @return the response
     * @throws CredentialsException the credentials exception
     */
    public Response execute(ConnectionManager conn) throws CredentialsException {
        // -1 is stored unchanged in the timeout field and passed to ConnectionManager.execute,
        // which decides what it means.
        return this.execute(conn, -1);
    }

    /**
     * Execute async request with a timeout
     * 
     * @param conn the conn
     * @param timeout the timeout
     * @return the response
     * @throws CredentialsException the credentials exception
     */
    public Response execute(ConnectionManager conn, int timeout) throws CredentialsException {
        // Checked here because async never sets a connection, and doHTTP would otherwise fail on
        // the null connection when building the URL.
        if (conn == null) {
            throw new IllegalArgumentException("ConnectionManager cannot be null");
        }
        // The connection and timeout are stored on the instance because doHTTP reads them from
        // fields, not parameters.
        this.connection = conn;
        this.timeout = timeout;
        Response response = new Response();
        // runIt notifies the listener and returns; any error is on the response, apart from
        // CredentialsException, which runIt throws after calling the listener.
        this.runIt(response);
        return response;
    }
    
    /**
     * Unlike execute, the URI must be a complete URL because no base URL is prepended. It adds no
     * device, time or call-id headers, skips the header processing and broadcasts, and never
     * throws CredentialsException: a 401 becomes an error stored on the response.
     */
    public Response executeGeneric(ConnectionManager conn) {
            if (conn == null) {
                    throw new IllegalArgumentException("ConnectionManager cannot be null");
            }
            this.connection = conn;
            // Fixed timeout passed to ConnectionManager.execute for every generic call; the caller
            // can't change it.
            this.timeout = 10000;
            Response response = new Response();
            // Counts runs of this instance; execute and executeGeneric both add to it, and the
            // request is built to run once.
            this.tryCount++;
            try {
                    // doGenericHTTP catches its own exceptions, so these handlers see only what
                    // escapes it, such as a failure inside one of its catch blocks.
                    this.doGenericHTTP(response);
            } catch (SocketTimeoutException ste) {
                    // The timeout keeps whatever code the response already holds, together with
                    // the localized network error text.
                    response.setException(new Response.SocialScopeError(response.getCode(), context.getResources().getString(R.string.network_error)));
            }catch (Exception e) {

                    response.setException(new Response.SocialScopeError(response.getCode(), e.getMessage()));
            } finally {
                    if (listener != null) {
                            try {
                                    // Called from finally, so the listener hears about every
                                    // outcome; the first argument is always null, and anything the
                                    // listener throws is swallowed so the response is still
                                    // returned.
                                    listener.done(null, response);
                            } catch (Throwable ige) {
                            }
                    }
            }
            return response;
    }

    /**
     * Run it.
     * 
     * @param response the response
     */
    private void runIt(Response response) throws CredentialsException {
        // Counts the attempt before sending, so the count includes attempts that fail.
        this.tryCount++;
        try {
            this.doHTTP(response);
        } catch (CredentialsException e) {
            // Rethrown so execute's caller sees the 401; the finally block still runs first, so
            // the listener gets a response that carries no error for it.
            throw e;
        } catch (SocketTimeoutException ste) {
            // Reached only if a timeout gets past doHTTP's own handlers; it is recorded the same
            // way doHTTP records it.
            response.setException(new Response.SocialScopeError(response.getCode(), context.getResources().getString(R.string.network_error)));
        } catch (Exception e) {

            // Any other failure keeps the current status code and uses the exception's own
            // message, which may be null.
            response.setException(new Response.SocialScopeError(response.getCode(), e.getMessage()));
        } finally {
            if (this.listener != null) {
                try {
                    // The listener gets the same Response that execute returns, so it and the
                    // caller see the same result and error.
                    this.listener.done(null , response);
                } catch (Throwable ige) {
                    // listener errors are ignored
                }
            }
        }
    }

    /**
     * Builds the args for GET and POST encodes if needed.
     * 
     * @return the arguments if any
     * @throws UnsupportedEncodingException the unsupported encoding exception
     */
    private String buildArgs(Arg[] inputArgs, String rootNode) throws UnsupportedEncodingException {
        // Returns an empty string, never null, for GET, PUT and DELETE. It returns null for a POST
        // with no arguments, and null for HEAD or any unknown method.
        String args = null;
        switch (this.method) {
        case Request.PUT:
        case Request.DELETE:
        case Request.GET:
            // Builds key=value pairs joined by '&', skipping null entries and encoding both sides
            // with Utilities.encode. For example, args ("a","1"), null, ("b","2") give "a=1&b=2"
            // when encoding leaves those characters unchanged.
            StringBuffer sb = new StringBuffer();
            if (inputArgs != null && inputArgs.length > 0) {
                for (int i = 0; i < inputArgs.length; i++) {
                    if (inputArgs[i] != null) {
                        if (sb.length() > 0) {
                            sb.append('&');
                        }
                        sb.append(Utilities.encode(inputArgs[i].getKey()));
                        sb.append('=');
                        // The value is cast to String, so a non-String value such as an
                        // XmlGenerator throws ClassCastException, which doHTTP turns into a
                        // response error.
                        sb.append(Utilities.encode((String) inputArgs[i].getValue()));
                    }
                }
            }
            args = sb.toString();
            break;
        case Request.POST:
            if (inputArgs != null && inputArgs.length > 0) {
                // A non-empty root node from the RequestURI selects an XML body; otherwise the
                // POST body is form-encoded exactly like a GET query string.
                if (!TextUtils.isEmpty(rootNode)) {
                    // Writes a UTF-8 document with one root element and one child per non-null
                    // argument: for root "status" and arg ("text","hi") the body is
                    // <status><text>hi</text></status> after the XML declaration. An XmlGenerator
                    // value writes its own nested content inside its child element.
                    XmlSerializer serializer = Xml.newSerializer();
                    ByteArrayOutputStream writer = new ByteArrayOutputStream();
                    try {
                        serializer.setOutput(writer, "UTF-8");
                        serializer.startDocument("UTF-8", Boolean.valueOf(true));
                        serializer.startTag("", rootNode);
                        for (Arg arg : inputArgs) {
                            if (arg != null) {
                                if (arg.getValue() instanceof String) {
                                    serializer.startTag("", arg.getKey());
                                    serializer.text((String)arg.getValue());
                                    serializer.endTag("", arg.getKey());
                                }
                                else if (arg.getValue() instanceof XmlGenerator) {
                                    serializer.startTag("", arg.getKey());
                                    ((XmlGenerator)arg.getValue()).writeXML(serializer);
                                    serializer.endTag("", arg.getKey());                                    
                                }
                                else {
                                    // A value that is neither String nor XmlGenerator is rejected
                                    // with its class name. A null value throws
                                    // NullPointerException on getClass, and the catch below wraps
                                    // either one in RuntimeException.
                                    throw new IllegalArgumentException(arg.getValue().getClass().getName());
                                }
                            }
                        }
                        serializer.endTag("", rootNode);
                        serializer.endDocument();
                        // ByteArrayOutputStream.toString decodes the bytes with the platform
                        // default charset, while the serializer wrote UTF-8.
                        args = writer.toString();
                    }
                    catch (Exception e) {
                        // Wrapping in RuntimeException lets serializer failures, which are
                        // checked, leave a method that declares only UnsupportedEncodingException;
                        // doHTTP's catch-all still records them on the response.
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // Form branch, same pair format and null skipping as the GET branch above; the
                    // result reaches doHTTP, which sends it as the body.
                    sb = new StringBuffer();
                    for (int i = 0; i < inputArgs.length; i++) {
                        if (inputArgs[i] != null) {
                            if (sb.length() > 0) {
                                sb.append('&');
                            }
                            sb.append(Utilities.encode(inputArgs[i].getKey()));
                            sb.append('=');
                            sb.append(Utilities.encode((String) (inputArgs[i].getValue())));
                        }
                    }
                    args = sb.toString();
                }
            }
            // A POST with no arguments leaves args null, and doHTTP then attaches no entity or
            // Content-Type header.
            break;
        case Request.HEAD:
        default:
            break;
        }

        return args;
    }

    /**
     * Do http.
     * 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws CredentialsException the credentials exception
     */
    private void doHTTP(Response response) throws IOException, CredentialsException {

        // Declared outside the try so each catch block can abort the half-sent request and free
        // its connection.
        HttpRequestBase request = null;

        try {
            // The root node of the URI is what switches a POST between an XML body and form pairs.
            String args = this.buildArgs(this.inputArgs, this.uri.getRootNode());

            StringBuffer location = new StringBuffer();
            // Base URL and URI string are joined as they are, with no separator added, so one of
            // them must supply the slash between host and path.
            location.append(this.connection.getBaseURl());
            location.append(this.uri.toString());

            switch (this.method) {
            case Request.GET:
                // A '?' is added only when there are arguments, so a GET without arguments has a
                // clean URL.
                if (args != null && !"".equals(args)) {
                    location.append("?");
                    if (args == null) {
                        args = "";
                    }
                    location.append(args);
                }
                request = new HttpGet(location.toString());
                break;
            case Request.POST:
                // POST arguments travel in the entity attached below, never in the URL.
                request = new HttpPost(location.toString());
                break;
            case Request.PUT:
            case Request.DELETE:
                // The '?' is added even when args are empty, so a DELETE with no arguments ends in
                // a bare '?'.
                location.append("?");
                location.append((null == args) ? "" : args);
                // Only DELETE builds a request object in this branch.
                if (this.method == Request.DELETE) {
                    request = new HttpDelete(location.toString());
                }
                break;
            case Request.HEAD:
            default:
                break;
            }

            if (Constant.DEBUG_MODE) Log.d(TAG, "Send post:" + location.toString());

            // The body is attached only for a POST whose args are non-empty; StringEntity encodes
            // it in UTF-8 to match the charset named in the header.
            if (request instanceof HttpPost && !TextUtils.isEmpty(args)) {
                
                if (Constant.DEBUG_MODE) Log.d(TAG, "Send post:" + location.toString() + "|" + args);
                
                HttpEntity entity = new StringEntity(args, UTF8_CHARSET);
                request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                ((HttpPost) request).setEntity(entity);
            }

            // Caller-supplied headers: null entries and null values are skipped, and each value is
            // cast to String, so any other type throws ClassCastException and becomes a response
            // error.
            if (this.httpArgs != null) {
                for (int i = 0; i < this.httpArgs.length; i++) {
                    if (this.httpArgs[i] != null) {
                        String value = (String) this.httpArgs[i].getValue();
                        if (value != null) {
                            request.addHeader(this.httpArgs[i].getKey(), value);
                        }
                    }
                }
            }

            // ANDROID_ID from the system settings; when it is null the literal "UNKNOWN" is sent,
            // so the US-DEVID header is always present.
            String deviceid = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceid == null) {
                deviceid = "UNKNOWN";
            }
            request.addHeader(Request.HEADER_US_DEVID, deviceid);
            request.addHeader(Request.HEADER_RESPONSE_TYPE, "short");
            
            // Ids are handed out under one lock so that two requests starting in the same
            // millisecond do not both send the same clock reading. US_TIME carries the raw
            // reading; the call id is moved to one past the last id handed out when the reading is
            // not above it. Example: two requests read 1000 ms, so both send US_TIME 1000, but their call
            // ids are 1000 and 1001.
            synchronized (call_id_lock) {
	            long call_id = System.currentTimeMillis();
	            // US_TIME is added before the adjustment, so it can repeat across requests while
	            // the call id below does not.
	            request.addHeader(HEADER_US_TIME, String.valueOf(call_id));
	            if (call_id <= last_call_id) {
	            	call_id = last_call_id + 1;
	            }
	            String callid = String.valueOf(call_id);
	            request.addHeader(HEADER_CALL_ID, callid);
	            // Updated inside the same lock as the comparison; doing it outside would let two
	            // threads read the same last value and send equal call ids. The counter lives only
	            // in memory and starts again at 0 when the process restarts.
	            last_call_id = call_id;
            }
             
            try {
             // A failure to get the user agent is ignored; the request then goes out without that
             // header instead of failing.
             request.addHeader("User-Agent", ConnectionManager.getUserAgent());
            } catch (Exception e) {
            }

            // Last check before any network traffic; a cancelled request returns with no status
            // code and no error set.
            if (this.interrupted) {
                return;
            }

            // Blocks until the status line arrives; the timeout is -1 unless execute was given
            // one.
            HttpResponse httpResponse = this.connection.execute(request, this.timeout);
            // Stored before reading the body because readResponse switches on it, and the catch
            // blocks below report it through getCode.
            response.responseCode = httpResponse.getStatusLine().getStatusCode();

            if (this.interrupted) {
                // Cancelled while waiting: the request is aborted so its connection is released,
                // and neither the body nor the headers are processed.
                request.abort();
                return;
            }
            /**
             * read the response body
             */
            readResponse(httpResponse, response);

            /**
             * process remaining headers (after the body, so that a 402 in it reaches the version check)
             */
            processHeader(httpResponse, response);

        } catch (CredentialsException e) {
            // Aborted first so the connection is freed, then rethrown so the 401 reaches the
            // caller instead of being stored on the response.
            Log.w(TAG, "doHTTP CredentialsException", e);
            if (request != null) request.abort();
            throw e;
        } catch (SocketTimeoutException ste) {
            // A read timeout keeps the status code already received, if any, and uses the
            // localized network error text.
            Log.w(TAG, "doHTTP SocketTimeoutException", ste);
            if (request != null) request.abort();
            response.setException(new Response.SocialScopeError(response.getCode(), context.getResources().getString(R.string.network_error)));
        } catch (SocketException se) {
            // Socket, DNS and connect failures are all reported with Response.CONNECTION_PROBLEM
            // instead of the HTTP code, since they happen before any status arrives.
            Log.w(TAG, "doHTTP SocketException: " + response.getCode(), se);
            if (request != null) request.abort();
            response.setException(new Response.SocialScopeError(Response.CONNECTION_PROBLEM, context.getResources().getString(R.string.network_error)));
        } catch (UnknownHostException ue) {
            Log.w(TAG, "doHTTP UnknownHostException: " + response.getCode() + "|" + -1, ue);
            if (request != null) request.abort();
            response.setException(new Response.SocialScopeError(Response.CONNECTION_PROBLEM, context.getResources().getString(R.string.network_error)));
        } catch (ConnectTimeoutException ce) {
            Log.w(TAG, "doHTTP ConnectTimeoutException: " + response.getCode() + "|" + -1, ce);
            if (request != null) request.abort();
            response.setException(new Response.SocialScopeError(Response.CONNECTION_PROBLEM, context.getResources().getString(R.string.network_error)));
        }
        catch (InterruptedIOException e) {
            // SocketTimeoutException and ConnectTimeoutException are subclasses of
            // InterruptedIOException, so Java requires their catches to come earlier; this one
            // handles the remaining interrupted-IO cases with the exception's own message.
            if (request != null) request.abort();
            String msg = e.getMessage();
            response.setException(new Response.SocialScopeError(response.getCode(), msg));

        } catch (Exception e) {

            // Catches everything else, including parser errors and the Exceptions readResponse
            // throws for 404, 500, 400 and other codes, whose localized messages become the
            // response error text.
            Log.w(TAG, "doHTTP Exception", e);

            if (request != null) request.abort();
            String msg = e.getMessage();
            response.setException(new Response.SocialScopeError(response.getCode(), msg));
        }
    }

    /**
     * Follows the same steps as doHTTP, but takes the URI as the whole URL and adds only the
     * caller's headers and the user agent, so the call carries no device or call-id headers. It
     * skips processHeader, and every failure, a 401 included, ends up on the response.
     */
    private void doGenericHTTP(Response response) throws IOException {

            HttpRequestBase request = null;

            try {
                    String args = this.buildArgs(this.inputArgs, this.uri.getRootNode());

                    StringBuffer location = new StringBuffer();
                    // No base URL here: uri.toString() must already be a full URL.
                    location.append(this.uri.toString());

                    switch (this.method) {
                    case Request.GET:
                            // As in doHTTP, a '?' is added only when there are arguments.
                            if (args != null && !"".equals(args)) {
                                    location.append("?");
                                    if (args == null) {
                                            args = "";
                                    }
                                    location.append(args);
                            }
                            request = new HttpGet(location.toString());
                            break;
                    case Request.POST:
                            request = new HttpPost(location.toString());
                            break;
                    case Request.PUT:
                    case Request.DELETE:
                            location.append("?");
                            location.append((null == args) ? "" : args);
                            // DELETE and PUT get only their query string in this method; no
                            // request object is built for them.
                            break;
                    case Request.HEAD:
                    default:
                            break;
                    }

                    if (Constant.DEBUG_MODE) Log.d(TAG, "Send post:" + location.toString());

                    // POST body handling matches doHTTP: the entity is attached only when args are
                    // non-empty.
                    if (request instanceof HttpPost && !TextUtils.isEmpty(args)) {

                            if (Constant.DEBUG_MODE) Log.d(TAG, "Send post:" + location.toString() + "|" + args);

                            HttpEntity entity = new StringEntity(args, UTF8_CHARSET);
                            request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            ((HttpPost) request).setEntity(entity);
                    }

                    // Caller headers are copied with the same null-skipping and String-cast rules
                    // as doHTTP.
                    if (this.httpArgs != null) {
                            for (int i = 0; i < this.httpArgs.length; i++) {
                                    if (this.httpArgs[i] != null) {
                                            String value = (String) this.httpArgs[i].getValue();
                                            if (value != null) {
                                                    request.addHeader(this.httpArgs[i].getKey(), value);
                                            }
                                    }
                            }
                    }

                    try {
                            request.addHeader("User-Agent", ConnectionManager.getUserAgent());
                    } catch (Exception e) {
                    }

                    if (this.interrupted) {
                            return;
                    }

                    // Uses the instance timeout, which executeGeneric sets to 10000.
                    HttpResponse httpResponse = this.connection.execute(request, this.timeout);
                    response.responseCode = httpResponse.getStatusLine().getStatusCode();

                    if (this.interrupted) {
                            return;
                    }

                    /**
                     * read the response body
                     */
                    readResponse(httpResponse, response);

            }
            catch (SocketTimeoutException ste) {
                    // Timeout handling matches doHTTP: the current code and the localized network
                    // error text.
                    Log.w(TAG, "doHTTP SocketTimeoutException", ste);
                    if (request != null) request.abort();
                    response.setException(new Response.SocialScopeError(response.getCode(), context.getResources().getString(R.string.network_error)));
            }
            catch (SocketException se) {
                    Log.w(TAG, "doHTTP SocketException: " + response.getCode(), se);
                    if (request != null) request.abort();
                    // Connection-level failures use Response.CONNECTION_PROBLEM, as in doHTTP.
                    response.setException(new Response.SocialScopeError(Response.CONNECTION_PROBLEM, context.getResources().getString(R.string.network_error)));
            }
            catch (UnknownHostException ue) {
                    Log.w(TAG, "doHTTP UnknownHostException: " + response.getCode() + "|" + -1, ue);
                    if (request != null) request.abort();
                    response.setException(new Response.SocialScopeError(Response.CONNECTION_PROBLEM, context.getResources().getString(R.string.network_error)));
            }
            catch (ConnectTimeoutException ce) {
                    Log.w(TAG, "doHTTP ConnectTimeoutException: " + response.getCode() + "|" + -1, ce);
                    if (request != null) request.abort();
                    response.setException(new Response.SocialScopeError(Response.CONNECTION_PROBLEM, context.getResources().getString(R.string.network_error)));
            }
            catch (InterruptedIOException e) {
                    // Other interrupted-IO failures keep the exception's own message; the timeout
                    // subclasses are caught above.
                    if (request != null) request.abort();
                    String msg = e.getMessage();
                    response.setException(new Response.SocialScopeError(response.getCode(), msg));

            }
            catch (Exception e) {

                    // Also catches the CredentialsException that readResponse throws for 401,
                    // since this method has no separate handler for it.
                    Log.w(TAG, "doHTTP Exception", e);

                    if (request != null) request.abort();
                    String msg = e.getMessage();
                    response.setException(new Response.SocialScopeError(response.getCode(), msg));
            }

    }

    private void processHeader(HttpResponse httpResponse, Response response) throws Exception {

        // Runs only after readResponse succeeded, so error statuses that made readResponse throw
        // never reach this header scan.
        Header[] headers = httpResponse.getAllHeaders();
        for (Header h : headers) {
            if (h != null) {
                try {
                    // Each header is stored as content under its own name; a failure on one header
                    // is skipped so the rest are still stored.
                    response.setContent(h.getName() , h.getValue());
                }
                catch (Exception e) {
                    //ignore
                }
            }
        }

        /**
         * check for new app version
         */
        try {
            // Runs when the server sent a maximum-version header, or when a body parser stored
            // error code 402 on the response.
            if (response.getContent("SS-MAX-VERSION-AVAILABLE") != null || (response.getException() != null && response.getException().getCode() == HttpStatus.SC_PAYMENT_REQUIRED)) {
                // May be null when only the 402 error triggered the check;
                // Utilities.isValidVersion receives that null together with the error.
                String max_version = (String) response.getContent("SS-MAX-VERSION-AVAILABLE");
                // A broadcast goes out only when Utilities.isValidVersion returns false.
                if (!Utilities.isValidVersion(this.context, max_version, response.getException())) {
                    //send broad cast
                    Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_VERSION_CHECK);
                    i.putExtra(CalbeVoApplication.KEY_VERSION_AVAILABLE, max_version);
                    if (response.getException() != null && response.getException().getCode() == HttpStatus.SC_PAYMENT_REQUIRED) {                        
                        // The extra marks a 402 rejection, so receivers can tell it apart from a
                        // newer version merely being available.
                        i.putExtra(CalbeVoApplication.KEY_UNAUTHORIZED_VERSION, true);
                    }
                    context.sendBroadcast(i);
                }
            }

        } catch (Exception ie) {
            // Errors in the version check are logged and dropped so the token checks below still
            // run.
            Log.e("Request", "Error:", ie);
        }
        /**
         * check for new contacts sync token
         */
        try {
            // Broadcasts a new contacts token, except on the CONTACTS request itself, which
            // already returns its sync token through the friends parser in readResponse.
            if (context != null && this.uri != RequestURI.CONTACTS && response.getContent("US-CONTACT-SYNC-TOKEN") != null) {
                Intent i = new Intent(PokeService.INTENT_ACTION_SYNC_CONTACTS);
                i.putExtra(CalbeVoApplication.KEY_CONTACT_TOKEN, (String)response.getContent("US-CONTACT-SYNC-TOKEN"));
                context.sendBroadcast(i);
            }
        }
        catch (Exception e) {}
        
        /**
         * check for new profile token
         */
        try {
            // Same pattern for the profile token, skipped on SYNC_PROFILE, whose body is parsed as
            // a sign-in reply that carries the profile sync token.
            if (context != null && this.uri != RequestURI.SYNC_PROFILE && response.getContent("US-PROFILE-SYNC-TOKEN") != null) {
                Intent i = new Intent(CalbeVoApplication.INTENT_ACTION_SYNC_PROFILE);
                // The extra key is a literal string here, unlike the contact token, which uses a
                // CalbeVoApplication constant.
                i.putExtra("com.calbevo.lib.key.KEY_PROFILE_TOKEN", (String)response.getContent("US-PROFILE-SYNC-TOKEN"));
                context.sendBroadcast(i);
            }
        }
        catch (Exception e) {}
    }

    private void readResponse(HttpResponse httpResponse, Response response) throws Exception {

        // Content-Length is optional; a missing or unparsable value leaves totalToReceive
        // unchanged.
        Header cl = httpResponse.getFirstHeader("Content-Length");

        if (cl != null) {
            try {
                this.totalToReceive = Integer.parseInt(cl.getValue());
            } catch (Exception e) {
            }
        }
        
        // Another cancel check before touching the body; returning here leaves the entity unread
        // and also skips processHeader in doHTTP.
        if (this.interrupted) {
            return;
        }

        HttpEntity entity = null;

        try {
            entity = httpResponse.getEntity();
            // Only 200 and 201 are parsed. 404, 500 and 400 throw with the feedback text, 401
            // throws CredentialsException, and any other status throws with the plain network
            // error text.
            switch (response.responseCode) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED:
                if (entity != null) {
                        // Kept in a field instead of a local so stop() can close it from another
                        // thread.
                        this.is = entity.getContent();
                   
                    // The four sign-in and account URIs skip this chain and are parsed by the
                    // sign-in branch at the end.
                    if (this.uri != RequestURI.SIGNIN &&
                            this.uri != RequestURI.FB_SIGNIN &&
                            this.uri != RequestURI.CREATE_SS_ACCOUNT &&
                            this.uri != RequestURI.SYNC_PROFILE) {

                        if (this.uri == RequestURI.GETIP) {
                                // GETIP stores the raw body, read using the entity's declared
                                // length, under a header-style key, so callers read it like a
                                // header value.
                                String responseOutput = Utilities.consumeString(this.is, (int) entity.getContentLength());
                                response.setContent("US-CLIENT-IP", responseOutput);
                        }
                        else if (this.uri == RequestURI.SEARCH && entity != null) {
                        	// SEARCH picks its parser by whether a "local_id" argument exists; the
                        	// first match wins, and its value must be a String or the cast throws.
                        	String searchId = null;
                        	if (this.inputArgs != null) {
                        		for (int k=0; k<this.inputArgs.length; k++) {
                        			if (this.inputArgs[k] != null && this.inputArgs[k].getKey() != null && this.inputArgs[k].getKey().equals("local_id")) {
                        				searchId = (String)this.inputArgs[k].getValue();
                        				break;
                        			}
                        		}
                        	}
                                if (searchId != null) {
                                    // With a local id, parseSearchResponse also gets the context
                                    // and id and yields only a message count; without one, the
                                    // messages themselves are stored as the payload.
                                    NetworkGetUpdatesResponseHandler handler = XmlParser.parseSearchResponse(this.context, this.is, searchId);
                                    if (handler == null) {
                                            // A null handler means the body could not be parsed at
                                            // all; it becomes error code -1 with the localized
                                            // network error text.
                                            Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                            response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                                    }
                                    else if (handler.isError()) {
                                            response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                    }
                                    else {
                                        response.setContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT", handler.getMessageCount());
                                    }
                                }
                                else {
                                    SS_UserUpdatesResponseHandler handler = XmlParser.parseSearchResponseObj(this.is);
                                    if (handler == null) {
                                            Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                            response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                                    }
                                    else if (handler.isError()) {
                                            response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                    }
                                    else {
                                        response.setContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT", handler.getMessageCount());
                                        response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD", handler.getMessages());
                                    }
                                    
                                }
                            
                        }
                        else if ((this.uri == RequestURI.POKE || this.uri == RequestURI.STREAM_POKE) && entity != null) {
                            // For poke URIs only a count is stored; any non-empty status list goes
                            // straight to SSNotificationManager instead of into the response.
                            NetworkGetUpdatesResponseHandler handler = XmlParser.parsePokeResponse(this.context, this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                response.setContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT", handler.getMessageCount());
                                if (handler.getStatuses() != null && !handler.getStatuses().isEmpty()) {
                                    SSNotificationManager.getInstance().processStatusVOs(handler.getStatuses());
                                }
                            }
                        }
                        else if ((this.uri == RequestURI.ADD_COMMENT || this.uri == RequestURI.PRIVATE_MESSAGE) && 
                                    entity != null) {
                            US_ErrorResponseBaseHandler handler = XmlParser.parseErrorResponse(this.is);

                            // The body is judged only when getCode() is not 201. Because &&
                            // short-circuits, handler.isError on the next condition runs only when
                            // that code is not 201 and the handler is not null.
                            if (response.getCode() != HttpStatus.SC_CREATED && handler == null ) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if ((response.getCode() != HttpStatus.SC_CREATED) && handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                        }
                        
                        else if ((this.uri == RequestURI.USER_UPDATES || this.uri == RequestURI.STREAM_UPDATES 
                                        || this.uri == RequestURI.TWITTER_USER_FAVORITES || this.uri == RequestURI.SHOW_DETAIL 
                                        || this.uri == RequestURI.SHOW_PLACE_TIPS || this.uri == RequestURI.POPULAR_PHOTOS
                                        || this.uri == RequestURI.PHOTO_DETAIL) && entity != null) {
                            // Each of these timeline-style URIs shares one parser and stores a
                            // message count and a message list.
                            SS_UserUpdatesResponseHandler handler = XmlParser.parseUserUpdatesResponse(this.is);
                            if (handler == null) {
                                Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                        }
                        else if (handler.isError()) {
                                response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                        }
                        else {
                            response.setContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT", handler.getMessageCount());
                            response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD", handler.getMessages());
                        }

                    }
                    else if ((this.uri == RequestURI.UPDATE_STATUS || this.uri == RequestURI.POST_PHOTO || this.uri == RequestURI.ADD_CHECKIN)
                            && entity != null) {
                            // Unlike the other branches, count and payload are stored even when
                            // the handler reports an error, so a caller may get both an error and
                            // content.
                            SS_UpdateStatusResponseHandler handler = XmlParser.parseUpdatedStatusResponse(this.is);
                            if (handler == null) {
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else {
                                    if (handler.isError()) {
                                            response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                    }
                                    response.setContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT", handler.getMessageCount());
                                    response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD", handler.getMessages());
                            }
                    }
                    else if ((this.uri == RequestURI.CONTACTS || this.uri == RequestURI.FRIENDS) && entity != null) {
                            // Besides the friends list, the paging iterators and sync token are
                            // stored for the caller to send on its next call.
                            SS_FriendsParser handler = XmlParser.parseFriendsResponse(this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                    response.setContent("com.calbevo.lib.web.request.KEY_USER_CONTACTS", handler.getFriends());
                                    response.setContent("com.calbevo.lib.web.request.KEY_NEXT_TOKEN", handler.getNextIterator());
                                    response.setContent("com.calbevo.lib.web.request.KEY_PREV_TOKEN", handler.getPrevIterator());
                                    response.setContent("com.calbevo.lib.web.request.KEY_SYNC_TOKEN", handler.getSyncToken());
                            }
                    }
                    else if (this.uri == RequestURI.NETWORK_USER_INFO && entity != null) {
                    	// Stores a single user-info object under its own key.
                    	SS_NetworkUserInfoParser handler = XmlParser.parseNetworkUserInfoResponse(this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                    response.setContent("com.calbevo.lib.web.request.USER_INFO", handler.getUserInfo());
                            }
                    }
                    else if (this.uri == RequestURI.NEARME_PLACES || this.uri == RequestURI.CHECKIN_PLACES && entity != null) {
                        SS_PlacesParser handler = XmlParser.parsePlaces(this.is);
                        if (handler == null) {
                                Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                        }
                        else if (handler.isError()) {
                                response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                        }
                        else {
                            response.setContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT", handler.getPlacesCount());
                            response.setContent("com.calbevo.lib.web.request.REQUEST_ID", handler.getRequestId());
                            response.setContent("com.calbevo.lib.web.request.KEY_LOCATION", handler.getLocation());
                            response.setContent("com.calbevo.lib.web.request.PROCESSING_STATE", handler.getState());
                            // The handler's message goes in as the payload, beside the places list
                            // and the request id, location and processing state.
                            response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD", handler.getMesage());
                            response.setContent("com.calbevo.lib.web.request.KEY_PLACES", handler.getPlaces());

                        }

                    }

                    else if (this.uri == RequestURI.USER_ALBUMS && entity != null) {
                    	// The album list is stored under its own key; the handling of null
                    	// handlers and errors matches the branches above.
                    	SS_AlbumsParser handler = XmlParser.parseAlbums(this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                    response.setContent("com.calbevo.lib.web.request.KEY_ALBUMS", handler.getAlbums());
                            }
                        }
                    else if (this.uri == RequestURI.ALBUM_PHOTOS && entity != null) {
                    	// Photos of one album go under KEY_PHOTOS, with the same null and error
                    	// handling.
                    	SS_PicturesParser handler = XmlParser.parseAlbumPhotos(this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                    response.setContent("com.calbevo.lib.web.request.KEY_PHOTOS", handler.getPhotos());
                            }
                        }
                    else if (this.uri == RequestURI.SHORT_URL && entity != null) {
                    	// The shortened URL is stored under KEY_SHORT_URL.
                    	SS_ShrinkUrlParser handler = XmlParser.parseShrinkUrl(this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                    response.setContent("com.calbevo.lib.web.request.KEY_SHORT_URL", handler.getShortUrl());
                            }
                        }
                    else if (this.uri == RequestURI.IMAGE_MANIPULATOR && entity != null) {
                    	// The image manipulator reply is stored as a map of URLs under
                    	// KEY_PHOTO_URL_HASH.
                    	SS_ImageManipulatorParser handler = XmlParser.parseImageManipulatorResponse(this.is);
                            if (handler == null) {
                                    Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                    response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                            }
                            else if (handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else {
                                    response.setContent("com.calbevo.lib.web.request.KEY_PHOTO_URL_HASH", handler.getUrls());
                            }
                        }
                    else if ((this.uri == RequestURI.CREATE_FRIENDSHIP || this.uri == RequestURI.DESTROY_FRIENDSHIP) && entity != null) {
                            SS_FriendShipStatusParser handler = XmlParser.parseFriendshp(this.is);
                            // A null handler here sets neither content nor error, unlike the
                            // branches above that report -1.
                            if (handler != null) {
                                    if (handler.isError()) {
                                            response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                    }
                                    else {
                                            response.setContent("com.calbevo.lib.web.request.friendship" , handler.getStatus());
                                    }
                            }
                    }
                    else if ((this.uri == RequestURI.GET_MUTES || this.uri == RequestURI.ADD_MUTE || this.uri == RequestURI.REMOVE_MUTE) && entity != null) {
                            // The three mute URIs share one parser; on success the mute list is
                            // stored, and a null handler leaves the response empty.
                            US_MutesParser handler = XmlParser.parseMutes(this.is);
                            if (handler != null) {
                                    if (handler.isError()) {
                                            response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                    }
                                    else {
                                            response.setContent("com.calbevo.lib.web.request.KEY_MUTES" , handler.getMutes());
                                    }
                            }
                    }
                    else if (this.uri == RequestURI.TWITTER_TRENDS && entity != null) {
                            // Trends are parsed as generic properties and stored under the
                            // trend_topics key.
                            US_PropertiesParser handler = XmlParser.parseProperties(this.is);
                            if (handler != null) {
                                    if (handler.isError()) {
                                            response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                    }
                                    else {
                                            response.setContent("com.calbevo.lib.web.request.trend_topics" , handler.getProperties());
                                    }
                            }
                    }
                    else if (this.uri == RequestURI.INVITE_CODE_DISABLED && entity != null) {
                            // The second argument names the element the success parser reads,
                            // "disabled" here and "invite" below.
                            TrueFalseSuccessParser handler = XmlParser.parseSuccessResponse(this.is, "disabled");
                            if (handler != null && handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else if (handler != null) {
                                    response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD" , handler.getSuccess());
                            }
                    }
                    else if (this.uri == RequestURI.SEND_INVITES && entity != null) {
                            TrueFalseSuccessParser handler = XmlParser.parseSuccessResponse(this.is, "invite");
                            if (handler != null && handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else if (handler != null) {
                                    response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD" , handler.getSuccess());
                                    // For invites, the parser's attributes are stored as well as
                                    // the success flag.
                                    response.setContent("com.calbevo.lib.web.request.attributes" , handler.getAttributes());
                            }
                    }
                    else if (this.uri == RequestURI.LIKES && entity != null) {
                            // Likes are parsed as a list of users and stored as the payload.
                            SS_UpdateUserListParser handler = XmlParser.parseUsersListResponse(this.is);
                            if (handler != null && handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else if (handler != null) {
                                    response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD" , handler.getUsers());
                            }
                    }
                    else if (this.uri == RequestURI.APPIA_GET_ADS && entity != null) {
                            // Ads are stored as the payload; a null handler leaves the response
                            // empty.
                            AP_ApplicationAdsParser handler = XmlParser.parseAppiaAdsResponse(this.is);
                            if (handler != null && handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                            else if (handler != null) {
                                    response.setContent("com.calbevo.lib.web.request.KEY_PAYLOAD" , handler.getAds());
                            }
                    }
                        else {
                            // Any other URI only has its body checked for a server error; a
                            // successful reply adds no content.
                            US_ErrorResponseBaseHandler handler = XmlParser.parseErrorResponse(this.is);

                            if (handler != null && handler.isError()) {
                                    response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                            }
                        }

                    }
                    else {
                        // Sign-in, social sign-in, account creation and profile sync all share
                        // this parser.
                        US_SignInResponseHandler handler = XmlParser.parseSignInResponse(this.is);
                        if (handler == null) {
                                Log.w(Request.TAG, "Null handler... something went awry with the parser, could be wifi hotspot auth");
                                response.setException(new Response.SocialScopeError(-1, context.getResources().getString(R.string.network_error)));
                        }
                        else if (handler.isError()) {
                                response.setException(new Response.SocialScopeError(handler.getErrorCode(), handler.getErrorMsg()));
                                // On a sign-in error advanced features are stored as false, so
                                // callers reading that key get a definite value.
                                response.setContent("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", false);
                        }
                        else if (this.uri == RequestURI.FB_SIGNIN && handler.getProfile() == null) {
                            response.setContent("com.calbevo.lib.web.request.KEY_FB_EMAIL", handler.getFBEmailAddress());
                            response.setContent("com.calbevo.lib.web.request.KEY_FB_ACCOUNT_STATUS", handler.getFBAccountStatus());
                            
                        }
                        else {
                            response.setContent("com.calbevo.lib.web.request.KEY_USER_PROFILE", handler.getProfile());
                            response.setContent("com.calbevo.lib.web.request.KEY_SUPPORTED_NETWORKS", handler.getNetworkTypes());
                            Boolean en = handler.getEnableAdvancedFeatures();
                            // The Boolean is stored as given and may be null if the handler's
                            // getEnableAdvancedFeatures returns null.
                            response.setContent("com.calbevo.lib.web.request.KEY_ENABLE_ADVANCED_FEATURES", en);
                            response.setContent("com.calbevo.lib.web.request.KEY_PROFILE_SYNC_TOKEN", handler.getProfileSyncToken());
                        }
                    }
                }

                    // Closed and cleared after parsing so stop() has nothing left to close; this
                    // runs only on the 200 and 201 path.
                    this.is.close();
                    this.is = null;
                    break;
            case HttpStatus.SC_NOT_FOUND:{
                Log.w(TAG, "HTTP Code: " + HttpStatus.SC_NOT_FOUND);
                // The localized feedback text thrown here becomes the error message in doHTTP's
                // catch-all handler.
                throw new Exception(this.context.getResources().getString(R.string.network_error_feedback));
            }
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:{
                Log.w(TAG, "HTTP Code: " + HttpStatus.SC_INTERNAL_SERVER_ERROR);
                throw new Exception(this.context.getResources().getString(R.string.network_error_feedback));
            }
            case HttpStatus.SC_UNAUTHORIZED:{
                Log.w(TAG, "HTTP Code: " + HttpStatus.SC_UNAUTHORIZED);
                // The only status turned into CredentialsException; doHTTP rethrows it, while
                // doGenericHTTP records it on the response.
                throw new CredentialsException();
            }
            case HttpStatus.SC_BAD_REQUEST:{
                Log.w(TAG, "HTTP Code: " + HttpStatus.SC_BAD_REQUEST);
                throw new Exception(context.getResources().getString(R.string.network_error_feedback));
            }
            default:{
                Log.w(TAG, "HTTP default Code(" + response.responseCode + ") ");
                // Any other status, such as 503, is reported with the plain network error text and
                // the status code already stored.
                throw new Exception(this.context.getResources().getString(R.string.network_error));
            }
            }
        } finally {

            if (entity != null) {
                // Runs even when parsing or a status check threw; EntityUtils.consume reads the
                // rest of the body and closes the stream so the connection can be reused.
                EntityUtils.consume(entity);
            }
        }
    }

    /**
     * Closes the body stream from another thread and ignores close errors; unlike cancel it does
     * not set interrupted, so doHTTP's interrupt checks don't see it.
     */
    public void stop() {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {}
        }
    }

}
