/*
 * Declares the Retrofit endpoints of the radio backend. Each method returns an unexecuted Call
 * whose body is wrapped in RecordResponse and carries one station or podcast, a list of
 * now-playing audio or podcasts, or a feedback result. Relative paths resolve against the Retrofit
 * base URL.
 */
package ru.fenledor.record.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.fenledor.record.models.AudioResponse;
import ru.fenledor.record.models.FeedbackResponse;
import ru.fenledor.record.models.PodcastResponse;
import ru.fenledor.record.models.RecordResponse;
import ru.fenledor.record.models.StationResponse;

public interface RRApi {

    /**
     * Only this request adds the os query value and the custom user-agent header; prefix picks the
     * station.
     */
    @GET("station/?os=android")
    @Headers("X-User-Agent: android/radiorecorddark")
    Call<RecordResponse<StationResponse>> getStation(@Query("prefix") String prefix);

    @GET("stations/now/")
    Call<RecordResponse<List<AudioResponse>>> getStationsNow();

    @GET("podcasts/")
    Call<RecordResponse<List<PodcastResponse>>> getPodcasts();

    @GET("podcast/")
    Call<RecordResponse<PodcastResponse>> getPodcast(@Query("id") long id);

    /**
     * The three fields are sent form-encoded in the POST body.
     */
    @FormUrlEncoded
    @POST("feedback/")
    Call<RecordResponse<FeedbackResponse>> postMessage(@Field("prefix") String prefix, @Field("message") String message, @Field("phone") String phone);
}
