package com.telnelor.network;

import android.util.Log;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter factory that turns an empty response body into null instead of letting Gson
 * fail on it with an EOF error. ApiClient adds it before GsonConverterFactory; every non-empty body
 * is handed on to the next converter that accepts the type, which is Gson's.
 */
public class NullOnEmptyConverterFactory extends Converter.Factory {
    private static final String TAG = "NullOnEmptyConverter";

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        final Converter<ResponseBody, Object> delegate =
                retrofit.nextResponseBodyConverter(this, type, annotations);
        return body -> {
            if (isEmpty(body)) {
                Log.d(TAG, "Empty response body for " + type + ", returning null");
                body.close();
                return null;
            }
            return delegate.convert(body);
        };
    }

    /**
     * A declared length of 0 is empty. A body of unknown length (chunked, -1) is empty when its
     * source ends before the first byte; the byte read to find out stays in the source's buffer,
     * so the delegate still sees the whole body.
     */
    private static boolean isEmpty(ResponseBody body) throws IOException {
        long length = body.contentLength();
        if (length == 0) {
            return true;
        }
        if (length > 0) {
            return false;
        }
        return body.source().exhausted();
    }
}
