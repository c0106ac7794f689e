/*
 * Fetches the list of background images for one locale from the API as a RoboSpice request. The
 * URL is built once in the constructor, and the JSON reply is parsed into BackgroundImages.
 */
package com.garveria.memegenerator.requests;

import android.content.Context;

import com.garveria.memegenerator.models.BackgroundImages;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;

public class BackgroundImagesRequest extends BaseRequest<BackgroundImages> {

    private String url;

    public BackgroundImagesRequest(Context context, String locale) {
        super(context, BackgroundImages.class);
        // The super constructor has already read apiUrl, so it is usable here; for example, locale
        // "en" appends "/background_images.json?locale=en" to it.
        url = apiUrl + "/background_images.json?locale=" + locale;
    }

    @Override
    public BackgroundImages loadDataFromNetwork() throws IOException {
        HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(url));
        // parseAs below uses this parser to map the JSON body onto BackgroundImages.
        request.setParser(new GsonFactory().createJsonObjectParser());
        HttpResponse response = request.execute();
        return response.parseAs(BackgroundImages.class);
    }

}
