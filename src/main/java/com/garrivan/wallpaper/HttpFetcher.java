package com.garrivan.wallpaper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.InputStreamEntity;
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
      StringBuilder query = new StringBuilder(url);
      for (NameValuePair param : params) {
        query.append(query.length() == url.length() ? '?' : '&').append(URLEncoder.encode(param.getName(), "UTF-8"))
                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
      int status = connection.getResponseCode();
      BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
      InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      if (body != null) {
        response.setEntity(new InputStreamEntity(body, connection.getContentLengthLong()));
      }
      return response;
    } catch (IOException e) {
      GarrivanUtils.logErrorMessage("fetch " + url + ": " + e);
      return null;
    }
  }
}
