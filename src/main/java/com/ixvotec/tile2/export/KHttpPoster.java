/*
 * Sends a multipart/form-data POST that is built by hand: each text parameter and then each
 * FormFile becomes one part, each part is preceded by the fixed boundary, and a closing boundary
 * follows the last part. The server's reply body is read in full and returned as a string. Any
 * failure prints the error and yields an empty string. Streams are closed in finally through
 * closeQuietly.
 */
package com.ixvotec.tile2.export;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class KHttpPoster {

    // 首先设置正确的边界
    private static final String BOUNDARY = "---------" + "7d4a6d158c9"; // 数据分隔线
    /**
     * Multipart headers and separators use CRLF line endings.
     */
    private static final String LINEND = "\r\n";
    /*
     * 上传文件到服务器
     */
    public static String post(String urlPath, Map<String, String> params,
                              FormFile[] files) {
        DataOutputStream outStream = null;
        InputStream inStream = null;
        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
            conn.setDoInput(true);  
            conn.setDoOutput(true);  
            conn.setUseCaches(false);  
            // Connecting may take up to 10 s and each read up to 20 s; a timeout throws and ends
            // in the catch.
            conn.setConnectTimeout(10000);   
            conn.setReadTimeout(20000);  
            conn.setRequestMethod("POST");  
            conn.setRequestProperty("connection", "Keep-Alive");  
            conn.setRequestProperty("Charsert", "UTF-8");  
            conn.setRequestProperty("Content-Type", "multipart/form-data"+ "; boundary=" + BOUNDARY);
            
            // All request properties have to be set before this point, because opening the output
            // stream starts the request.
            outStream = new DataOutputStream(conn.getOutputStream());  
            // 上传的表单参数部分
            Iterator<String> iterator = params.keySet().iterator();
            // params must be non-null because its key set is read just above. Each entry is
            // written as a boundary line, a disposition line naming the key, a blank line, the
            // value, and then CRLF.
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = params.get(key);
                outStream.writeBytes(
                    "--" + BOUNDARY + LINEND);
                outStream.writeBytes("Content-Disposition: form-data; " + "name=\"" + key + "\"" + LINEND);
                outStream.writeBytes(LINEND);  
                // writeBytes keeps only the low byte of each char, so keys and header text need to
                // be ASCII; only the value is encoded as UTF-8 here.
                outStream.write(value.getBytes("UTF-8"));  
                outStream.writeBytes(LINEND);

            }
            // 上传文件部分
            if(files != null)
                for (FormFile file : files) {
                    if(file == null) continue;
                    outStream.writeBytes(
                        "--" + BOUNDARY + LINEND);
                    outStream.writeBytes("Content-Disposition: form-data; " + "name=\"" + file.getFormName() + "\"; filename=\"" + file.getFileName() + "\"" + LINEND);
                    outStream.writeBytes("Content-Type: application/octet-stream");
                    outStream.writeBytes(LINEND);
                    outStream.writeBytes(LINEND);
                    // getData returns null when the file cannot be read; write(null) then throws,
                    // which leads to the catch and the empty-string result.
                    outStream.write(file.getData());
                    outStream.writeBytes(LINEND);
                }  
                // 请求结束标志  
                outStream.writeBytes(
                    "--" + BOUNDARY + "--" + LINEND);
                outStream.flush();
                // 读取响应内容
                inStream = conn.getInputStream();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int l;
                byte[] buffer = new byte[1024];
                // The whole response is buffered before returning, and stream.toString decodes it
                // with the platform default charset.
                while((l = inStream.read(buffer,0,1024))!=-1){
                    stream.write(buffer, 0, l);
                }
                outStream.close();
                inStream.close();     
                return stream.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(outStream);
            closeQuietly(inStream);
        }
        return "";
    }

    /**
     * Closes the stream if one is present and ignores any IOException, so cleanup in finally never
     * replaces the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
