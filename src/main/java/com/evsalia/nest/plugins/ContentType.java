/*
 * Maps a file to a MIME type string. It first asks the platform's file-name map, then falls back
 * to a small extension table filled once in the static block, and reports anything still unknown
 * as a generic binary type.
 */
package com.evsalia.nest.plugins;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * リクエストされたファイルのコンテントタイプを取得する。
 */
public class ContentType {

  private static HashMap<String, String> map = new HashMap<String, String>();

  static {
    // プロジェクトで必要であれば、
    // ここに新しいContentTypeを追加する。
    map.put("html", "text/html");
    map.put("htm", "text/html");
    map.put("txt", "text/plain");
    map.put("js", "application/javascript");
    map.put("css", "text/css");
    map.put("ico", "image/x-icon");
    map.put("json", "application/json");
    map.put("vcf", "text/vcard");
    map.put("xml", "text/xml");
    map.put("xsl", "text/xsl");
  }

  /**
   * コンテントタイプを取得する。
   * 
   * @param file ファイル
   * @return コンテントタイプ
   */
  public static String getContentType(File file) {
    String contenttype;
    String name = file.getName().toLowerCase();
    contenttype = URLConnection.getFileNameMap().getContentTypeFor(name);
    if (contenttype == null) {
      // The last dot decides the extension, so "app.min.js" looks up "js"; a name without a dot
      // skips the table.
      int index = name.lastIndexOf('.');
      if (index > -1) {
        contenttype = map.get(name.substring(index + 1).toLowerCase());
      }
    }
    if (contenttype == null) {
      contenttype = "application/octet-stream";
    }
    return contenttype;
  }

}
