/*
 * Sends one HTTPRequest through Apache HttpClient and returns what the request decoded. Each call
 * builds a new client with the shared timeouts and registers https. It then fills the URI or POST
 * body from RequestParams, sets headers, and adds a Range header when the byte offset is positive.
 * The status is checked before the entity is read: 416 becomes RangeNotSupportedException, and
 * anything other than 200 or 206 becomes a NetworkException. decodeEntity must consume the entity
 * before the finally block shuts the client down; getResult is returned after that.
 */
package com.util.download;

import android.util.Log;

import com.norridex.ppm.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPRequestSender {

    private static final String LOG_TAG = HTTPRequestSender.class.getName();

    /**
     * Shared by every client created here and written only in the static block, so every call uses
     * the same two timeouts.
     */
    private static final HttpParams httpParameters = new BasicHttpParams();

    static {
        // The first timeout limits how long opening the connection may take; the second limits how
        // long a socket read may wait for data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.SERVICE_API_REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, Constants.SERVICE_API_GET_DATA_TIMEOUT);
    }

    /**
     * A null content makes a POST send its parameters as a form body.
     */
    public static <T> T sendRequest(HTTPRequest<T> request)
            throws NetworkException {
        return sendRequest(request, null);
    }

    public static <T> T sendRequest(HTTPRequest<T> request, String requestContent)
            throws NetworkException {
        // A new client is made for each call, and the finally block below shuts its connection
        // manager down, so no connection is reused between calls.
        HttpClient client = new DefaultHttpClient(httpParameters);
        registerHttps(client);
        HttpHost httpHostDestination = new HttpHost(request.getDestinationHost(), request
                .getDestinationPort(), request.getDestinationScheme());

        HttpRequestBase requestMethod;
        try {
            // Both checked exceptions from building the method are rethrown as NetworkException;
            // only the encoding one, being an IOException, is kept as the cause.
            requestMethod = request.getRequestParams().getMethod().apacheInstance();
            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : request.getRequestParams().getParams().entrySet()) {
                parameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            fillParams(request, requestContent, requestMethod, parameters);
        } catch (URISyntaxException e) {
            throw new NetworkException("The request to server can not be formed. The parameters is wrong.");
        } catch (UnsupportedEncodingException e) {
            throw new NetworkException("The request to server can not be formed. The encoding is not supported", e);
        }

        // setHeader replaces any header of that name, so this value takes the place of the
        // Content-Type that fillParams set for a POST.
        requestMethod.setHeader("Content-Type",
                request.getRequestParams().getContentType());

        requestMethod.setHeader("X-Requested-With", "XMLHttpRequest");

        // For getBytes() of 1024 the header is "Range: bytes=1024-", which asks for the body from
        // that offset to the end; zero or a negative value sends no Range.
        long bytes = request.getRequestParams().getBytes();
        if (bytes > 0) {
            requestMethod.addHeader("Accept-Ranges", "bytes");
            requestMethod.addHeader("Range", "bytes=" + String.valueOf(bytes) + "-");
        }
        try {
            HttpResponse httpResponse = execute(client, httpHostDestination, requestMethod);
            if (httpResponse == null) {
                throw new NetworkException("Bad response. HTTPResponse is NULL.");
            }

            // Runs before the entity is touched, so a rejected status throws without calling
            // decodeEntity or getResult.
            checkRequestCode(httpResponse);

            HttpEntity entity = httpResponse.getEntity();
            logHeaders(httpResponse);

            try {
                // A 200 carries the whole body, so the offset counts only for a 206.
                request.decodeEntity(entity, httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT ? bytes : 0);
            } catch (IOException ex) {
                throw new NetworkException("Failed to decode data", ex);
            }
        } finally {
            // Also runs when the status check or decoding throws; the entity's stream belongs to
            // this connection and cannot be read after shutdown.
            client.getConnectionManager().shutdown();
        }

        // May be null, since the interface marks getResult as nullable.
        return request.getResult();
    }

    /**
     * Android's own SSLSocketFactory (it checks the certificate and the host name) hides the
     * library's, which the default https scheme expects; so https takes it as a socket factory.
     */
    public static void registerHttps(HttpClient client) {
        // Registering under the name https replaces any scheme of that name already in the
        // registry, and makes 443 its default port.
        client.getConnectionManager().getSchemeRegistry().register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    }

    /**
     * Writes under the tag DEBUG, one line per response header.
     */
    private static void logHeaders(HttpResponse httpResponse) {
        Log.d("DEBUG","Headers = ");
        for (Header header : httpResponse.getAllHeaders()) {
            Log.d("DEBUG", "Header: " + header.getName() + " = " + header.getValue());
        }
    }

    /**
     * Any exception from execute, checked or not, is logged and turned into a
     * ConnectionNotAvailableException without the original as its cause.
     */
    private static HttpResponse execute(HttpClient client, HttpHost httpHostDestination,
                                        HttpRequestBase requestMethod) throws ConnectionNotAvailableException {
        HttpResponse httpResponse;
        try {
            Log.d(LOG_TAG, "Request " + requestMethod.getURI());
            httpResponse = client.execute(httpHostDestination, requestMethod);
        } catch (Exception e) {
            Log.e(LOG_TAG,e.getMessage(),e);
            throw new ConnectionNotAvailableException();
        }
        return httpResponse;
    }

    /**
     * fill parameters in entity if this is POST
     * or in url of request for any other method
     */
    private static <T> void fillParams(HTTPRequest<T> request,  String requestContent, HttpRequestBase requestMethod,
                                       ArrayList<NameValuePair> parameters) throws URISyntaxException, UnsupportedEncodingException {
        // Parameters are UTF-8 encoded once and used only as the query string of methods other
        // than POST.
        String formattedParams = URLEncodedUtils.format(parameters, "utf-8");
        // For parameters a=1 and b="x y" the query becomes a=1&b=x+y on the request path.
        if (!(requestMethod instanceof HttpPost)) {
            // The scheme and port are the request URL's own.
            URI uri = URIUtils.createURI(request.getDestinationScheme(), request.getDestinationHost(),
                    request.getDestinationPort(), request.getDestinationPath(),
                    formattedParams, null);
            requestMethod.setURI(uri);
        } else {
            // A POST keeps the URL free of a query, because its parameters travel in the body.
            URI uri = URIUtils.createURI(request.getDestinationScheme(), request.getDestinationHost(),
                    request.getDestinationPort(), request.getDestinationPath(), null, null);
            requestMethod.setURI(uri);
            HttpPost post = (HttpPost) requestMethod;
            // When content is given, it forms the whole UTF-8 body and the form parameters are not
            // sent.
            if (requestContent != null) {
                StringEntity se = new StringEntity(requestContent,"UTF-8");
                se.setContentType("text/xml");
                requestMethod.setHeader("Content-Type","application/xml;charset=UTF-8");
                post.setEntity(se);
            } else {
                requestMethod.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            }
        }
    }

    /**
     * 416 is tested first so callers can catch RangeNotSupportedException apart from other
     * failures; only 200 and 206 pass, so 204 or 304 throw.
     */
    private static void checkRequestCode(HttpResponse httpResponse) throws NetworkException {
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
            throw new RangeNotSupportedException("Range is not supported or passed range is incorrect");
        }
        if (!(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT)) {
            throw new NetworkException("Bad response. Response code: " + statusCode);
        }
    }

}
