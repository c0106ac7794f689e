/*
 * Base class for RoboSpice requests run through Google HTTP Client. It reads the API base URL from
 * the api_url string resource at construction, and subclasses append endpoint paths to it.
 */
package com.garveria.memegenerator.requests;

import android.content.Context;

import com.garveria.memegenerator.R;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;

public abstract class BaseRequest<T> extends GoogleHttpClientSpiceRequest<T> {

    protected String apiUrl;

    public BaseRequest(Context context, Class resultType) {
        super(resultType);
        apiUrl = context.getResources().getString(R.string.api_url);
    }
}
