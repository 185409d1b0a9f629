// Stand-in for the game platform's HttpUtil: a GET with java.net, the body as a String.
package com.hangame.hsp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;

public class HttpUtil {
   public enum ResponseType { STRING }

   public static class HttpResult {
      private final int mStatusCode;
      private final Object mContent;

      HttpResult(int statusCode, Object content) {
         mStatusCode = statusCode;
         mContent = content;
      }

      public int getStatusCode() {
         return mStatusCode;
      }

      public Object getContent() {
         return mContent;
      }
   }

   /** Null when no connection can be made. */
   public static HttpResult queryRESTUrlWithGET(String url, List<NameValuePair> header, ResponseType type) {
      try {
         HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
         for(NameValuePair pair : header) {
            conn.setRequestProperty(pair.getName(), pair.getValue());
         }
         int status = conn.getResponseCode();
         InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
         if(in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            in = new GZIPInputStream(in);
         }
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         if(in != null) {
            in.transferTo(body);
            in.close();
         }
         return new HttpResult(status, body.toString(StandardCharsets.UTF_8));
      } catch (IOException e) {
         Log.d("HttpUtil", "GET " + url + " : " + e);
         return null;
      }
   }
}
