/*
 * String helper that takes the local file name from a download URL.
 */
package com.zm.ccupdate;

public class ZUpdateUtils {

    /**
     * 下载地址里的文件名：最后一个 / 之后、? 之前的部分
     */
    public static String parseFilename(String url) {
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
