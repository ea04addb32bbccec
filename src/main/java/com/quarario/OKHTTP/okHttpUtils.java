/*
 * Makes blocking OkHttp calls, so they must run off the main thread. Each get and post overload
 * goes through execute. execute adds the token header when there is one, throws IOException on a
 * non-2xx status, and otherwise returns the body as a string.
 */
package com.quarario.OKHTTP;

import com.quarario.Myapplication.MyApplication;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 同步请求，返回响应体；用户的 token 放在请求头 "token" 里
 */
public class okHttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client, so every call uses the same connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String get(String url) throws IOException {
        return get(url, true);
    }

    /**
     * @param withToken false 时不带 token
     */
    public static String get(String url, boolean withToken) throws IOException {
        // Passing null instead of the token makes execute skip the header.
        return execute(new Request.Builder().url(url).get(), withToken ? MyApplication.sToken : null);
    }

    public static String post(String url, String json) throws IOException {
        // sToken is read at call time, so a token stored after login applies to every later call.
        return post(url, json, MyApplication.sToken);
    }

    public static String post(String url, String json, String token) throws IOException {
        return execute(new Request.Builder().url(url).post(RequestBody.create(JSON, json)), token);
    }

    private static String execute(Request.Builder builder, String token) throws IOException {
        // Both null and "" (the value after clearApp) send no token header.
        if (token != null && !token.isEmpty()) {
            builder.header("token", token);
        }
        Response response = client.newCall(builder.build()).execute();
        try {
            // Any non-2xx status, for example 401, becomes an IOException carrying only the code;
            // the body is not read.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            // Closing in finally releases the connection on the error path as well.
            response.close();
        }
    }
}
