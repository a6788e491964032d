/*
 * Provides one shared Retrofit-based gateway to the board's REST server, with one method for each
 * endpoint. The private constructor calls initRetrofit. initRetrofit builds a Gson with a fixed
 * date pattern, an OkHttp client with an in-memory cookie store and three interceptors, and the
 * Retrofit object that every endpoint method reaches through dieselAPI(). The headers on each
 * request come from DataStorage.shared at send time, so a new token or uuid applies to the next
 * request without rebuilding anything. Most endpoint methods enqueue the call with the caller's
 * callback; many also return that Call so the caller can cancel it, and the three check methods
 * return an unstarted Call instead. isSmsLimitReached reads one flag from either a success or an
 * error response, using the same Gson converter.
 */
package io.meldatix.dieselmobile.utils;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.meldatix.dieselmobile.BuildConfig;
import io.meldatix.dieselmobile.models.AdModel;
import io.meldatix.dieselmobile.models.CommentModel;
import io.meldatix.dieselmobile.models.NotificationSettingsModel;
import io.meldatix.dieselmobile.models.ProfileModel;
import io.meldatix.dieselmobile.models.TopicField;
import io.meldatix.dieselmobile.models.requests.AddMemberRequest;
import io.meldatix.dieselmobile.models.requests.AttachmentRequest;
import io.meldatix.dieselmobile.models.requests.ChangePasswordRequest;
import io.meldatix.dieselmobile.models.requests.CheckEmailRequest;
import io.meldatix.dieselmobile.models.requests.CheckMobileRequest;
import io.meldatix.dieselmobile.models.requests.CheckUsernameRequest;
import io.meldatix.dieselmobile.models.requests.ConfirmNumberRequest;
import io.meldatix.dieselmobile.models.requests.ConfirmPasswordRequest;
import io.meldatix.dieselmobile.models.requests.ConfirmRequest;
import io.meldatix.dieselmobile.models.requests.ContentRequest;
import io.meldatix.dieselmobile.models.requests.CreateTopicRequest;
import io.meldatix.dieselmobile.models.requests.DemirSettingsRequest;
import io.meldatix.dieselmobile.models.requests.FeedbackMessageRequest;
import io.meldatix.dieselmobile.models.requests.FiltersRequest;
import io.meldatix.dieselmobile.models.requests.FindPostPageRequest;
import io.meldatix.dieselmobile.models.requests.GetForumRequest;
import io.meldatix.dieselmobile.models.requests.GetTopicRequest;
import io.meldatix.dieselmobile.models.requests.LoginRequest;
import io.meldatix.dieselmobile.models.requests.PrivateMessageRequest;
import io.meldatix.dieselmobile.models.requests.RegistrationRequest;
import io.meldatix.dieselmobile.models.requests.ResendCodeToEmailRequest;
import io.meldatix.dieselmobile.models.requests.ResendSmsRequest;
import io.meldatix.dieselmobile.models.requests.SearchRequest;
import io.meldatix.dieselmobile.models.requests.SearchUserRequest;
import io.meldatix.dieselmobile.models.requests.SendTokenRequest;
import io.meldatix.dieselmobile.models.requests.ServiceInfoResponse;
import io.meldatix.dieselmobile.models.requests.ServiceTopicRequest;
import io.meldatix.dieselmobile.models.requests.ToggleNotificationsRequest;
import io.meldatix.dieselmobile.models.requests.UserActivityPageRequest;
import io.meldatix.dieselmobile.models.requests.VersionInfoRequest;
import io.meldatix.dieselmobile.models.responses.AnnounceResponse;
import io.meldatix.dieselmobile.models.responses.AvatarUploadResponse;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.models.responses.CommentResponse;
import io.meldatix.dieselmobile.models.responses.ConfirmResponse;
import io.meldatix.dieselmobile.models.responses.CreateTopicResponse;
import io.meldatix.dieselmobile.models.responses.DemirResponseModel;
import io.meldatix.dieselmobile.models.responses.FindPostPageResponse;
import io.meldatix.dieselmobile.models.responses.ForumsResponse;
import io.meldatix.dieselmobile.models.responses.LoginResponse;
import io.meldatix.dieselmobile.models.responses.MailMessagesResponse;
import io.meldatix.dieselmobile.models.responses.MailResponse;
import io.meldatix.dieselmobile.models.responses.MobilnikResponseModel;
import io.meldatix.dieselmobile.models.responses.NotificationSettingsResponse;
import io.meldatix.dieselmobile.models.responses.PaymentReceiptResponse;
import io.meldatix.dieselmobile.models.responses.PaymentsResponse;
import io.meldatix.dieselmobile.models.responses.PostsSearchResponse;
import io.meldatix.dieselmobile.models.responses.ProfileResponse;
import io.meldatix.dieselmobile.models.responses.RegistrationResponse;
import io.meldatix.dieselmobile.models.responses.SearchUserResponse;
import io.meldatix.dieselmobile.models.responses.SectionsResponse;
import io.meldatix.dieselmobile.models.responses.ServiceListResponse;
import io.meldatix.dieselmobile.models.responses.SubscribedForumsResponse;
import io.meldatix.dieselmobile.models.responses.SubscribedTopicsResponse;
import io.meldatix.dieselmobile.models.responses.SubscriptionResponse;
import io.meldatix.dieselmobile.models.responses.TopicResponse;
import io.meldatix.dieselmobile.models.responses.TopicsFieldsSearchResponse;
import io.meldatix.dieselmobile.models.responses.TopicsSearchResponse;
import io.meldatix.dieselmobile.models.responses.UploadFileResponse;
import io.meldatix.dieselmobile.models.responses.VersionInfoResponse;
import io.meldatix.dieselmobile.models.responses.WarningListResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("unused")
public class ApiClient {
    /**
     * Connect timeout in milliseconds: 20 * 1000 = 20000, passed with TimeUnit.MILLISECONDS, so 20
     * seconds. Only the connect phase is set here; read and write timeouts stay at OkHttp's
     * defaults.
     */
    public static final int ServerTimeoutConnectionTime = 20 * 1000;

    /**
     * Created when the class loads; the constructor is private, so callers reach every endpoint
     * through this object.
     */
    public static ApiClient instance = new ApiClient();

    /**
     * Replaced on each initRetrofit call. dieselAPI() reads it anew for every request, so calls
     * created after a re-init use the new base URL and client, while calls already created keep
     * the old ones.
     */
    public Retrofit retrofit;

    private ApiClient() {
        // Retrofit requires a base URL ending in "/" so that relative endpoint paths resolve under
        // /api/v1/. The version_info path check in the header interceptor assumes this prefix.
        initRetrofit("https://api.board.example/api/v1/");
    }

    /**
     * Can be called again to switch servers. Each call builds a new Gson, a new OkHttpClient with
     * an empty cookie store, and a new Retrofit, so cookies saved by the previous client are not
     * carried over.
     */
    public void initRetrofit(String serverUrl) {
        // SimpleDateFormat pattern: a date, a literal T, the time to seconds, then Z, which stands
        // for a numeric zone offset such as +0600. Date fields in JSON that do not match it fail
        // to parse.
        Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

        // A new client per initRetrofit call, so connection pools and cookies are not shared
        // across re-inits.
        OkHttpClient okHttpClient = okHttpClient();

        // The Gson converter handles request bodies and response bodies alike. isSmsLimitReached
        // fetches this same converter through responseBodyConverter to parse error bodies.
        retrofit = new Retrofit.Builder()
            .baseUrl(serverUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();
    }

    /**
     * Application interceptors run in the order they are added: logging, then header injection,
     * then body rebuffering, then the network. Because the logger runs first, the request it logs
     * does not yet carry the headers that the next interceptor adds.
     */
    private OkHttpClient okHttpClient(){
        final CookieJar cookieJar = new CookieJar() {
            // Keyed by host name only, and held in memory for the lifetime of this client.
            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                // put replaces the whole list for the host instead of merging. If one response
                // sets cookie A and a later one sets cookie B, only B is sent afterwards.
                cookieStore.put(httpUrl.host(), list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                List<Cookie> cookies = cookieStore.get(httpUrl.host());
                // OkHttp expects a non-null list, so a host with nothing stored gets an empty
                // list.
                return cookies != null ? cookies : new ArrayList<Cookie>();
            }
        };

        return new OkHttpClient.Builder()
            .connectTimeout(ServerTimeoutConnectionTime, TimeUnit.MILLISECONDS)
            .cookieJar(cookieJar)
            .addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Logs only the encoded path, without the query string.
                    Log.d("OkHttpClient", "intercept: " + chain.request().url().encodedPath());

                    // newBuilder copies the outgoing request, so the headers below are added on
                    // top of whatever Retrofit already set for the endpoint.
                    Request.Builder builder = chain.request().newBuilder();
                    // addHeader appends rather than replaces, so if a request already carries a
                    // header with one of these names, it is sent with both values.
                    builder.addHeader("Content-type", "application/json");
                    // Read from DataStorage.shared at send time, not when the client is built.
                    builder.addHeader("x-user-id", DataStorage.shared.uuid);
                    builder.addHeader("User-Agent", "DieselMobile Android");
                    // Compares the full encoded path exactly, trailing slash included. Only a
                    // request to /api/v1/version_info/ goes without Authorization; every other
                    // request, login and registration among them, carries the current token.
                    if (!chain.request().url().encodedPath().equals("/api/v1/version_info/"))
                        builder.addHeader("Authorization", DataStorage.shared.token);

                    Log.d("OkHttpClient", "Content-type(application/json)");
                    Log.d("OkHttpClient", "x-user-id("+ DataStorage.shared.uuid +")");
                    Log.d("OkHttpClient", "User-Agent(DieselMobile Android)");
                    // The token itself is never written to the log, only a mask in its place.
                    Log.d("OkHttpClient", "Authorization(***)");

                    // Proceeding with the rebuilt request lets the next interceptor and the
                    // network see the added headers.
                    return chain.proceed(builder.build());
                }
            })
            // Reads the whole body once and hands on a fresh copy of it
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    // string() reads the whole body into memory and closes the original source, so
                    // a large response is held fully as text before Gson sees it.
                    Response response = chain.proceed(chain.request());
                    String rawJson = response.body().string();

                    return response.newBuilder()
                        .body(ResponseBody.create(response.body().contentType(), rawJson))
                        .build();
                }
            })
            .build();
    }

    /**
     * Prefix for links to uploaded files. It is a mutable static, and getImageUri reads it on each
     * call.
     */
    public static String uploadsUrl = "https://board.example/uploads/";

    public static Uri getImageUri(String avatar) {
        // Plain concatenation with no encoding. For example, an avatar value of "x/y.png" gives
        // uploadsUrl followed by "x/y.png", and a null avatar appends the text "null".
        return Uri.parse(uploadsUrl + avatar);
    }

    /**
     * Works for both HTTP outcomes because the success body and the error body are both parsed as
     * ConfirmResponse. Any exception, such as a null body or JSON that does not parse, is caught,
     * and the method returns false.
     */
    public static <T extends ConfirmResponse> boolean isSmsLimitReached (retrofit2.Response<T> response) {
        boolean hasLimited = false;

        try {
            // isSuccessful means a 2xx status. The body is already converted into T, and since T
            // extends ConfirmResponse, it is read through that type.
            if (response.isSuccessful()) {
                ConfirmResponse responseSuccess = response.body();
                hasLimited = responseSuccess.smsLimitReached;
            } else {
                // Retrofit leaves the body of a non-2xx response unconverted. This fetches the
                // converter for ConfirmResponse from the same Retrofit object, passing an empty
                // annotation array because the method requires one. The error JSON must therefore
                // share ConfirmResponse's shape.
                Converter converter = instance.retrofit.responseBodyConverter(
                        ConfirmResponse.class, new Annotation[0]);
                ConfirmResponse errorResponse = (ConfirmResponse) converter.convert(response.errorBody());
                hasLimited = errorResponse.smsLimitReached;
            }
        } catch (Exception error) {
            // The exception is printed and not rethrown, so hasLimited keeps its false default.
            error.printStackTrace();
        }


        Log.d("!!!!!!!!!", "isSmsLimitReached: " + hasLimited);
        return hasLimited;
    }

    private DieselAPI dieselAPI() {
        // Builds a new interface proxy from the current retrofit on each call, so every endpoint
        // method follows whatever base URL initRetrofit last set.
        return retrofit.create(DieselAPI.class);
    }

    //---------- V1 ----------
    public void sendVersionInfo(VersionInfoRequest versionInfoRequest, Callback<VersionInfoResponse> callback) {
        // enqueue runs the request off the calling thread, and on Android Retrofit delivers
        // onResponse or onFailure on the main thread. The endpoint methods below follow this same
        // pattern.
        Call<VersionInfoResponse> call = dieselAPI().sendVersionInfo(versionInfoRequest);
        call.enqueue(callback);
    }

    public void sendToken(String token) {
        // Returns without sending anything when the token is null or empty, or when DataStorage
        // reports no authorized user.
        if (token == null || token.isEmpty()) return;
        if (!DataStorage.isAuthorized()) return;

        SendTokenRequest sendTokenRequest = new SendTokenRequest(token);

        Call<BaseErrorResponse> call = dieselAPI().sendToken(sendTokenRequest);
        // Both callbacks are empty, so the result is discarded: a failed send is neither retried
        // nor reported.
        call.enqueue(new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(Call<BaseErrorResponse> call, retrofit2.Response<BaseErrorResponse> response) { }

            @Override
            public void onFailure(Call<BaseErrorResponse> call, Throwable t) { }
        });
    }

    public void login(LoginRequest loginRequest, Callback<LoginResponse> callback) {
        // The response is handed straight to the caller's callback. Storing the returned token, if
        // any, is left to the caller; the header interceptor only reads DataStorage.shared.token.
        Call<LoginResponse> call = dieselAPI().login(loginRequest);
        call.enqueue(callback);
    }

    public Call<BaseErrorResponse> checkUsername(CheckUsernameRequest checkUsernameRequest) {
        // Returned without being enqueued. The caller must start it with enqueue or execute, and a
        // Call runs only once, so a retry needs clone().
        Call<BaseErrorResponse> call = dieselAPI().checkUsername(checkUsernameRequest);
        return call;
    }

    public Call<BaseErrorResponse> checkMobile(CheckMobileRequest checkMobileRequest) {
        // Same contract as checkUsername: the Call is not started here.
        Call<BaseErrorResponse> call = dieselAPI().checkMobile(checkMobileRequest);
        return call;
    }

    public Call<BaseErrorResponse> checkEmail(CheckEmailRequest checkEmailRequest) {
        // Same contract as checkUsername: the Call is not started here.
        Call<BaseErrorResponse> call = dieselAPI().checkEmail(checkEmailRequest);
        return call;
    }

    public void register(RegistrationRequest registrationRequest, Callback<RegistrationResponse> callback) {
        Call<RegistrationResponse> call = dieselAPI().register(registrationRequest);
        call.enqueue(callback);
    }
    /**
     * Reuses the registration request and response types; whatever the request carries is passed
     * to DieselAPI.profileDelete unchanged.
     */
    public void profileDelete(RegistrationRequest registrationRequest, Callback<RegistrationResponse> callback) {
        Call<RegistrationResponse> call = dieselAPI().profileDelete(registrationRequest);
        call.enqueue(callback);
    }

    public void confirm(ConfirmRequest confirmRequest, Callback<ConfirmResponse> callback) {
        // Its response type extends nothing new: it is the same ConfirmResponse that
        // isSmsLimitReached inspects, so callers can pass the Retrofit response there.
        Call<ConfirmResponse> call = dieselAPI().confirm(confirmRequest);
        call.enqueue(callback);
    }

    public void confirmPassword(ConfirmPasswordRequest confirmPasswordRequest, Callback<ConfirmResponse> callback) {
        Call<ConfirmResponse> call = dieselAPI().confirmPassword(confirmPasswordRequest);
        call.enqueue(callback);
    }

    public void resendSms(ResendSmsRequest resendSmsRequest, Callback<ConfirmResponse> callback) {
        // Returns ConfirmResponse, so a caller can check with isSmsLimitReached whether the server
        // refused to send another SMS.
        Call<ConfirmResponse> call = dieselAPI().resendSms(resendSmsRequest);
        call.enqueue(callback);
    }

    public void resendCodeToEmail(ResendCodeToEmailRequest resendCodeToEmailRequest, Callback<ConfirmResponse> callback) {
        // Shares the ConfirmResponse type with the SMS flows, although its request is a separate
        // type.
        Call<ConfirmResponse> call = dieselAPI().resendCodeToEmail(resendCodeToEmailRequest);
        call.enqueue(callback);
    }

    /**
     * Returns the Call it has already enqueued, so the caller can cancel it; a cancelled call
     * reports to onFailure.
     */
    public Call<ProfileResponse> getProfile(Callback<ProfileResponse> callback) {
        Call<ProfileResponse> call = dieselAPI().getProfile();
        call.enqueue(callback);
        return call;
    }

    public void editProfile(ProfileModel profileModel, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().editProfile(profileModel);
        call.enqueue(callback);
    }

    /**
     * Answers with ConfirmResponse, so the result can feed isSmsLimitReached like the other
     * confirmation flows.
     */
    public void changePassword(ChangePasswordRequest changePasswordRequest, Callback<ConfirmResponse> callback) {
        Call<ConfirmResponse> call = dieselAPI().changePassword(changePasswordRequest);
        call.enqueue(callback);
    }

    public void changeNumber (ProfileModel profileModel, Callback<BaseErrorResponse> callback){
        // Sends the same editProfile request as editProfile; the new number travels inside the
        // profile model, and confrimNumber then sends the confirmation request as a separate call.
        Call<BaseErrorResponse> call = dieselAPI().editProfile(profileModel);
        call.enqueue(callback);
    }

    public void confrimNumber (ConfirmNumberRequest confirmNumberRequest, Callback<ConfirmResponse> callback){
        // The name is kept as written; it calls DieselAPI.confirmPhoneNumber.
        Call<ConfirmResponse> call =dieselAPI().confirmPhoneNumber(confirmNumberRequest);
        call.enqueue(callback);
    }

    public Call<SearchUserResponse> searchUser(SearchUserRequest request, Callback<SearchUserResponse> callback) {
        // Returned after enqueueing, so a search still in flight can be cancelled when a newer
        // query starts.
        Call<SearchUserResponse> call = dieselAPI().searchUser(request);
        call.enqueue(callback);
        return call;
    }

    public Call<AvatarUploadResponse> uploadAvatar(MultipartBody.Part file, Callback<AvatarUploadResponse> callback) {
        // The caller builds the multipart part, including its form field name and media type; this
        // method only sends it.
        Call<AvatarUploadResponse> call = dieselAPI().uploadAvatar(file);
        call.enqueue(callback);
        return call;
    }

    //---------- Profile ----------
    public void getUserTopics(UserActivityPageRequest request, Callback<TopicsSearchResponse> callback) {
        // Gives the same TopicsSearchResponse type as searchTopics, so one user's topic list and
        // search results can share parsing.
        Call<TopicsSearchResponse> call = dieselAPI().getUserTopics(request);
        call.enqueue(callback);
    }

    public void getUserPosts(UserActivityPageRequest request, Callback<PostsSearchResponse> callback) {
        // Shares PostsSearchResponse with searchPosts.
        Call<PostsSearchResponse> call = dieselAPI().getUserPosts(request);
        call.enqueue(callback);
    }

    public void getSubscribedTopics(Callback<SubscribedTopicsResponse> callback) {
        Call<SubscribedTopicsResponse> call = dieselAPI().getSubscribedTopics();
        call.enqueue(callback);
    }

    public void getSubscribedForums(Callback<SubscribedForumsResponse> callback) {
        Call<SubscribedForumsResponse> call = dieselAPI().getSubscribedForums();
        call.enqueue(callback);
    }

    public void getNotificationSettings(Callback<NotificationSettingsResponse> callback) {
        Call<NotificationSettingsResponse> call = dieselAPI().getNotificationSettings();
        call.enqueue(callback);
    }

    public void updateNotificationSettings(NotificationSettingsModel notificationSettingsModel,
                                           Callback<BaseErrorResponse> callback) {
        // The full settings model is sent as the request body.
        Call<BaseErrorResponse> call = dieselAPI().updateNotificationSettings(notificationSettingsModel);
        call.enqueue(callback);
    }

    //---------- Forum ----------
    public void getSections(Callback<SectionsResponse> callback) {
        Call<SectionsResponse> call = dieselAPI().getSections();
        call.enqueue(callback);
    }

    public Call<ForumsResponse> getForum(int id, GetForumRequest request, Callback<ForumsResponse> callback) {
        // Both id and the request are passed through to DieselAPI.getForum; the returned Call lets
        // a page load be cancelled.
        Call<ForumsResponse> call = dieselAPI().getForum(id, request);
        call.enqueue(callback);
        return call;
    }

    public Call<TopicResponse> getTopic(int id, GetTopicRequest request, Callback<TopicResponse> callback) {
        Call<TopicResponse> call = dieselAPI().getTopic(id, request);
        call.enqueue(callback);
        return call;
    }

    public void getAnnounce(int id, Callback<AnnounceResponse> callback) {
        Call<AnnounceResponse> call = dieselAPI().getAnnounce(id);
        call.enqueue(callback);
    }

    public void getTopicFields(int id, Callback<List<TopicField>> callback) {
        // The callback receives a bare list rather than a wrapper response.
        Call<List<TopicField>> call = dieselAPI().getTopicFields(id);
        call.enqueue(callback);
    }

    public void searchTopicFields(int id, SearchRequest searchRequest, Callback<TopicsFieldsSearchResponse> callback) {
        // Combines a forum or topic id with the same SearchRequest type used by searchTopics and
        // searchPosts.
        Call<TopicsFieldsSearchResponse> call = dieselAPI().searchTopicFields(id, searchRequest);
        call.enqueue(callback);
    }

    public void searchTopics(SearchRequest searchRequest, Callback<TopicsSearchResponse> callback) {
        Call<TopicsSearchResponse> call = dieselAPI().searchTopics(searchRequest);
        call.enqueue(callback);
    }

    public void searchPosts(SearchRequest searchRequest, Callback<PostsSearchResponse> callback) {
        Call<PostsSearchResponse> call = dieselAPI().searchPosts(searchRequest);
        call.enqueue(callback);
    }

    public void createTopic(CreateTopicRequest createTopicRequest, Callback<CreateTopicResponse> callback) {
        Call<CreateTopicResponse> call = dieselAPI().createTopic(createTopicRequest);
        call.enqueue(callback);
    }

    public void findPostPage(int topicId, FindPostPageRequest findPostPageRequest, Callback<FindPostPageResponse> callback) {
        Call<FindPostPageResponse> call = dieselAPI().findPostPage(topicId, findPostPageRequest);
        call.enqueue(callback);
    }

    public void updateTopic(int topicId, CreateTopicRequest updateTopicRequest, Callback<CommentResponse> callback) {
        // Reuses CreateTopicRequest for edits, and the answer is parsed as CommentResponse rather
        // than CreateTopicResponse.
        Call<CommentResponse> call = dieselAPI().updateTopic(topicId, updateTopicRequest);
        call.enqueue(callback);
    }

    public Call<CommentResponse> deleteTopic(int topicId, Callback<CommentResponse> callback) {
        Call<CommentResponse> call = dieselAPI().deleteTopic(topicId);
        call.enqueue(callback);
        return call;
    }

    public Call<CommentResponse> sendComment(int topicId, CommentModel commentModel, Callback<CommentResponse> callback) {
        Call<CommentResponse> call = dieselAPI().sendComment(topicId, commentModel);
        call.enqueue(callback);
        return call;
    }

    public Call<CommentResponse> report(int topicId, String content, Callback<CommentResponse> callback) {
        // Wraps the plain text in a ContentRequest, so callers pass only a string.
        Call<CommentResponse> call = dieselAPI().report(topicId,  new ContentRequest(content));
        call.enqueue(callback);
        return call;
    }

    public void updateComment(int commentId, CommentModel commentModel, Callback<CommentResponse> callback) {
        Call<CommentResponse> call = dieselAPI().updateComment(commentId, commentModel);
        call.enqueue(callback);
    }

    public Call<CommentResponse> deleteComment(int commentId, Callback<CommentResponse> callback) {
        Call<CommentResponse> call = dieselAPI().deleteComment(commentId);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> deleteAttachment(AttachmentRequest request, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().deleteAttachment(request);
        call.enqueue(callback);
        return call;
    }

    public Call<SubscriptionResponse> checkSubscriptionToForum(int id, Callback<SubscriptionResponse> callback) {
        // The forum and topic variants share one DieselAPI method, told apart by the literal type
        // string "forum" or "topic" passed as the first argument.
        Call<SubscriptionResponse> call = dieselAPI().checkSubscription("forum", id);
        call.enqueue(callback);
        return call;
    }

    public Call<SubscriptionResponse> checkSubscriptionToTopic(int id, Callback<SubscriptionResponse> callback) {
        Call<SubscriptionResponse> call = dieselAPI().checkSubscription("topic", id);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> subscribeToForum(int id, Callback<BaseErrorResponse> callback) {
        // Uses the same "forum"/"topic" type string as checkSubscription.
        Call<BaseErrorResponse> call = dieselAPI().subscribe("forum", id);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> subscribeToTopic(int id, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().subscribe("topic", id);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> unsubscribeFromForum(int id, Callback<BaseErrorResponse> callback) {
        // Uses the same "forum"/"topic" type string as subscribe.
        Call<BaseErrorResponse> call = dieselAPI().unsubscribe("forum", id);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> unsubscribeFromTopic(int id, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().unsubscribe("topic", id);
        call.enqueue(callback);
        return call;
    }

    public Call<UploadFileResponse> uploadFile(MultipartBody.Part file, Callback<UploadFileResponse> callback) {
        // A general attachment upload, separate from uploadAvatar, that returns
        // UploadFileResponse.
        Call<UploadFileResponse> call = dieselAPI().uploadFile(file);
        call.enqueue(callback);
        return call;
    }

    //---------- Mail ----------
    public Call<MailResponse> getMail(Callback<MailResponse> callback) {
        Call<MailResponse> call = dieselAPI().getMail();
        call.enqueue(callback);
        return call;
    }

    public Call<MailMessagesResponse> getMailMessages(int id, Callback<MailMessagesResponse> callback) {
        Call<MailMessagesResponse> call = dieselAPI().getMailMessages(id);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> deleteMailMessage(int id, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().deleteMailMessage(id);
        call.enqueue(callback);
        return call;
    }

    public Call<CommentResponse> sendPrivateMessage(PrivateMessageRequest request, Callback<CommentResponse> callback) {
        // Its answer is parsed as CommentResponse, like posting a comment.
        Call<CommentResponse> call = dieselAPI().sendPrivateMessage(request);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> deleteMail(int id, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().deleteMail(id);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> banMember(int forumId, int userId, Callback<BaseErrorResponse> callback) {
        // Sends both ids to DieselAPI.banMember; unbanMember takes the same pair.
        Call<BaseErrorResponse> call = dieselAPI().banMember(forumId, userId);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> unbanMember(int forumId, int userId, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().unbanMember(forumId, userId);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> addMember(AddMemberRequest request,Callback<BaseErrorResponse> callback){
        Call<BaseErrorResponse> call = dieselAPI().addMember(request);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> toggleNotifications(ToggleNotificationsRequest request, Callback<BaseErrorResponse> callback){
        Call<BaseErrorResponse> call = dieselAPI().toggleNotifications(request);
        call.enqueue(callback);
        return call;
    }

    public Call<CommentResponse> sendFeedback(FeedbackMessageRequest request, Callback<CommentResponse> callback){
        Call<CommentResponse> call = dieselAPI().sendFeedback(request);
        call.enqueue(callback);
        return call;
    }

    public Call<BaseErrorResponse> logout(Callback<BaseErrorResponse> callback){
        // Only the server call happens here. The token in DataStorage and the cookie store stay as
        // they are unless the caller changes them, so later requests keep sending the same
        // Authorization header.
        Call<BaseErrorResponse> call = dieselAPI().logout();
        call.enqueue(callback);
        return call;
    }

    //---------- Up ----------
    public Call<ServiceInfoResponse> getUpInfo(Callback<ServiceInfoResponse> callback) {
        // The Up, Highlight and PIN groups share one shape: an info call answering with
        // ServiceInfoResponse, and add, update and cancel calls that send a ServiceTopicRequest.
        Call<ServiceInfoResponse> call = dieselAPI().getUpInfo();
        call.enqueue(callback);
        return call;
    }

    public void addTopicUp(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().addTopicUp(serviceTopicRequest);
        call.enqueue(callback);
    }

    public void updateTopicUp(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().updateTopicUp(serviceTopicRequest);
        call.enqueue(callback);
    }

    public void cancelTopicUp(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().cancelTopicUp(serviceTopicRequest);
        call.enqueue(callback);
    }

    //---------- Highlight ----------
    public Call<ServiceInfoResponse> getHighlightInfo(Callback<ServiceInfoResponse> callback) {
        // The interface method is spelled getHighLightInfo, with a capital L.
        Call<ServiceInfoResponse> call = dieselAPI().getHighLightInfo();
        call.enqueue(callback);
        return call;
    }

    public void addTopicHighlight(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().addTopicHighLight(serviceTopicRequest);
        call.enqueue(callback);
    }

    public void updateTopicHighlight(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().updateTopicHighLight(serviceTopicRequest);
        call.enqueue(callback);
    }

    public void cancelTopicHighlight(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().cancelTopicHighLight(serviceTopicRequest);
        call.enqueue(callback);
    }

    //---------- PIN ----------
    public Call<ServiceInfoResponse> getPinInfo(Callback<ServiceInfoResponse> callback) {
        Call<ServiceInfoResponse> call = dieselAPI().getPinInfo();
        call.enqueue(callback);
        return call;
    }

    public void addTopicPin(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().addTopicPin(serviceTopicRequest);
        call.enqueue(callback);
    }

    public void updateTopicPin(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().updateTopicPin(serviceTopicRequest);
        call.enqueue(callback);
    }

    public void cancelTopicPin(ServiceTopicRequest serviceTopicRequest, Callback<BaseErrorResponse> callback) {
        Call<BaseErrorResponse> call = dieselAPI().cancelTopicPin(serviceTopicRequest);
        call.enqueue(callback);
    }

    //---------- Warnings ----------
    public void getWarnings(Callback<WarningListResponse> callback) {
        Call<WarningListResponse> call = dieselAPI().getWarnings();
        call.enqueue(callback);
    }

    //---------- Payments ----------
    public void getPaymentHistory(Callback<PaymentsResponse> callback) {
        Call<PaymentsResponse> call = dieselAPI().getPaymentHistory();
        call.enqueue(callback);
    }

    public void getDemirPaymentReceipt(int paymentId, Callback<PaymentReceiptResponse> callback) {
        // paymentId is passed through to DieselAPI.getDemirPaymentReceipt.
        Call<PaymentReceiptResponse> call = dieselAPI().getDemirPaymentReceipt(paymentId);
        call.enqueue(callback);
    }

    //---------- Services ----------
    public void getServices(Callback<ServiceListResponse> callback) {
        Call<ServiceListResponse> call = dieselAPI().getServices();
        call.enqueue(callback);
    }

    public void getDemirSettings(int id, Callback<DemirResponseModel> callback) {
        // Wraps the bare id in a DemirSettingsRequest before sending.
        Call<DemirResponseModel> call = dieselAPI().getDemirSettings(new DemirSettingsRequest(id));
        call.enqueue(callback);
    }

    public void getMobilnikSettings(int id, Callback<MobilnikResponseModel> callback) {
        // Reuses DemirSettingsRequest for the request, but parses the answer as
        // MobilnikResponseModel.
        Call<MobilnikResponseModel> call = dieselAPI().getMobilnikSettings(new DemirSettingsRequest(id));
        call.enqueue(callback);
    }

    //---------- Ads ----------
    public void getEasterAd(Callback<AdModel> callback) {
        Call<AdModel> call = dieselAPI().getEasterAd();
        call.enqueue(callback);
    }

    //---------- FILTER ----------
    public void getFilter(int id, Callback<FiltersRequest> callback) {
        // The answer is parsed into the FiltersRequest type, so the same model serves as both
        // request and response.
        Call<FiltersRequest> call = dieselAPI().getFilter(id);
        call.enqueue(callback);
    }
}
