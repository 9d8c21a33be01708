/*
 * Blocking HTTP helpers built on HttpURLConnection. The get, post and multiPost methods open a
 * connection through createConnection, write any body, read the reply through getBytes and then
 * disconnect. Form bodies come from getRequestData. Multipart bodies come from getMultiRequestData
 * and getMultiRequestFileData, all framed by the same fixed boundary. Replies are returned as raw
 * bytes whatever the status, so callers judge success from the content. IS_DEBUG is the only
 * mutable shared state, and it gates showLog; getFileFromServer separately streams a download into
 * app storage while driving a progress dialog.
 */
package app.telmevia.zhiyu.util;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class HttpUtils {

    /** When true, every reply is logged whole, with the accounts and tokens it carries. */
    public static boolean IS_DEBUG = false;

    public static final String DEFAULT_CHARSET = "UTF-8";
    private static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_HTTP_READ_TIMEOUT = 60000;
    /**
     * Separates multipart parts: each part begins with "--" + BOUNDARY + CRLF and the body ends
     * with "--" + BOUNDARY + "--", so this marker must not occur inside any part's bytes.
     */
    private static final String BOUNDARY = "***simplexwork***";
    private static final String HYPHENS = "--";
    private static final String CRLF = "\r\n";

    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Percent-encodes the URL before parsing it, so callers may pass spaces or non-ASCII text; the
     * connection comes back with the 10 s connect and 60 s read timeouts but unopened, leaving
     * method, headers and connect() to the caller.
     */
    public static HttpURLConnection createConnection(String url) throws IOException {
        String encodeURL = Uri.encode(url, ALLOWED_URI_CHARS);
        HttpURLConnection conn = (HttpURLConnection) new URL(encodeURL).openConnection();
        conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        return conn;
    }

    /**
     * Reads until read() returns -1 and returns every byte read; a null stream yields an empty
     * array, and the stream itself is not closed here.
     */
    private static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // getErrorStream() gives null for an error status without a body
        if (inputStream == null) {
            return byteBuffer.toByteArray();
        }
        int nextByte = -1;
        while ((nextByte = inputStream.read()) != -1) {
            byteBuffer.write(nextByte);
        }
        byte[] data = byteBuffer.toByteArray();
        byteBuffer.close();
        return data;
    }


    public enum Method {
        GET("GET"),
        POST("POST"),
        MULTI_POST("MULTI_POST");

        public String value;

        Method(String value) {
            this.value = value;
        }
    }

    public static byte[] get(String url) throws IOException {
        return get(url, null);
    }

    /**
     * Sends a GET with params appended as a URL-encoded query and returns the reply body whatever
     * the status; a null map leaves the URL unchanged.
     */
    public static byte[] get(String url, Map<String, String> params) throws IOException {
        if (params != null) {
            String data = getRequestData(params);
            if (url.contains("?")) {
                url += "&" + data;
            } else {
                url += "?" + data;
            }
        }
        HttpURLConnection urlConnection = createConnection(url);
        urlConnection.connect();
        byte[] data;
        // Only 200 reads the normal body; every other code, other 2xx included, reads the error
        // stream, which is null when the server reported no error, so getBytes then returns an
        // empty array.
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            data = getBytes(urlConnection.getInputStream());
        } else {
            data = getBytes(urlConnection.getErrorStream());
        }
        urlConnection.disconnect();
        showLog(1, url, null, data);
        return data;
    }

    /**
     * Sends params as a form-urlencoded POST body and returns the reply bytes for any status;
     * params must be non-null and non-empty, since getRequestData iterates it and trims its last
     * character.
     */
    public static byte[] post(String url, Map<String, String> params) throws IOException {
        byte[] data;
        HttpURLConnection urlConnection = createConnection(url);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod(Method.POST.value);
        urlConnection.setRequestProperty("Charset", DEFAULT_CHARSET);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String dataString = getRequestData(params);
        Log.v("post", dataString);
        Log.d("HttpUtils", "URL=" + url + " data=" + dataString);
        // length() counts chars and writeBytes below sends one byte per char; values are
        // URL-encoded to ASCII, so the header matches the body as long as the keys are ASCII too.
        urlConnection.setRequestProperty("Content-Length", "" + dataString.length());
        urlConnection.connect();
        DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
        out.writeBytes(dataString);
        out.flush();
        out.close();
        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            data = getBytes(urlConnection.getInputStream());
        } else {
            data = getBytes(urlConnection.getErrorStream());
        }
        urlConnection.disconnect();
        showLog(2, url, params, data);
        return data;
    }

    /**
     * Uploads text fields and files as multipart/form-data: a leading CRLF, the text parts, the
     * file parts, then the closing delimiter. Both maps must be non-null, and unlike get and post
     * the reply is not passed to showLog.
     */
    public static byte[] multiPost(String url, Map<String, String> params, Map<String, File> files) throws IOException {
        byte[] data;
        HttpURLConnection urlConnection = createConnection(url);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod(Method.POST.value);
        urlConnection.setRequestProperty("Charset", DEFAULT_CHARSET);
        urlConnection.setRequestProperty("Connection", "Keep-Alive");

        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        urlConnection.connect();
        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

        dos.writeBytes(CRLF);
        String dataString = getMultiRequestData(params);
        Log.v("multiPost", dataString);

        dos.write(dataString.getBytes(DEFAULT_CHARSET));

        byte[] requestData = getMultiRequestFileData(files);
        dos.write(requestData);
        dos.writeBytes(HYPHENS + BOUNDARY + HYPHENS);
        dos.flush();
        dos.close();

        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            data = getBytes(urlConnection.getInputStream());
        } else {
            data = getBytes(urlConnection.getErrorStream());
        }
        urlConnection.disconnect();
        return data;
    }

    /**
     * Same body layout as the map-based multiPost, but with exactly one file part whose field
     * name, filename and bytes come from the caller, so nothing is read from disk.
     */
    public static byte[] multiPost(String url, Map<String, String> params, String fileKey, String fileName, byte[] content) throws IOException {
        byte[] data;
        HttpURLConnection urlConnection = createConnection(url);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod(Method.POST.value);
        urlConnection.setRequestProperty("Charset", DEFAULT_CHARSET);
        urlConnection.setRequestProperty("Connection", "Keep-Alive");

        urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        urlConnection.connect();
        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());

        dos.writeBytes(CRLF);
        String dataString = getMultiRequestData(params);

        dos.write(dataString.getBytes(DEFAULT_CHARSET));

        dos.writeBytes(HYPHENS + BOUNDARY + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + fileKey + "\" ;filename=\""
                + fileName + "\"" + CRLF);
        dos.writeBytes(CRLF);
        dos.write(content);
        dos.writeBytes(CRLF);
        dos.writeBytes(HYPHENS + BOUNDARY + HYPHENS);

        dos.flush();
        dos.close();

        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            data = getBytes(urlConnection.getInputStream());
        } else {
            data = getBytes(urlConnection.getErrorStream());
        }
        urlConnection.disconnect();
        return data;
    }


    /**
     * Builds "k1=v1&k2=v2" in the map's iteration order; values are URL-encoded as UTF-8, with a
     * space becoming +, while keys are appended as they are.
     */
    private static String getRequestData(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder encodeParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodeParams.append(entry.getKey());
            encodeParams.append("=");
            encodeParams.append(URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET));
            encodeParams.append("&");
        }
        // Drops the & left after the last pair; with an empty map the builder is empty and
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        encodeParams.deleteCharAt(encodeParams.length() - 1);
        return encodeParams.toString();
    }

    /**
     * Each entry becomes one part: boundary line, Content-Disposition naming the key, a UTF-8
     * text/plain type, a blank line, then the raw value and CRLF. An empty map gives an empty
     * string, leaving only file parts.
     */
    private static String getMultiRequestData(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder encodeParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodeParams.append(HYPHENS).append(BOUNDARY).append(CRLF);
            encodeParams.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF);
            encodeParams.append("Content-Type: text/plain; charset=UTF-8" + CRLF);
            encodeParams.append(CRLF);
            encodeParams.append(entry.getValue()).append(CRLF);
        }

        return encodeParams.toString();
    }

    /**
     * Builds every file part in memory in the map's iteration order, with each file's own name as
     * filename, so the returned array holds all the files' bytes at once.
     */
    private static byte[] getMultiRequestFileData(Map<String, File> files) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteBuffer);

        try {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                dos.writeBytes(HYPHENS + BOUNDARY + CRLF);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\" ;filename=\""
                        + file.getName() + "\"" + CRLF);
                dos.writeBytes(CRLF);
                FileInputStream fis = new FileInputStream(file);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int count = -1;
                while ((count = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, count);
                }
                fis.close();
                dos.writeBytes(CRLF);
            }
            dos.flush();
            return byteBuffer.toByteArray();
        } finally {
            try {
                byteBuffer.close();
            } catch (IOException e) {
                //do nothing
            }
        }
    }

    /**
     * Does nothing unless IS_DEBUG is set; flag 1 formats a GET line, flag 2 a POST line with
     * params, and any other flag logs nothing. Reply bytes are decoded with the platform default
     * charset.
     */
    private static void showLog(int flag, String url, Map<String, String> params, byte[] data) {
        if (IS_DEBUG) {
            switch (flag) {
                case 1:
                    Log.d("HttpUtils GET", "URL=" + url + " response = " + new String(data));
                    break;
                case 2:
                    Log.d("HttpUtils POST", "URL=" + url + "params=" + params + " response = " + new String(data));
                    break;
            }
        }
    }

    /**
     * Downloads path into updata.apk in the app's files directory, setting pd's progress to the
     * running byte total, and returns that File. When external storage is not mounted nothing is
     * fetched and null is returned.
     */
    public static File getFileFromServer(String path, ProgressDialog pd) throws IOException {
        // 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        File file = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            URL url = null;
            try {
                url = new URL(path);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a 5 s connect timeout is set here; the getContentLength call that follows opens
            // the connection and gives -1 when the server sends no length.
            conn.setConnectTimeout(5000);
            // 获取到文件的大小
            pd.setMax(conn.getContentLength());
            InputStream is = null;
            FileOutputStream fos = null;
            BufferedInputStream bis = null;

            try {
                is = conn.getInputStream();
                file = new File(pd.getContext().getFilesDir(), "updata.apk");
                if (IS_DEBUG)
                    Log.d("HttpUtils File download", file.getPath() + file.getName());
                fos = new FileOutputStream(file);
                bis = new BufferedInputStream(is);
                byte[] buffer = new byte[1024];
                int len;
                int total = 0;
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    // 获取当前下载量
                    pd.setProgress(total);
                }
                // private to the app; the package installer only needs to read it
                file.setReadable(true, false);
            } catch (FileNotFoundException e) {
                // A FileNotFoundException, which getInputStream raises for a 404 among others, is
                // only printed, and the File object is still returned; other I/O errors are
                // rethrown after finally closes the streams.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }
            }
        }
        return file;
    }
}
