/*
 * Declares the app's HTTP contract with the forum backend as a Retrofit interface: Retrofit builds
 * an implementation at runtime and turns each method's annotations and arguments into a request
 * against the Retrofit instance's base URL. A method only returns a Call, and nothing is sent
 * until the caller runs execute or enqueue on it; a Call runs once unless it is cloned. @Path
 * arguments fill the braces in the relative path, and @Body objects are serialized by the
 * instance's converter. The response body is parsed into the declared generic type. The endpoints
 * cover registration and login, profile, forums, topics and posts, private mail, subscriptions,
 * payments and paid topic services.
 */
package io.meldatix.dieselmobile.utils;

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

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Paths have no leading slash, so they resolve relative to the base URL's path. Trailing slashes
 * are part of each path as written: "user/login/" has one and "profile/register" does not. Copy
 * them exactly when editing, because the server receives the path unchanged.
 */
public interface DieselAPI {
    @POST("profile/register")
    Call<RegistrationResponse> register(@Body RegistrationRequest registrationRequest);

    /**
     * Deleting a profile reuses the registration request and response types, so only the path
     * tells the server which operation is meant.
     */
    @POST("profile/delete")
    Call<RegistrationResponse> profileDelete(@Body RegistrationRequest registrationRequest);

    /**
     * The three exist checks declare only the shared BaseErrorResponse envelope, so the answer has
     * to be read from that type's fields.
     */
    @POST("profile/email/exist")
    Call<BaseErrorResponse> checkEmail(@Body CheckEmailRequest checkEmailRequest);

    @POST("profile/mobile/exist")
    Call<BaseErrorResponse> checkMobile(@Body CheckMobileRequest checkMobileRequest);

    @POST("profile/username/exist")
    Call<BaseErrorResponse> checkUsername(@Body CheckUsernameRequest checkUsernameRequest);

    @POST("profile/confirm")
    Call<ConfirmResponse> confirm(@Body ConfirmRequest confirmRequest);

    @POST("profile/email/resend")
    Call<ConfirmResponse> resendCodeToEmail(@Body ResendCodeToEmailRequest resendCodeToEmailRequest);

    @POST("profile/sms/resend")
    Call<ConfirmResponse> resendSms(@Body ResendSmsRequest resendSmsRequest);

    /**
     * Password confirmation and password change both parse into ConfirmResponse, the same type as
     * the code confirmation and resend calls above.
     */
    @POST("profile/confirmPassword")
    Call<ConfirmResponse> confirmPassword(@Body ConfirmPasswordRequest confirmPasswordRequest);

    @POST("profile/changePassword")
    Call<ConfirmResponse> changePassword(@Body ChangePasswordRequest changePasswordRequest);

    @POST("profile/update/confirm/")
    Call<ConfirmResponse> confirmPhoneNumber(@Body ConfirmNumberRequest confirmNumberRequest);

    @POST("user/login/")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("profile/logout")
    Call<BaseErrorResponse> logout();

    @GET("forum/")
    Call<SectionsResponse> getSections();

    @GET("forum/subscriptions/")
    Call<SubscribedForumsResponse> getSubscribedForums();

    @GET("topic/subscriptions/")
    Call<SubscribedTopicsResponse> getSubscribedTopics();

    /**
     * This path is read with GET here and written with POST below, so the verb alone selects the
     * operation.
     */
    @GET("notification/settings")
    Call<NotificationSettingsResponse> getNotificationSettings();

    @POST("notification/settings")
    Call<BaseErrorResponse> updateNotificationSettings(@Body NotificationSettingsModel notificationSettingsModel);

    @GET("profile/")
    Call<ProfileResponse> getProfile();

    @POST("profile/update/")
    Call<BaseErrorResponse> editProfile(@Body ProfileModel profileModel);

    /**
     * Both searches send the same SearchRequest type but post to different paths and parse
     * different result types. searchTopicFields further down reuses this request type too.
     */
    @POST("topic/search/")
    Call<TopicsSearchResponse> searchTopics(@Body SearchRequest searchRequest);

    @POST("post/search/")
    Call<PostsSearchResponse> searchPosts(@Body SearchRequest searchRequest);

    /**
     * topicId replaces {id}, so 42 gives "topic/42/post"; the comment content goes in the body.
     */
    @POST("topic/{id}/post")
    Call<CommentResponse> sendComment(@Path("id") int topicId, @Body CommentModel commentModel);

    @Multipart
    @POST("avatar/upload")
    Call<AvatarUploadResponse> uploadAvatar(@Part MultipartBody.Part file);

    /**
     * Fetching a topic is a POST so that the GetTopicRequest parameters travel in the body, while
     * the topic id stays in the path.
     */
    @POST("topic/{id}")
    Call<TopicResponse> getTopic(@Path("id") int topicId, @Body GetTopicRequest getTopicRequest);

    @POST("topic/new")
    Call<CreateTopicResponse> createTopic(@Body CreateTopicRequest createTopicRequest);

    /**
     * Editing reuses CreateTopicRequest as the body and parses the reply as CommentResponse, not
     * CreateTopicResponse.
     */
    @POST("topic/{id}/edit")
    Call<CommentResponse> updateTopic(@Path("id") int id, @Body CreateTopicRequest postPublishRequest);

    /**
     * Like getTopic, this is a POST with parameters in the body and the forum id in the path.
     */
    @POST("forum/{id}")
    Call<ForumsResponse> getForum(@Path("id") int id, @Body GetForumRequest getForumRequest);

    /**
     * The response body is parsed directly into FiltersRequest, a type from the requests package.
     */
    @GET("forum/{id}/filter")
    Call<FiltersRequest> getFilter(@Path("id") int id);

    @POST("profile/search")
    Call<SearchUserResponse> searchUser(@Body SearchUserRequest searchUserRequest);

    /**
     * updateComment and deleteComment share the path "post/{id}": POST edits and DELETE removes,
     * so the verb alone decides the effect.
     */
    @POST("post/{id}")
    Call<CommentResponse> updateComment(@Path("id") int commentId, @Body CommentModel commentModel);

    @POST("feedback/")
    Call<CommentResponse> sendFeedback(@Body FeedbackMessageRequest feedbackMessageRequest);

    /**
     * Same multipart pattern as uploadAvatar, but it posts to "upload" and parses
     * UploadFileResponse.
     */
    @Multipart
    @POST("upload")
    Call<UploadFileResponse> uploadFile(@Part MultipartBody.Part file);

    @GET("announce/{id}")
    Call<AnnounceResponse> getAnnounce(@Path("id") int id);

    @DELETE("post/{id}")
    Call<CommentResponse> deleteComment(@Path("id") int commentId);

    /**
     * The comment id goes in the path, and ContentRequest carries the report body.
     */
    @POST("post/{id}/report")
    Call<CommentResponse> report(@Path("id") int commentId, @Body ContentRequest contentRequest);

    /**
     * type fills the first path segment, so type "forum" with id 3 gives "forum/3/subscription".
     * Retrofit URL-encodes path values by default, so a "/" inside type is escaped rather than
     * adding a segment. GET reads the state, POST subscribes and DELETE unsubscribes, all on the
     * same URL.
     */
    @GET("{type}/{id}/subscription")
    Call<SubscriptionResponse> checkSubscription(@Path("type") String type, @Path("id") int id);

    /**
     * A POST with no body, so Retrofit sends an empty one.
     */
    @POST("{type}/{id}/subscription")
    Call<BaseErrorResponse> subscribe(@Path("type") String type, @Path("id") int id);

    @DELETE("{type}/{id}/subscription")
    Call<BaseErrorResponse> unsubscribe(@Path("type") String type, @Path("id") int id);

    @POST("token/")
    Call<BaseErrorResponse> sendToken(@Body SendTokenRequest sendTokenRequest);

    @GET("mail/")
    Call<MailResponse> getMail();

    /**
     * "message/{id}" is also the path that deleteMailMessage hits with DELETE, so the verb decides
     * between reading and deleting.
     */
    @GET("message/{id}")
    Call<MailMessagesResponse> getMailMessages(@Path("id") int id);

    @POST("message/send/")
    Call<CommentResponse> sendPrivateMessage(@Body PrivateMessageRequest maiMessageRequest);

    @POST("message/toggle_notifications")
    Call<BaseErrorResponse> toggleNotifications(@Body ToggleNotificationsRequest toggleNotificationsRequest);

    @POST("message/add_member")
    Call<BaseErrorResponse> addMember(@Body AddMemberRequest addMemberRequest);

    /**
     * Banning is a GET with both ids in the path: chat 12 and user 7 give "message/12/ban/7".
     * unbanMember mirrors it with "unban".
     */
    @GET("message/{id}/ban/{user_id}")
    Call<BaseErrorResponse> banMember(@Path("id") int chatId, @Path("user_id") int userId);

    @GET("message/{id}/unban/{user_id}")
    Call<BaseErrorResponse> unbanMember(@Path("id") int chatId, @Path("user_id") int userId);


    /**
     * The mail_topic path is separate from the message path used by deleteMailMessage, so each id
     * must be paired with the matching call.
     */
    @DELETE("mail_topic/{id}")
    Call<BaseErrorResponse> deleteMail(@Path("id") int id);

    @DELETE("message/{id}")
    Call<BaseErrorResponse> deleteMailMessage(@Path("id") int id);

    @GET("warnings/")
    Call<WarningListResponse> getWarnings();

    /**
     * Posts and topics by a user share UserActivityPageRequest and reuse the result types of the
     * general post and topic searches.
     */
    @POST("profile/posts")
    Call<PostsSearchResponse> getUserPosts(@Body UserActivityPageRequest userActivityPageRequest);

    @POST("profile/topics")
    Call<TopicsSearchResponse> getUserTopics(@Body UserActivityPageRequest userActivityPageRequest);

    @DELETE("topic/{id}")
    Call<CommentResponse> deleteTopic(@Path("id") int topicId);

    @GET("banner-zones/")
    Call<AdModel> getEasterAd();

    @HTTP(method = "DELETE", path = "attachment/", hasBody = true)
    Call<BaseErrorResponse> deleteAttachment(@Body AttachmentRequest attachmentRequest);

    @GET("profile/payment_history")
    Call<PaymentsResponse> getPaymentHistory();

    @GET("payment/demirbank/{id}/")
    Call<PaymentReceiptResponse> getDemirPaymentReceipt(@Path("id") int id);

    /**
     * Both payment setup calls send the same DemirSettingsRequest body; they differ only in path
     * and in the response model that is parsed.
     */
    @POST("payment/demirbank/")
    Call<DemirResponseModel> getDemirSettings(@Body DemirSettingsRequest demirSettingsRequest);

    @POST("payment/mobilnik/")
    Call<MobilnikResponseModel> getMobilnikSettings(@Body DemirSettingsRequest demirSettingsRequest);

    @GET("services/")
    Call<ServiceListResponse> getServices();

    @POST("version_info")
    Call<VersionInfoResponse> sendVersionInfo(@Body VersionInfoRequest versionInfoRequest);

    /**
     * Three services share one layout under "services/": topic-colorizer maps to the HighLight
     * methods, search-highlights to Pin and topic-upper to Up. For each one, GET on the base path
     * returns ServiceInfoResponse and POST on the same path adds. POST on the "update/" and
     * "cancel/" subpaths changes or cancels, and all of these writes take ServiceTopicRequest.
     */
    @GET("services/topic-colorizer/")
    Call<ServiceInfoResponse> getHighLightInfo();

    @GET("services/search-highlights/")
    Call<ServiceInfoResponse> getPinInfo();

    @GET("services/topic-upper/")
    Call<ServiceInfoResponse> getUpInfo();

    @POST("services/topic-colorizer/update/")
    Call<BaseErrorResponse> updateTopicHighLight(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/search-highlights/update/")
    Call<BaseErrorResponse> updateTopicPin(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/topic-upper/update/")
    Call<BaseErrorResponse> updateTopicUp(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/topic-colorizer/")
    Call<BaseErrorResponse> addTopicHighLight(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/search-highlights/")
    Call<BaseErrorResponse> addTopicPin(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/topic-upper/")
    Call<BaseErrorResponse> addTopicUp(@Body ServiceTopicRequest serviceTopicRequest);

    /**
     * Cancelling is a POST to a cancel/ subpath, not a DELETE, so the request body can carry the
     * topic details.
     */
    @POST("services/topic-colorizer/cancel/")
    Call<BaseErrorResponse> cancelTopicHighLight(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/search-highlights/cancel/")
    Call<BaseErrorResponse> cancelTopicPin(@Body ServiceTopicRequest serviceTopicRequest);

    @POST("services/topic-upper/cancel/")
    Call<BaseErrorResponse> cancelTopicUp(@Body ServiceTopicRequest serviceTopicRequest);

    /**
     * The response is parsed straight into a List with no wrapper type, so the body must be a
     * top-level collection.
     */
    @GET("forum/{id}/custom-fields")
    Call<List<TopicField>> getTopicFields(@Path("id")int forumId);

    /**
     * Uses the same forum id segment as getTopicFields but a different suffix and POST, and it
     * carries the SearchRequest shared with the topic and post searches.
     */
    @POST("forum/{id}/custom-fields-extended")
    Call<TopicsFieldsSearchResponse> searchTopicFields(@Path("id")int id, @Body SearchRequest searchRequest);

    /**
     * postId fills the path, and the remaining parameters go in FindPostPageRequest.
     */
    @POST("post/{id}/find")
    Call<FindPostPageResponse> findPostPage(@Path("id") int postId, @Body FindPostPageRequest findPostPageRequest);
}
