/*
 * Runs HTTP requests on an AsyncTask and returns the parsed JSON through a Callback. The get, post
 * and multipart entry points reject a null Activity or URL, fill an HttpRequest and hand it to
 * httpRequest. httpRequest checks the network when an Activity is given and then starts
 * HttpAsyncTask. The task calls HttpUtils off the main thread, parses the body and sets a status
 * code, and the callback's finish receives the response on the main thread. The toList and
 * toObject helpers bind parsed JSON to bean classes and log failures instead of throwing.
 */
package app.telmevia.zhiyu.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import app.telmevia.zhiyu.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.ThreadLocalCache;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Task helper.
 *
 */
public class TaskUtils {

    private static final String TAG = TaskUtils.class.getName();

    public static void httpGet(Activity activity, String url, Callback cb) {
        httpGet(activity, url, null, cb);
    }

    public static void httpGet(Activity activity, String url, Map<String, String> params, Callback cb) {
        if (activity == null) {
            throw new NullPointerException("Activity");
        }

        if (url == null) {
            throw new NullPointerException("URL");
        }

        HttpRequest httpRequest = new TaskUtils.HttpRequest();
        httpRequest.method = HttpUtils.Method.GET;
        httpRequest.url = url;
        httpRequest.params = params;

        httpRequest(activity, httpRequest, cb);
    }

    public static void httpPost(Activity activity, String url, Map<String, String> params, Callback cb) {
        if (activity == null) {
            throw new NullPointerException("Activity");
        }

        if (url == null) {
            throw new NullPointerException("URL");
        }

        HttpRequest httpRequest = new TaskUtils.HttpRequest();
        httpRequest.method = HttpUtils.Method.POST;
        httpRequest.url = url;
        httpRequest.params = params;

        httpRequest(activity, httpRequest, cb);
    }

    public static void httpMultiPost(Activity activity, String url, Map<String, String> params, Map<String, File> files, Callback cb) {
        if (activity == null) {
            throw new NullPointerException("Activity");
        }

        if (url == null) {
            throw new NullPointerException("URL");
        }

        HttpRequest httpRequest = new TaskUtils.HttpRequest();
        httpRequest.method = HttpUtils.Method.MULTI_POST;
        httpRequest.url = url;
        httpRequest.params = params;
        httpRequest.fileParams = files;

        httpRequest(activity, httpRequest, cb);
    }

    public static void httpRequest(Activity activity, HttpRequest httpRequest, Callback cb) {
        // With a null activity the network check is skipped and the task starts directly. With no
        // network, error gets -100 at once on the caller's thread, and no request is made.
        if (activity != null && !NetworkUtils.isAvailable(activity)) {
            ToastUtils.showLong(activity, R.string.network_warning);
            // network unavailable
            cb.error(-100);
            return;
        }

        (new TaskUtils.HttpAsyncTask(cb)).execute(httpRequest);
    }

    /**
     * Returns an immutable empty list when json is null, the key is missing or parsing fails, so
     * callers must not add to it.
     */
    public static <T> List<T> toList(String key, JSONObject json, Class<T> clazz) {
        List<T> list = Collections.emptyList();

        if (json != null) {
            try {
                JSONArray array = json.getJSONArray(key);
                if (array != null) {
                    // The array is serialised and reparsed so fastjson can bind each element to
                    // clazz.
                    list = JSON.parseArray(array.toJSONString(), clazz);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return list;
    }

    /**
     * Same empty-list rule as the keyed version: a null array or a parse failure yields the
     * immutable empty list.
     */
    public static <T> List<T> toList(JSONArray array, Class<T> clazz) {
        List<T> list = Collections.emptyList();

        if (array != null) {
            try {
                list = JSON.parseArray(array.toJSONString(), clazz);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return list;
    }

    /**
     * Returns null when json is null, the key is missing or conversion fails; failures are only
     * logged.
     */
    public static <T> T toObject(String key, JSONObject json, Class<T> clazz) {
        T t = null;

        if (json != null) {
            try {
                t = json.getObject(key, clazz);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return t;
    }

    /**
     * Converts the whole object by serialising and reparsing it; a null argument or a failure
     * gives null.
     */
    public static <T> T toObject(JSONObject json, Class<T> clazz) {
        T t = null;

        if (json != null) {
            try {
                t = JSON.parseObject(json.toJSONString(), clazz);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return t;
    }

    /**
     * finish receives every task result, including failures marked in the response code. In this
     * class, error is called only with -100, when the network is unavailable.
     */
    public interface Callback {
        void finish(HttpResponse response);
        void error(int error);
    }

    /**
     * fileParams is read only for MULTI_POST; method selects the HttpUtils call.
     */
    public static class HttpRequest {
        public String url;
        public Map<String, String> params;
        public Map<String, File> fileParams;
        public HttpUtils.Method method;
    }

    /**
     * code stays 200 when the body parsed or was null. It becomes -1 when the parsed text contains
     * error_code, and -2 when an exception was thrown; that exception is kept in exception.
     */
    public static class HttpResponse {
        public String url;
        public Object object;
        public Exception exception;
        public int code = 200;

        @Override
        public String toString() {
            return "HttpResponse{" +
                    "url='" + url + '\'' +
                    ", object=" + object +
                    ", exception=" + exception +
                    ", code=" + code +
                    '}';
        }
    }

    static class HttpAsyncTask extends AsyncTask<HttpRequest, Void, HttpResponse> {

        private Callback callback;

        public HttpAsyncTask(Callback cb) {
            this.callback = cb;
        }

        @Override
        protected HttpResponse doInBackground(HttpRequest... params) {
            // Only the first request is handled.
            HttpRequest httpRequest = params[0];
            HttpResponse response =  new HttpResponse();
            response.url = httpRequest.url;

            try {
                byte[] bytes = null;

                // A method outside these three branches leaves bytes null, so the response comes
                // back with code 200 and a null object.
                if (httpRequest.method == HttpUtils.Method.GET) {
                    bytes = HttpUtils.get(httpRequest.url, httpRequest.params);
                } else if (httpRequest.method == HttpUtils.Method.POST) {
                    bytes = HttpUtils.post(httpRequest.url, httpRequest.params);
                } else if (httpRequest.method == HttpUtils.Method.MULTI_POST) {
                    bytes = HttpUtils.multiPost(httpRequest.url, httpRequest.params, httpRequest.fileParams);
                }

                if (bytes != null) {
                    // The bytes are decoded as UTF-8 and parsed with the default features.
                    response.object = JSON.parse(bytes, 0, bytes.length, ThreadLocalCache.getUTF8Decoder(), JSON.DEFAULT_PARSER_FEATURE);

                    // server reported an error in the body
                    if (response.object.toString().contains("error_code")) {
                        // The whole serialised text is searched, so error_code anywhere, even
                        // nested, gives -1 while the parsed object stays set.
                        response.code = -1;
                    }
                }
            } catch (Exception e) {
                response.code = -2;
                response.exception = e;
            }

            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // Runs on the main thread, so finish may update views directly.
            callback.finish(response);
        }

    }

}
