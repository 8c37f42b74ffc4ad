/*
 * Builds a query string from params, sends a GET request, reads the whole body as UTF-8 text and
 * disconnects afterwards.
 */
package com.zaltaro.exitpop.request;

import com.zaltaro.exitpop.data.StreamUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 以 GET 请求 url，参数放在查询串中，返回应答文本
 */
public class HttpClient2 {
  private final int timeout;

  public HttpClient2(int timeout) {
    this.timeout = timeout;
  }

  public String request(String url, HashMap params) throws IOException {
    StringBuilder query = new StringBuilder();
    Iterator it = params.keySet().iterator();
    while (it.hasNext()) {
      Object key = it.next();
      // "?" goes before the first pair and "&" between pairs, in HashMap order; e.g. a=1 and b="x
      // y" give ?a=1&b=x+y.
      query.append(query.length() == 0 ? "?" : "&");
      query.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=');
      query.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
    }
    // The query is appended directly, so url must not already carry one.
    HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
    conn.setConnectTimeout(timeout);
    conn.setReadTimeout(timeout);
    try {
      // An error status such as 404 makes getInputStream throw to the caller; disconnect runs
      // either way.
      return new String(StreamUtils.readAllBytes(conn.getInputStream()), "UTF-8");
    } finally {
      conn.disconnect();
    }
  }
}
