package com.garrivan.wallpaper;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicHttpResponse;

/**
 * HTTP requests of the sources that read from a server, made with HttpURLConnection and handed
 * back as org.apache.http responses.
 */
public class HttpFetcher {

  /**
   * GETs url with params as its query string. The body is the response's entity (the error body
   * on a 4xx/5xx status); null when the server can't be reached.
   */
  public static HttpResponse fetch(String url, List<NameValuePair> params) {
    try {
      String query = encode(params);
      return respond((HttpURLConnection) new URL(query.isEmpty() ? url : url + '?' + query).openConnection());
    } catch (IOException e) {
      GarrivanUtils.logErrorMessage("fetch " + url + ": " + e);
      return null;
    }
  }

  /** POSTs params form-encoded to url; the response as fetch gives it, null when unreachable. */
  public static HttpResponse post(String url, List<NameValuePair> params) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setDoOutput(true);
      connection.getOutputStream().write(encode(params).getBytes("UTF-8"));
      return respond(connection);
    } catch (IOException e) {
      GarrivanUtils.logErrorMessage("post " + url + ": " + e);
      return null;
    }
  }

  /** GETs url with the given User-Agent: the body's bytes, null on a status other than 2xx. */
  public static byte[] fetchBytes(URL url, String agent) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("User-Agent", agent);
    return connection.getResponseCode() < 300 ? readAll(connection.getInputStream()) : null;
  }

  /** Sends params in the query with the given method: the body as text, also on an error status. */
  public static String requestText(String url, String method, Bundle params) throws IOException {
    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    for (String key : params.keySet()) {
      pairs.add(new BasicNameValuePair(key, params.getString(key)));
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url + '?' + encode(pairs)).openConnection();
    connection.setRequestMethod(method);
    InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    return new String(readAll(body), "UTF-8");
  }

  private static String encode(List<NameValuePair> params) throws IOException {
    StringBuilder query = new StringBuilder();
    for (NameValuePair param : params) {
      query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8"))
              .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
    }
    return query.toString();
  }

  private static HttpResponse respond(HttpURLConnection connection) throws IOException {
    int status = connection.getResponseCode();
    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
    InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    if (body != null) {
      response.setEntity(new InputStreamEntity(body, connection.getContentLengthLong()));
    }
    return response;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
