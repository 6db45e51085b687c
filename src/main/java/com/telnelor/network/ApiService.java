/*
 * Declares the client's HTTP contract with the backend as a Retrofit interface. Each method maps
 * one request (verb, relative path, headers, query values, JSON body or multipart parts) onto a
 * typed reply. Two calling styles are mixed: RxJava3 Observable methods, which need an RxJava3
 * call adapter on the Retrofit instance, and plain Call methods that the caller executes or
 * enqueues once, or clones to repeat. Most replies are wrapped in ApiResponse with a typed
 * payload, while a few use their own response classes, raw ResponseBody or Void. Some methods take
 * the Authorization value as an argument and others take none, so a token on those requests has to
 * come from elsewhere in the client. Several PHP scripts serve many operations, chosen by a "path"
 * query value together with the HTTP verb.
 */
package com.telnelor.network;

import com.google.gson.JsonObject;
import com.telnelor.fragments.AdminManagementFragment;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.BoardFolder;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.BoardMessage;
import com.telnelor.models.BoardPin;
import com.telnelor.models.CallLogEntry;
import com.telnelor.models.ContactRequest;
import com.telnelor.models.EventNotificationSettings;
import com.telnelor.models.GalleryPhoto;
import com.telnelor.models.Group;
import com.telnelor.models.GroupEvent;
import com.telnelor.models.GroupLeaderboardResponse;
import com.telnelor.models.GroupLink;
import com.telnelor.models.GroupMedia;
import com.telnelor.models.GroupPage;
import com.telnelor.models.GroupQuota;
import com.telnelor.models.GroupQuotaRequest;
import com.telnelor.models.LikedVideosResponse;
import com.telnelor.models.LoginResponse;
import com.telnelor.models.MemorySlot;
import com.telnelor.models.Message;
import com.telnelor.models.PageTemplate;
import com.telnelor.models.PhotoGallery;
import com.telnelor.models.Poll;
import com.telnelor.models.PresentationStyle;
import com.telnelor.models.RatedContent;
import com.telnelor.models.SecurityTestResponse;
import com.telnelor.models.StylePreset;
import com.telnelor.models.SurveyResponse;
import com.telnelor.models.User;
import com.telnelor.models.VideoMessagesResponse;
import com.telnelor.models.VideoRating;
import com.telnelor.models.VideoRatingResponse;
import com.telnelor.models.VideoRatingStatsResponse;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit.create builds the implementation from these annotations. Several names are overloaded,
 * and Java picks the overload by argument count and static types; the two sendMessage variants,
 * for example, differ only by the extra is_encrypted part.
 */
public interface ApiService {
    
    // Mute endpoints
    @POST("contacts/mute")
    Observable<ApiResponse<Object>> toggleContactMute(@Body Map<String, Object> body);
    
    /**
     * The group id goes into the path, while the mute details travel in the body map, whose keys
     * the server defines; the converter serializes the map as JSON.
     */
    @POST("groups/{groupId}/mute")
    Observable<ApiResponse<Object>> muteGroupMember(@Path("groupId") int groupId, @Body Map<String, Object> body);
    
    // Message endpoints
    @POST("messages/{messageId}/played")
    Observable<ApiResponse<Object>> markAudioAsPlayed(@Path("messageId") int messageId);
    
    /**
     * Sends only the Authorization header. Retrofit skips a header whose value is null, so a null
     * token yields an unauthenticated request rather than an exception.
     */
    @GET("messages/recent")
    Observable<ApiResponse<Object>> getRecentMessages(@Header("Authorization") String authToken);

    /** The same list narrowed by recipient_type, recipient_id and limit (one contact's history). */
    @GET("messages/recent")
    Observable<ApiResponse<Object>> getRecentMessages(@Header("Authorization") String authToken,
                                                      @QueryMap Map<String, Object> options);
    
    @GET("messages/{id}/audio")
    Observable<ResponseBody> getAudioFile(@Path("id") int messageId);
    
    // Delivery confirmation endpoints
    @POST("delivery/confirm")
    Observable<ApiResponse<Object>> confirmDelivery(@Body Map<String, Object> requestBody);
    
    /**
     * The message id is an int path segment, so it is always present; an id of 42 requests
     * delivery/status/42.
     */
    @GET("delivery/status/{messageId}")
    Observable<ApiResponse<Object>> getDeliveryStatus(@Path("messageId") int messageId);
    
    /**
     * Takes no arguments at all, so the server has to work out whose undelivered messages to
     * return from whatever credentials the client attaches.
     */
    @GET("delivery/undelivered")
    Observable<ApiResponse<Object>> getUndeliveredMessages();
    
    /**
     * POST is used because the query set travels in a JSON body. The reply data is a string-keyed
     * map with no model class, so when Gson converts it, numeric values arrive as Double (5
     * becomes 5.0).
     */
    @POST("delivery/bulk")
    Observable<ApiResponse<Map<String, Object>>> getBulkDeliveryStatus(@Body Map<String, Object> requestBody);
    
    // Video rating endpoints - get by video_url, post a full VideoRating object
    @GET("video_ratings")
    Call<VideoRatingStatsResponse> getVideoRatings(@Query("video_url") String videoUrl);
    
    /**
     * Pairs with getVideoRatings on the same path, with the verb selecting read or write. The
     * whole VideoRating object is serialized as the body, and the reply is a VideoRatingResponse
     * rather than an ApiResponse wrapper.
     */
    @POST("video_ratings")
    Call<VideoRatingResponse> submitVideoRating(@Body VideoRating videoRating);

    /**
     * The registration fields are a flat string map, so any numeric or boolean field has to be
     * sent as text.
     */
    @POST("users/register")
    Observable<ApiResponse<Object>> register(@Body Map<String, String> registrationData);

    /**
     * Here the LoginResponse is nested inside ApiResponse, whereas googleAuth returns a bare
     * LoginResponse, so the two login paths are read differently by their callers.
     */
    @POST("users/login")
    Observable<ApiResponse<LoginResponse>> login(@Body Map<String, String> loginData);

    /**
     * Takes no Authorization argument, unlike getUserGroups, so the contact list depends on
     * credentials added outside this method.
     */
    @GET("contacts")
    Observable<ApiResponse<List<User>>> getContacts();

    @GET("users/search")
    Observable<ApiResponse<List<User>>> searchUsers(@Query("email") String email);

    @GET("users/search")
    Observable<ApiResponse<List<User>>> searchUsersByQuery(@Query("q") String query);

    /**
     * Posts to contacts/search, the same route as sendContactRequestSync, which differs only in
     * being a Call with ApiResponse<String> as its reply type.
     */
    @POST("contacts/search")
    Observable<ApiResponse<Object>> sendContactRequest(@Body Map<String, String> requestData);

    /**
     * The same GET as getContactRequests and getContactRequestsSync, here as an Observable with no
     * header argument.
     */
    @GET("contacts/requests")
    Observable<ApiResponse<List<ContactRequest>>> getPendingContactRequests();

    /**
     * Observable form with no header; the Call overload further down takes an explicit
     * Authorization value for the same POST.
     */
    @POST("contacts/respond")
    Observable<ApiResponse<Object>> respondToContactRequest(@Body Map<String, Object> requestData);

    /**
     * Decodes each group into the Group model, so fields the model lacks are dropped; the
     * JsonObject variant below keeps them.
     */
    @GET("groups")
    Observable<ApiResponse<List<Group>>> getUserGroups(@Header("Authorization") String authToken);

    /**
     * Same GET path as getUserGroups, each group left as JSON so that the settings the Group model
     * has no field for are kept (GroupAdvancedSettingsActivity fills its form from them).
     */
    @GET("groups")
    Observable<ApiResponse<List<JsonObject>>> getUserGroupsJson(@Header("Authorization") String authToken);
    
    /**
     * The reply map is declared with Integer values, so the converter has to parse each value as
     * an integer, and a fractional or text value makes parsing fail.
     */
    @POST("groups/create")
    Observable<ApiResponse<Map<String, Integer>>> createGroup(@Body Map<String, Object> groupData);
    
    /**
     * Overloaded with the admin search further down; this one-argument form hits groups/search,
     * while the two-argument Call form hits admin/groups/search.
     */
    @GET("groups/search")
    Observable<ApiResponse<List<Group>>> searchGroups(@Query("q") String query);
    
    /**
     * Which group to join is given in the body map and not in the path, unlike most group
     * operations here.
     */
    @POST("groups/join")
    Observable<ApiResponse<Object>> joinGroup(@Body Map<String, Object> requestData);

    /**
     * Retrofit binds by annotation, not position, so the header appearing before the path id here
     * has no effect on the request.
     */
    @GET("groups/{id}/members")
    Observable<ApiResponse<List<User>>> getGroupMembers(@Header("Authorization") String authToken, @Path("id") int groupId);
    
    /**
     * Same shape as demoteMember; the group is in the path and the target member is named in the
     * body map.
     */
    @POST("groups/{id}/promote")
    Observable<ApiResponse<Object>> promoteMember(@Header("Authorization") String authToken, @Path("id") int groupId, @Body Map<String, Object> body);
    
    /**
     * Mirrors promoteMember on the demote route, with the same header, path and body layout.
     */
    @POST("groups/{id}/demote")
    Observable<ApiResponse<Object>> demoteMember(@Header("Authorization") String authToken, @Path("id") int groupId, @Body Map<String, Object> body);
    
    /**
     * Both ids are int path segments; removing user 7 from group 3 sends DELETE
     * groups/3/members/7.
     */
    @DELETE("groups/{id}/members/{userId}")
    Observable<ApiResponse<Object>> removeMember(@Header("Authorization") String authToken, @Path("id") int groupId, @Path("userId") int userId);
    
    /**
     * The invitee is described in the body map, and the group id is in the path.
     */
    @POST("groups/{id}/invite")
    Observable<ApiResponse<Object>> inviteMember(@Header("Authorization") String authToken, @Path("id") int groupId, @Body Map<String, Object> body);
    
    /**
     * A DELETE with no body; the parameter order (id first, then header) differs from the other
     * member calls but does not change the request.
     */
    @DELETE("groups/{id}/leave")
    Observable<ApiResponse<Object>> leaveGroup(@Path("id") int groupId, @Header("Authorization") String authToken);
    
    // Non-admin group deletion
    @DELETE("groups/{id}")
    Observable<ApiResponse<Object>> deleteGroup(@Path("id") int groupId);
    
    /**
     * The same GET route as getBoardMediaWithAuth, which decodes the items as BoardMedia and adds
     * a header plus limit and folder filters.
     */
    @GET("groups/{id}/media")
    Observable<ApiResponse<List<GroupMedia>>> getGroupMedia(@Path("id") int groupId);
    
    @Multipart
    @POST("groups/{id}/media")
    Observable<ApiResponse<Map<String, Object>>> uploadMedia(@Path("id") int groupId, @Part MultipartBody.Part media);

    /**
     * Same POST route as uploadMedia, with a folder_id text part added. The caller builds that
     * RequestBody from the id's string form, and the reply data is decoded as BoardMedia instead
     * of a map.
     */
    @Multipart
    @POST("groups/{id}/media")
    Observable<ApiResponse<BoardMedia>> uploadGroupMedia(
        @Path("id") int groupId,
        @Header("Authorization") String authToken,
        @Part MultipartBody.Part file,
        @Part("folder_id") RequestBody folderId
    );

    // Group quota endpoints
    @GET("groups/{groupId}/quotas")
    Observable<ApiResponse<GroupQuota>> getGroupQuotas(@Path("groupId") int groupId);
    
    /**
     * Pairs with getGroupQuotas: the GET reads a GroupQuota, while this PUT sends a separate
     * GroupQuotaRequest object as the JSON body.
     */
    @PUT("groups/{groupId}/quotas")
    Observable<ApiResponse<Object>> updateGroupQuotas(@Path("groupId") int groupId, @Body GroupQuotaRequest quotaRequest);

    // Google OAuth endpoint
    @POST("google_auth.php")
    Observable<LoginResponse> googleAuth(@Body Map<String, String> googleData);

    // Device management endpoints
    @POST("notifications/register")
    Observable<ApiResponse<Object>> registerDevice(@Body Map<String, String> deviceData);
    
    /**
     * Device fields travel as a flat string map, the same body type used by registerDevice and
     * deviceLogin.
     */
    @POST("device/ping")
    Observable<ApiResponse<Object>> devicePing(@Body Map<String, String> deviceData);
    

    /**
     * The map data is left untyped (Object), so callers have to inspect its runtime structure.
     */
    @GET("device/map") 
    Observable<ApiResponse<Object>> getDeviceMap();

    // Notification endpoints
    @POST("notifications/poll")
    Observable<ApiResponse<List<Map<String, Object>>>> pollNotifications(@Body Map<String, String> pollData);
    
    /**
     * Read markers are sent as string values, so ids are converted to text by the caller.
     */
    @POST("notifications/mark_read")
    Observable<ApiResponse<Object>> markNotificationRead(@Body Map<String, String> readData);
    
    // User status endpoints
    @POST("users/status")
    Observable<ApiResponse<Object>> updateStatus(@Body Map<String, Boolean> statusData);
    
    /**
     * Shift data is a flat string map; any times in it are sent as text whose format the server
     * defines.
     */
    @POST("users/shift")
    Observable<ApiResponse<Object>> updateShiftSchedule(@Body Map<String, String> shiftData);
    
    /**
     * The same users/status route as updateStatus and updateUserStatus; this GET reads it, while
     * both POSTs write to it.
     */
    @GET("users/status")
    Observable<ApiResponse<Map<String, Object>>> getUserStatus();

    /**
     * This POST reaches the same route as updateStatus; the only difference is that its body map
     * accepts any value type, not just Boolean.
     */
    @POST("users/status")
    Observable<ApiResponse<Object>> updateUserStatus(@Body Map<String, Object> statusData);
    
    // Device login
    @POST("device/login")
    Observable<ApiResponse<Object>> deviceLogin(@Body Map<String, String> loginData);

    // Incident management endpoints
    @POST("incidents/create")
    Observable<ApiResponse<Map<String, Object>>> createIncident(@Body Map<String, Object> incidentData);
    
    /**
     * The boxed parameters may be null, and Retrofit omits null queries, so getIncidents("open",
     * null, 20) requests incidents/list?status=open&limit=20.
     */
    @GET("incidents/list")
    Observable<ApiResponse<List<Map<String, Object>>>> getIncidents(
        @Query("status") String status,
        @Query("severity") String severity,
        @Query("limit") Integer limit
    );
    
    /**
     * The incident id is an int path segment, so it is never omitted; the detail comes back as an
     * untyped string-keyed map.
     */
    @GET("incidents/{id}")
    Observable<ApiResponse<Map<String, Object>>> getIncident(@Path("id") int incidentId);
    
    /**
     * Stats come back as an untyped map, so callers read values by key and must cast them
     * themselves.
     */
    @GET("incidents/stats")
    Observable<ApiResponse<Map<String, Object>>> getIncidentStats();
    
    /**
     * A null category omits the category query, leaving the template filter to the server's
     * default.
     */
    @GET("incidents/templates")
    Observable<ApiResponse<List<Map<String, Object>>>> getIncidentTemplates(@Query("category") String category);
    
    /**
     * The id is in the path and the changed fields are in the body map.
     */
    @PUT("incidents/{id}")
    Observable<ApiResponse<Object>> updateIncident(
        @Path("id") int incidentId,
        @Body Map<String, Object> updateData
    );

    // Debug endpoints
    @GET("debug-calllog")
    Observable<ApiResponse<Object>> getDebugCallLog();

    // App settings
    @GET("app_settings")
    Observable<ApiResponse<JsonObject>> getAppSettings();
    
    // Message history endpoint
    @GET("messages/history")
    Observable<ApiResponse<List<Message>>> getMessageHistory(
        @Query("recipient_type") String recipientType,
        @Query("recipient_id") int recipientId, 
        @Query("limit") int limit
    );
    
    // Compliance recording endpoints
    @GET("compliance/policies")
    Observable<ApiResponse<List<Map<String, Object>>>> getCompliancePolicies(@Query("type") String type);
    
    /**
     * Either filter may be null and is then left out; with both null the request is plain
     * compliance/recordings.
     */
    @GET("compliance/recordings")
    Observable<ApiResponse<List<Map<String, Object>>>> getComplianceRecordings(
        @Query("policy_id") Integer policyId,
        @Query("limit") Integer limit
    );
    
    /**
     * A null policyId sends no policy_id, so the stats are requested without that filter.
     */
    @GET("compliance/stats")
    Observable<ApiResponse<Map<String, Object>>> getComplianceStats(@Query("policy_id") Integer policyId);
    
    /**
     * The filters go in a POST body instead of queries, and the export comes back as a list of
     * untyped row maps.
     */
    @POST("compliance/export")
    Observable<ApiResponse<List<Map<String, Object>>>> exportComplianceReport(@Body Map<String, Object> filters);
    
    /**
     * The reply is a string-keyed map whose keys the server defines.
     */
    @POST("compliance/verify")
    Observable<ApiResponse<Map<String, Object>>> verifyRecordingIntegrity(@Body Map<String, Object> data);
    
    /**
     * The access details are sent as a free-form body map.
     */
    @POST("compliance/access")
    Observable<ApiResponse<Object>> logComplianceAccess(@Body Map<String, Object> accessData);
    
    // User profile management endpoints
    @PUT("users/profile")
    Call<ApiResponse<Object>> updateProfile(
        @Header("Authorization") String token,
        @Body Map<String, String> updateFields
    );
    
    /**
     * Call<Void> converts no body, so the outcome has to be read from Response.isSuccessful() or
     * the status code.
     */
    @POST("users/change-password")
    Call<Void> changePassword(
        @Header("Authorization") String token,
        @Body Map<String, String> passwordFields
    );
    
    /**
     * The profile is decoded into the User model inside ApiResponse.
     */
    @GET("users/profile")
    Call<ApiResponse<User>> getUserProfile(@Header("Authorization") String token);
    
    /**
     * A single unnamed part, built by the caller with its own form name and file name.
     */
    @Multipart
    @POST("users/upload-avatar")
    Call<ApiResponse<Map<String, String>>> uploadAvatar(
        @Header("Authorization") String token,
        @Part MultipartBody.Part image
    );
    
    // Group management endpoints
    @PUT("groups/{id}/description")
    Call<ApiResponse<Object>> updateGroupDescription(
        @Header("Authorization") String token,
        @Path("id") int groupId,
        @Body Map<String, Object> data
    );
    
    /**
     * A DELETE with no body; group and token are the only inputs.
     */
    @DELETE("groups/{id}/avatar")
    Call<ApiResponse<Object>> removeGroupAvatar(
        @Header("Authorization") String token,
        @Path("id") int groupId
    );
    
    /**
     * A multipart PUT, not POST, on a path that includes the group id.
     */
    @Multipart
    @PUT("groups/{id}/avatar")
    Call<ApiResponse<Map<String, String>>> uploadGroupAvatar(
        @Header("Authorization") String token,
        @Path("id") int groupId,
        @Part MultipartBody.Part image
    );
    
    /**
     * Has no group id anywhere in the request, so the server can only link the uploaded image from
     * the token or from the image part itself.
     */
    @Multipart
    @POST("upload-group-avatar")
    Call<ApiResponse<Map<String, String>>> uploadGroupAvatarStandalone(
        @Header("Authorization") String token,
        @Part MultipartBody.Part image
    );
    
    /**
     * Both the body and the reply data are Boolean maps, whereas updateAdminGroupFeatures accepts
     * any value type and returns Object.
     */
    @PUT("groups/{id}/features")
    Call<ApiResponse<Map<String, Boolean>>> updateGroupFeatures(
        @Header("Authorization") String token,
        @Path("id") int groupId,
        @Body Map<String, Boolean> features
    );
    
    // Admin endpoints
    @GET("users/admin")
    Call<ApiResponse<List<User>>> getAllUsersForAdmin(@Header("Authorization") String token);
    
    /**
     * The id is an int path segment, so by-id/15 is requested for user 15.
     */
    @GET("users/by-id/{id}")
    Call<ApiResponse<User>> getUserById(@Header("Authorization") String token, @Path("id") int id);
    
    /**
     * Call<Void>: success is known only from the HTTP status, and the action to perform is
     * described in the body map.
     */
    @POST("users/admin")
    Call<Void> performAdminAction(@Header("Authorization") String token, @Body Map<String, Object> actionData);
    
    /**
     * A Call on groups/my-groups, a route distinct from the groups route used by getUserGroups.
     */
    @GET("groups/my-groups")
    Call<ApiResponse<List<Group>>> getMyGroups(@Header("Authorization") String token);
    
    /**
     * Has no path id, so the target group has to be named inside the settings map; it also returns
     * an Observable while its neighbours return Call.
     */
    @POST("update_group_settings")
    Observable<ApiResponse<Object>> updateGroupSettings(
        @Header("Authorization") String token,
        @Body Map<String, Object> groupSettings
    );
    
    // Admin dashboard endpoints
    @GET("admin/groups")
    Call<ApiResponse<List<Group>>> getAllGroups(@Header("Authorization") String token);
    
    /**
     * The admin overload of searchGroups; it is chosen when a token is passed first, and the
     * search text goes in q.
     */
    @GET("admin/groups/search")
    Call<ApiResponse<List<Group>>> searchGroups(@Header("Authorization") String token, @Query("q") String searchQuery);
    
    /**
     * The payload is a bare Integer, so a non-integer value in data makes parsing fail.
     */
    @GET("admin/groups/{id}/member-count")
    Call<ApiResponse<Integer>> getGroupMemberCount(@Header("Authorization") String token, @Path("id") int groupId);
    
    /**
     * The admin overload of deleteGroup, chosen by its two arguments; it targets admin/groups/{id}
     * instead of groups/{id}.
     */
    @DELETE("admin/groups/{id}")
    Call<ApiResponse<Object>> deleteGroup(@Header("Authorization") String token, @Path("id") int groupId);
    
    /**
     * Same PUT shape as updateGroupFeatures, but on the admin route and with an Object-valued
     * body.
     */
    @PUT("admin/groups/{id}/features")
    Call<ApiResponse<Object>> updateAdminGroupFeatures(
        @Header("Authorization") String token,
        @Path("id") int groupId,
        @Body Map<String, Object> features
    );
    
    /**
     * Each pending request is left as an untyped map.
     */
    @GET("admin/upload-requests")
    Call<ApiResponse<List<Map<String, Object>>>> getPendingUploadRequests(@Header("Authorization") String token);
    
    @POST("admin/upload-requests/{id}/approve")
    Call<ApiResponse<Object>> approveUploadRequest(@Header("Authorization") String token, @Path("id") int requestId);
    
    /**
     * Mirrors approveUploadRequest on the deny route.
     */
    @POST("admin/upload-requests/{id}/deny")
    Call<ApiResponse<Object>> denyUploadRequest(@Header("Authorization") String token, @Path("id") int requestId);
    
    /**
     * The reply carries the updated User, so callers can refresh their copy from it.
     */
    @PUT("users/upload-permission/{userId}")
    Call<ApiResponse<User>> updateUserUploadPermission(
        @Header("Authorization") String token,
        @Path("userId") int userId,
        @Body Map<String, Object> permissionData
    );
    
    /**
     * Returns User models, which hold only the permission fields the model declares.
     */
    @GET("users/all-with-permissions")
    Call<ApiResponse<List<User>>> getAllUsersWithPermissions(@Header("Authorization") String token);
    
    /**
     * First requestFileUpload overload: posts a string-only body to a group's request-upload
     * route. Java tells it apart from the second overload by its three arguments.
     */
    @POST("groups/{id}/request-upload")
    Call<ApiResponse<Object>> requestFileUpload(
        @Header("Authorization") String token,
        @Path("id") int groupId,
        @Body Map<String, String> requestData
    );
    
    // Group file upload permission endpoints
    @GET("groups/{id}/file-upload-permission")
    Observable<ApiResponse<Map<String, Object>>> getGroupFileUploadPermission(
        @Path("id") int groupId,
        @Header("Authorization") String token
    );
    
    /**
     * POST to the same path that getGroupFileUploadPermission reads with GET.
     */
    @POST("groups/{id}/file-upload-permission")
    Observable<ApiResponse<Object>> updateGroupFileUploadPermission(
        @Path("id") int groupId,
        @Header("Authorization") String token,
        @Body Map<String, Object> permissionData
    );
    
    // File upload request management
    @GET("file_upload_requests")
    Call<AdminManagementFragment.FileUploadRequestResponse> getFileUploadRequests(
        @Header("Authorization") String token,
        @Query("admin") boolean admin,
        @Query("status") String status
    );
    
    /**
     * Second requestFileUpload overload: two arguments, an Object-valued map, and the
     * file_upload_requests route with a reply class nested in AdminManagementFragment.
     */
    @POST("file_upload_requests")
    Call<AdminManagementFragment.BaseResponse> requestFileUpload(
        @Header("Authorization") String token,
        @Body Map<String, Object> data
    );
    
    /**
     * The same PUT route as disableFileUploads; this one sends a typed ReviewRequestData body and
     * no action query.
     */
    @PUT("file_upload_requests")
    Call<AdminManagementFragment.BaseResponse> reviewFileUploadRequest(
        @Header("Authorization") String token,
        @Body AdminManagementFragment.ReviewRequestData data
    );
    
    /**
     * Reuses the review PUT route, with the action query distinguishing the operation on the
     * server side.
     */
    @PUT("file_upload_requests")
    Call<AdminManagementFragment.BaseResponse> disableFileUploads(
        @Header("Authorization") String token,
        @Query("action") String action,
        @Body Map<String, Object> data
    );
    
    // Admin config endpoints
    @GET("admin_settings")
    Call<ApiResponse<Map<String, Object>>> getAdminSettings(@Header("Authorization") String token);
    
    /**
     * A POST to the same route that getAdminSettings reads with GET.
     */
    @POST("admin_settings")
    Call<ApiResponse<Object>> updateAdminSettings(
        @Header("Authorization") String token,
        @Body Map<String, Object> settings
    );
    
    // App Presentation Customization endpoints
    @GET("presentation_customization.php")
    Call<ApiResponse<List<StylePreset>>> getStylePresets(
        @Header("Authorization") String token,
        @Query("path") String path
    );
    
    /**
     * The same script and verb as getStylePresets, but the reply is one preset, not a list, so the
     * path value chosen has to produce that single-object shape for parsing to succeed.
     */
    @GET("presentation_customization.php")
    Call<ApiResponse<StylePreset>> getStylePreset(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("preset_name") String presetName
    );
    
    /**
     * group_id is a primitive int, so it is always sent, even as 0; the preset choice travels in
     * the body.
     */
    @POST("presentation_customization.php")
    Call<ApiResponse<Object>> applyStylePreset(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Body Map<String, Object> data
    );
    
    /**
     * The same GET as the preset calls; the path value and group_id select a group's current
     * style.
     */
    @GET("presentation_customization.php")
    Call<ApiResponse<PresentationStyle>> getGroupPresentationStyle(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * Same verb and script as applyStylePreset; only the path value and body contents set the two
     * apart.
     */
    @POST("presentation_customization.php")
    Call<ApiResponse<Object>> updateGroupPresentationStyle(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Body Map<String, Object> styleData
    );
    
    /**
     * A DELETE carrying only query values, with no body.
     */
    @DELETE("presentation_customization.php")
    Call<ApiResponse<Object>> resetGroupPresentationStyle(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * path and group_id are URL query values, not form fields; the image is the only multipart
     * part.
     */
    @Multipart
    @POST("presentation_customization.php")
    Call<ApiResponse<Object>> uploadHeaderImage(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Part MultipartBody.Part image
    );
    
    // Group Pages endpoints
    @GET("group_pages.php")
    Call<ApiResponse<List<GroupPage>>> getGroupPages(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * The same GET as getGroupPages, but keyed by page_id and decoded as a single GroupPage.
     */
    @GET("group_pages.php")
    Call<ApiResponse<GroupPage>> getGroupPage(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("page_id") int pageId
    );
    
    /**
     * The reply is an untyped map, from which a caller reads any new id by key.
     */
    @POST("group_pages.php")
    Call<ApiResponse<Map<String, Object>>> createGroupPage(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Body Map<String, Object> pageData
    );
    
    /**
     * Updates by page_id, while creation is keyed by group_id.
     */
    @PUT("group_pages.php")
    Call<ApiResponse<Object>> updateGroupPage(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("page_id") int pageId,
        @Body Map<String, Object> pageData
    );
    
    /**
     * page_id is an int, so it is always sent.
     */
    @DELETE("group_pages.php")
    Call<ApiResponse<Object>> deleteGroupPage(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("page_id") int pageId
    );
    
    // Template endpoints (using same group_pages.php endpoint)
    @GET("group_pages.php")
    Call<ApiResponse<List<PageTemplate>>> getPageTemplates(
        @Header("Authorization") String token,
        @Query("path") String path
    );
    
    // Group Links endpoints
    @GET("group_pages.php")
    Call<ApiResponse<List<GroupLink>>> getGroupLinks(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * Same POST script as createGroupPage; the path value picks link creation.
     */
    @POST("group_pages.php")
    Call<ApiResponse<Map<String, Object>>> createGroupLink(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Body Map<String, Object> linkData
    );
    
    /**
     * The link is addressed by link_id, not by group.
     */
    @PUT("group_pages.php")
    Call<ApiResponse<Object>> updateGroupLink(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("link_id") int linkId,
        @Body Map<String, Object> linkData
    );
    
    /**
     * The DELETE carries only path and link_id.
     */
    @DELETE("group_pages.php")
    Call<ApiResponse<Object>> deleteGroupLink(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("link_id") int linkId
    );
    
    // Page Media endpoints
    @Multipart
    @POST("group_pages.php")
    Call<ApiResponse<Map<String, Object>>> uploadPageMedia(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Part MultipartBody.Part media
    );
    
    /**
     * Addressed by media_id alone; no group id is sent.
     */
    @DELETE("group_pages.php")
    Call<ApiResponse<Object>> deletePageMedia(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("media_id") int mediaId
    );
    
    // Photo Gallery endpoints
    @GET("photo_gallery.php")
    Call<ApiResponse<List<PhotoGallery>>> getGroupGalleries(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * Differs from getGalleryPhotos only in reply type, so the path value must match the
     * single-gallery shape.
     */
    @GET("photo_gallery.php")
    Call<ApiResponse<PhotoGallery>> getPhotoGallery(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Query("gallery_id") int galleryId
    );
    
    /**
     * A list of GalleryPhoto for one gallery, with both group_id and gallery_id always sent.
     */
    @GET("photo_gallery.php")
    Call<ApiResponse<List<GalleryPhoto>>> getGalleryPhotos(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Query("gallery_id") int galleryId
    );
    
    /**
     * The gallery fields go in the JSON body, and the URL carries path and group_id.
     */
    @POST("photo_gallery.php")
    Call<ApiResponse<Map<String, Object>>> createPhotoGallery(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Body Map<String, Object> galleryData
    );
    
    /**
     * Three query values identify the script route, group and gallery; the changes go in the body.
     */
    @PUT("photo_gallery.php")
    Call<ApiResponse<Object>> updatePhotoGallery(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Query("gallery_id") int galleryId,
        @Body Map<String, Object> galleryData
    );
    
    /**
     * A DELETE with queries only.
     */
    @DELETE("photo_gallery.php")
    Call<ApiResponse<Object>> deletePhotoGallery(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Query("gallery_id") int galleryId
    );
    
    /**
     * Each list element becomes its own part. An empty list leaves the multipart body with no
     * parts, which OkHttp refuses to build, so the call fails before any request is sent.
     */
    @POST("photo_gallery.php")
    @Multipart
    Call<ApiResponse<Map<String, Object>>> uploadPhotosToGallery(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId,
        @Query("gallery_id") int galleryId,
        @Part List<MultipartBody.Part> photos
    );
    
    /**
     * A photo is addressed by photo_id alone, without a gallery or group.
     */
    @PUT("photo_gallery.php")
    Call<ApiResponse<Object>> updatePhoto(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("photo_id") int photoId,
        @Body Map<String, Object> photoData
    );
    
    /**
     * Query-only DELETE keyed by photo_id.
     */
    @DELETE("photo_gallery.php")
    Call<ApiResponse<Object>> deletePhoto(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("photo_id") int photoId
    );
    
    // Featured Content endpoints
    @GET("featured_content.php")
    Call<ApiResponse<List<RatedContent>>> getTopRatedContent(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * Same script and GET as getTopRatedContent; the path value picks recent photos and the
     * GalleryPhoto shape.
     */
    @GET("featured_content.php")
    Call<ApiResponse<List<GalleryPhoto>>> getRecentPhotos(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("group_id") int groupId
    );
    
    /**
     * The rating values go in the body, and the content is chosen by content_id.
     */
    @POST("featured_content.php")
    Call<ApiResponse<Object>> rateContent(
        @Header("Authorization") String token,
        @Query("path") String path,
        @Query("content_id") int contentId,
        @Body Map<String, Object> ratingData
    );
    
    // Group leaderboard and activity endpoints
    @GET("group_leaderboard")
    Call<GroupLeaderboardResponse> getGroupLeaderboard(
        @Header("Authorization") String authorization,
        @Query("group_id") int groupId
    );
    
    // Security testing endpoints
    @POST("security_test")
    Call<SecurityTestResponse> runSecurityTest(
        @Header("Authorization") String authorization,
        @Body Map<String, Object> requestBody
    );
    
    /**
     * GET and POST on the same client-health route, for read and update.
     */
    @GET("client-health")
    Call<ApiResponse<Map<String, Object>>> getClientHealth(@Header("Authorization") String authorization);
    
    /**
     * The health data is a free-form map; the reply echoes a map as well.
     */
    @POST("client-health")
    Call<ApiResponse<Map<String, Object>>> updateClientHealth(
        @Header("Authorization") String authorization,
        @Body Map<String, Object> healthData
    );
    
    /**
     * user_id is a primitive int, so it is always in the URL.
     */
    @GET("tor_status")
    Call<ApiResponse<Map<String, Object>>> getTorStatus(
        @Header("Authorization") String authorization,
        @Query("user_id") int userId
    );
    
    // Contact management endpoints
    @POST("contacts/favorite")
    Observable<ApiResponse<Object>> addContactToFavorites(@Body Map<String, Integer> body);
    
    @HTTP(method = "DELETE", path = "contacts/favorite", hasBody = true)
    Observable<ApiResponse<Object>> removeContactFromFavorites(@Body Map<String, Integer> body);
    
    /**
     * The request to cancel is identified in the body map.
     */
    @POST("contacts/cancel")
    Observable<ApiResponse<Object>> cancelContactRequest(@Body Map<String, Object> body);
    
    // Synchronous contact endpoints
    @GET("contacts/requests")
    Call<ApiResponse<List<ContactRequest>>> getContactRequests(@Header("Authorization") String authToken);
    
    /**
     * A no-header Call on the same GET as getPendingContactRequests.
     */
    @GET("contacts/requests")
    Call<ApiResponse<List<ContactRequest>>> getContactRequestsSync();
    
    /**
     * Reply data is a String, so a JSON object in data would fail to parse here.
     */
    @POST("contacts/search")
    Call<ApiResponse<String>> sendContactRequestSync(@Body Map<String, String> requestData);
    
    /**
     * The Call overload of respondToContactRequest, picked by the leading header argument.
     */
    @POST("contacts/respond")
    Call<ApiResponse<Object>> respondToContactRequest(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> requestData
    );
    
    /**
     * Same route with a string-only body and a String payload.
     */
    @POST("contacts/respond")
    Call<ApiResponse<String>> respondToContactRequestSync(@Body Map<String, String> requestData);
    
    /**
     * Accepts an Object-valued map, unlike the Observable form's Integer map.
     */
    @POST("contacts/favorite")
    Call<ApiResponse<Object>> addContactToFavoritesSync(@Body Map<String, Object> body);
    
    @POST("contacts/favorite")
    Call<ApiResponse<Object>> removeContactFromFavoritesSync(@Body Map<String, Object> body);
    
    /**
     * The contact id is a path segment on a DELETE with no body.
     */
    @DELETE("contacts/delete/{contactId}")
    Observable<ApiResponse<Object>> deleteContact(@Path("contactId") int contactId);
    
    // Ephemeral messaging endpoints (RxJava)
    @GET("ephemeral_messaging/stats/{userId}")
    Observable<ApiResponse<Map<String, Object>>> getEphemeralStats(@Path("userId") int userId);
    
    /**
     * The user id goes in the path and the settings in the body.
     */
    @POST("ephemeral_messaging/settings/{userId}")
    Observable<ApiResponse<Object>> updateEphemeralSettings(@Path("userId") int userId, @Body Map<String, Object> settings);
    
    /**
     * Posts a request map to a separate test route and returns the server's map.
     */
    @POST("test_ephemeral_messaging/{userId}")
    Observable<ApiResponse<Map<String, Object>>> testEphemeralMessaging(@Path("userId") int userId, @Body Map<String, Object> request);
    
    // Board-style file sharing endpoints
    @GET("board/folders/{boardId}")
    Observable<ApiResponse<List<BoardFolder>>> getBoardFolders(@Path("boardId") int boardId, @Query("parent") Integer parentId);
    
    /**
     * Both filters are boxed; a null folderId or limit is omitted from the URL.
     */
    @GET("board/media/{groupId}")
    Observable<ApiResponse<List<BoardMedia>>> getBoardMediaWithFolder(
        @Path("groupId") int groupId, 
        @Query("folder_id") Integer folderId, 
        @Query("limit") Integer limit
    );
    
    /**
     * The breadcrumb data is untyped, so callers read its keys directly.
     */
    @GET("board/breadcrumbs/{folderId}")
    Observable<ApiResponse<Map<String, Object>>> getFolderBreadcrumbs(@Path("folderId") int folderId);
    
    /**
     * The board id is in the path and the search text in q; a null query is dropped.
     */
    @GET("board/folder_search/{boardId}")
    Observable<ApiResponse<List<BoardFolder>>> searchFolders(@Path("boardId") int boardId, @Query("q") String query);
    
    /**
     * Fetches one folder decoded into BoardFolder.
     */
    @GET("board/folder/{folderId}")
    Observable<ApiResponse<BoardFolder>> getFolderById(@Path("folderId") int folderId);
    
    /**
     * The parent and board for the new folder travel in the body map.
     */
    @POST("board/folders")
    Observable<ApiResponse<Map<String, Object>>> createFolder(@Body Map<String, Object> folderData);
    
    /**
     * Same path as deleteFolder; the verb decides the operation.
     */
    @PUT("board/folder/{folderId}")
    Observable<ApiResponse<Map<String, Object>>> updateFolder(@Path("folderId") int folderId, @Body Map<String, Object> folderData);
    
    /**
     * The DELETE reply is a map, not Object.
     */
    @DELETE("board/folder/{folderId}")
    Observable<ApiResponse<Map<String, Object>>> deleteFolder(@Path("folderId") int folderId);
    
    /**
     * group_id and folder_id are text parts that the caller builds as RequestBody values; no
     * Authorization argument is taken.
     */
    @Multipart
    @POST("board/media")
    Observable<ApiResponse<Map<String, Object>>> uploadMediaToFolder(
        @Part("group_id") RequestBody groupId,
        @Part("folder_id") RequestBody folderId,
        @Part MultipartBody.Part file
    );
    
    // Call log endpoints
    @GET("call_log/contact/{contactId}")
    Observable<ApiResponse<List<CallLogEntry>>> getCallLogForContact(@Path("contactId") int contactId);
    
    // Board messaging endpoints
    // Group media with auth header
    @GET("groups/{id}/media")
    Observable<ApiResponse<List<BoardMedia>>> getBoardMediaWithAuth(
        @Path("id") int groupId,
        @Header("Authorization") String authToken,
        @Query("limit") Integer limit,
        @Query("folder_id") Integer folderId
    );
    
    /**
     * limit is a primitive int, so it is always sent, even as 0.
     */
    @GET("board/messages/{groupId}")
    Call<ApiResponse<List<BoardMessage>>> getBoardMessages(
        @Header("Authorization") String authToken,
        @Path("groupId") int groupId,
        @Query("limit") int limit
    );
    
    /**
     * The message content and target group travel in the body map.
     */
    @POST("board/messages")
    Call<ApiResponse<Map<String, Object>>> sendBoardMessage(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> messageData
    );
    
    // Board media endpoints
    @GET("board/media/{groupId}")
    Call<ApiResponse<List<BoardMedia>>> getBoardMedia(
        @Header("Authorization") String authToken,
        @Path("groupId") int groupId,
        @Query("limit") int limit
    );
    
    /**
     * Same POST route as uploadMediaToFolder, without a folder part and with a header argument.
     */
    @Multipart
    @POST("board/media")
    Call<ApiResponse<Map<String, Object>>> uploadBoardMedia(
        @Header("Authorization") String authToken,
        @Part("group_id") RequestBody groupId,
        @Part MultipartBody.Part file
    );
    
    /**
     * Adds a media_type text part to uploadBoardMedia's request; otherwise the two are identical.
     */
    @Multipart
    @POST("board/media")
    Call<ApiResponse<Map<String, Object>>> uploadBoardMediaWithType(
        @Header("Authorization") String authToken,
        @Part("group_id") RequestBody groupId,
        @Part("media_type") RequestBody mediaType,
        @Part MultipartBody.Part file
    );
    
    // Board pins endpoints
    @GET("board/pins/{groupId}")
    Call<ApiResponse<List<BoardPin>>> getBoardPins(
        @Header("Authorization") String authToken,
        @Path("groupId") int groupId,
        @Query("limit") int limit
    );
    
    /**
     * Identical request shape to pinBoardMessage; only the body map contents differ.
     */
    @POST("board/pins")
    Call<ApiResponse<Map<String, Object>>> pinSharedLink(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> linkData
    );
    
    /**
     * Same POST board/pins as pinSharedLink.
     */
    @POST("board/pins")
    Call<ApiResponse<Map<String, Object>>> pinBoardMessage(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> messageData
    );
    
    /**
     * Unpins by pin id, which is not the message id.
     */
    @DELETE("board/pins/{pinId}")
    Call<ApiResponse<Object>> unpinBoardMessage(
        @Header("Authorization") String authToken,
        @Path("pinId") int pinId
    );
    
    /**
     * Same DELETE route as deleteMessage; the two differ only in the expected data type (map
     * versus String), and the response has to match the one chosen.
     */
    @DELETE("board/messages/{messageId}")
    Call<ApiResponse<Map<String, Object>>> deleteBoardMessage(
        @Header("Authorization") String authToken,
        @Path("messageId") int messageId
    );
    
    /**
     * Reads data as a String; an object payload here would fail to parse.
     */
    @DELETE("board/messages/{messageId}")
    Call<ApiResponse<String>> deleteMessage(
        @Header("Authorization") String authToken,
        @Path("messageId") int messageId
    );
    
    /**
     * The edited fields go in the body and the id in the path.
     */
    @PUT("board/messages/{messageId}")
    Call<ApiResponse<Map<String, Object>>> updateBoardMessage(
        @Header("Authorization") String authToken,
        @Path("messageId") int messageId,
        @Body Map<String, Object> messageData
    );
    
    /**
     * The destination travels in the body, and the media id is in the path.
     */
    @PUT("board/media/{mediaId}/move")
    Call<ApiResponse<Map<String, Object>>> moveBoardMedia(
        @Header("Authorization") String authToken,
        @Path("mediaId") int mediaId,
        @Body Map<String, Object> moveData
    );
    
    /**
     * The media id is a path segment; the reply is a map.
     */
    @DELETE("board/media/{mediaId}")
    Call<ApiResponse<Map<String, Object>>> deleteBoardMedia(
        @Header("Authorization") String authToken,
        @Path("mediaId") int mediaId
    );
    
    /**
     * The media source is passed in the body map.
     */
    @POST("download_external_media.php")
    Call<ApiResponse<Map<String, Object>>> downloadExternalMedia(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> downloadData
    );
    
    // Group notification settings endpoints  
    @GET("event_settings.php")
    Call<ApiResponse<EventNotificationSettings>> getEventNotificationSettings(
        @Header("Authorization") String authToken,
        @Query("group_id") int groupId
    );
    /**
     * The full settings object is serialized as the body, and the reply decodes into the same
     * model.
     */
    @POST("event_settings.php")
    Call<ApiResponse<EventNotificationSettings>> updateEventNotificationSettings(
        @Header("Authorization") String authToken,
        @Body EventNotificationSettings settings
    );
    
    /**
     * type is a String and groupId is boxed, so either may be null and is then omitted.
     */
    @GET("notification_settings.php")
    Call<ApiResponse<Map<String, Object>>> getNotificationSettings(
        @Header("Authorization") String authToken,
        @Query("type") String type,
        @Query("group_id") Integer groupId
    );
    /**
     * Posts the settings as an untyped map.
     */
    @POST("notification_settings.php")
    Call<ApiResponse<Map<String, Object>>> updateNotificationSettings(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> settingsData
    );
    
    // App version info method
    @GET("version")
    Call<ApiResponse<Map<String, Object>>> getVersionInfo();
    
    // Logging methods
    @POST("logs")
    Call<Void> sendLog(@Body String logData);
    
    /**
     * Same POST logs route as sendLog, but with a string map body and an ApiResponse reply.
     */
    @POST("logs")
    Observable<ApiResponse<Object>> logToServer(@Body Map<String, String> logData);
    
    // Message sending endpoint for RxJava  
    @Multipart
    @POST("messages/send")
    Observable<ApiResponse<Map<String, Object>>> sendMessage(
        @Part("recipient_type") RequestBody recipientType,
        @Part("recipient_id") RequestBody recipientId,
        @Part("duration") RequestBody duration,
        @Part MultipartBody.Part audioFile
    );

    // The same send with the is_encrypted flag of an end-to-end encrypted packet
    @Multipart
    @POST("messages/send")
    Observable<ApiResponse<Map<String, Object>>> sendMessage(
        @Part("recipient_type") RequestBody recipientType,
        @Part("recipient_id") RequestBody recipientId,
        @Part("duration") RequestBody duration,
        @Part("is_encrypted") RequestBody isEncrypted,
        @Part MultipartBody.Part audioFile
    );
    
    // Memory Slots endpoints
    @GET("memory_slots.php")
    Call<ApiResponse<List<MemorySlot>>> getMemorySlots(
        @Header("Authorization") String authToken
    );
    
    /**
     * The same GET as getMemorySlots; slot_number narrows the result to one slot, decoded as a
     * single object.
     */
    @GET("memory_slots.php")
    Call<ApiResponse<MemorySlot>> getMemorySlot(
        @Header("Authorization") String authToken,
        @Query("slot_number") int slotNumber
    );
    
    /**
     * Each text field is a separate named RequestBody part, so callers convert numbers such as the
     * duration to text first.
     */
    @POST("memory_slots.php")
    @Multipart
    Call<ApiResponse<MemorySlot>> uploadMemorySlot(
        @Header("Authorization") String authToken,
        @Part("slot_number") RequestBody slotNumber,
        @Part("title") RequestBody title,
        @Part("description") RequestBody description,
        @Part("duration") RequestBody duration,
        @Part MultipartBody.Part audioFile
    );
    
    /**
     * The whole MemorySlot object is the JSON body.
     */
    @PUT("memory_slots.php")
    Call<ApiResponse<MemorySlot>> updateMemorySlot(
        @Header("Authorization") String authToken,
        @Body MemorySlot memorySlot
    );
    
    /**
     * Same DELETE route as clearAllMemorySlots, keyed by slot_number instead.
     */
    @DELETE("memory_slots.php")
    Call<ApiResponse<Void>> deleteMemorySlot(
        @Header("Authorization") String authToken,
        @Query("slot_number") int slotNumber
    );
    
    /**
     * A POST with only query values, so Retrofit sends an empty request body.
     */
    @POST("send_memory_slot.php")
    Call<ApiResponse<Void>> sendMemorySlotToContact(
        @Header("Authorization") String authToken,
        @Query("slot_number") int slotNumber,
        @Query("contact_id") int contactId
    );
    
    /**
     * Same script as sendMemorySlotToContact, with group_id in place of contact_id.
     */
    @POST("send_memory_slot.php")
    Call<ApiResponse<Void>> sendMemorySlotToGroup(
        @Header("Authorization") String authToken,
        @Query("slot_number") int slotNumber,
        @Query("group_id") int groupId
    );
    
    /**
     * The boolean is written as "true" or "false" in clear_all.
     */
    @DELETE("memory_slots.php")
    Call<ApiResponse<Void>> clearAllMemorySlots(
        @Header("Authorization") String authToken,
        @Query("clear_all") boolean clearAll
    );
    
    // Video message endpoints
    @GET("liked_videos")
    Call<LikedVideosResponse> getLikedVideos(
        @Header("Authorization") String authToken,
        @Query("group_id") int groupId,
        @Query("search") String search,
        @Query("limit") int limit
    );
    
    /**
     * sort_by is a String; a null value omits it, while group_id and limit are always sent.
     */
    @GET("video_messages")
    Call<VideoMessagesResponse> getVideoMessages(
        @Header("Authorization") String authToken,
        @Query("group_id") int groupId,
        @Query("sort_by") String sortBy,
        @Query("limit") int limit
    );
    
    /**
     * The video is identified inside the body map, and the reply data is a String.
     */
    @POST("liked_videos")
    Call<ApiResponse<String>> likeVideo(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> requestBody
    );
    
    /**
     * The same route as likeVideo, here carrying message_id as a query with an empty POST body.
     */
    @POST("liked_videos")
    Call<ApiResponse<Void>> unlikeVideo(
        @Header("Authorization") String authToken,
        @Query("message_id") int messageId
    );
    
    /**
     * Removes a recording by message id on a DELETE with no body.
     */
    @DELETE("messages/{messageId}/recording")
    Call<ApiResponse<Object>> deleteRecording(
        @Header("Authorization") String authToken,
        @Path("messageId") int messageId
    );
    
    // Groups endpoint (synchronous)
    @GET("groups")
    Call<ApiResponse<List<Group>>> getUserGroupsSync(
        @Header("Authorization") String authToken
    );
    
    // Group events and upcoming events endpoints  
    @GET("events.php")
    Call<ApiResponse<List<GroupEvent>>> getUpcomingEvents(
        @Header("Authorization") String authToken,
        @Query("group_id") int groupId,
        @Query("upcoming") boolean upcoming
    );
    
    /**
     * The same GET as getUpcomingEvents, without the upcoming flag.
     */
    @GET("events.php")
    Call<ApiResponse<List<GroupEvent>>> getGroupEvents(
        @Header("Authorization") String authToken,
        @Query("group_id") int groupId
    );
    
    /**
     * The GroupEvent object is the body; createEventWithMap sends the same POST from a map.
     */
    @POST("events.php")
    Call<ApiResponse<GroupEvent>> createEvent(
        @Header("Authorization") String authToken,
        @Body GroupEvent event
    );
    
    /**
     * A map variant of createEvent for fields the model may not carry.
     */
    @POST("events.php")
    Call<ApiResponse<GroupEvent>> createEventWithMap(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> eventData
    );
    
    /**
     * Overloaded with the map version; Java picks by the static type of the last argument, and a
     * bare null there is ambiguous and does not compile.
     */
    @PUT("events.php")
    Call<ApiResponse<GroupEvent>> updateEvent(
        @Header("Authorization") String authToken,
        @Query("event_id") int eventId,
        @Body GroupEvent event
    );
    
    /**
     * The map overload of updateEvent, chosen when a Map is passed.
     */
    @PUT("events.php")
    Call<ApiResponse<GroupEvent>> updateEvent(
        @Header("Authorization") String authToken,
        @Query("event_id") int eventId,
        @Body Map<String, Object> eventData
    );
    
    /**
     * The event id is a query value on a DELETE with no body.
     */
    @DELETE("events.php")
    Call<ApiResponse<Object>> deleteEvent(
        @Header("Authorization") String authToken,
        @Query("event_id") int eventId
    );
    
    // Survey endpoints
    @POST("surveys_simple.php")
    Call<SurveyResponse> createSurvey(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> surveyData
    );
    
    /**
     * The reads go to surveys routes, while creation posts to surveys_simple.php; all of them
     * decode into SurveyResponse.
     */
    @GET("surveys")
    Call<SurveyResponse> getUserSurveys(
        @Header("Authorization") String authToken
    );
    
    /**
     * The group id goes in the path.
     */
    @GET("surveys/group/{groupId}")
    Call<SurveyResponse> getGroupSurveys(
        @Header("Authorization") String authToken,
        @Path("groupId") int groupId
    );
    
    /**
     * Fetches one survey by the id in its path.
     */
    @GET("surveys/{surveyId}")
    Call<SurveyResponse> getSurveyById(
        @Header("Authorization") String authToken,
        @Path("surveyId") int surveyId
    );
    
    /**
     * The answers travel in the body map.
     */
    @POST("surveys/respond/{surveyId}")
    Call<SurveyResponse> submitSurveyResponse(
        @Header("Authorization") String authToken,
        @Path("surveyId") int surveyId,
        @Body Map<String, Object> responses
    );
    
    /**
     * Reads the collected answers for one survey.
     */
    @GET("surveys/responses/{surveyId}")
    Call<SurveyResponse> getSurveyResponses(
        @Header("Authorization") String authToken,
        @Path("surveyId") int surveyId
    );
    
    /**
     * survey_id and field_id are text parts beside the file part.
     */
    @Multipart
    @POST("survey_file_upload")
    Call<ApiResponse<Map<String, Object>>> uploadSurveyFile(
        @Header("Authorization") String authToken,
        @Part("survey_id") RequestBody surveyId,
        @Part("field_id") RequestBody fieldId,
        @Part MultipartBody.Part file
    );
    
    // Poll endpoints
    @GET("polls")
    Call<ApiResponse<List<Poll>>> getGroupPolls(
        @Header("Authorization") String authToken,
        @Query("group_id") int groupId
    );
    
    /**
     * The poll id goes in the path; the group list uses a group_id query instead.
     */
    @GET("polls/{id}")
    Call<ApiResponse<Poll>> getPoll(
        @Header("Authorization") String authToken,
        @Path("id") int pollId
    );
    
    /**
     * The new poll is returned decoded into Poll.
     */
    @POST("polls")
    Call<ApiResponse<Poll>> createPoll(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> pollData
    );
    
    /**
     * The vote details, including which poll, travel in the body.
     */
    @POST("polls/vote")
    Call<ApiResponse<Object>> votePoll(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> voteData
    );
    
    /**
     * The notification details are given in the body map.
     */
    @POST("polls/notifications")
    Call<ApiResponse<Object>> sendPollNotification(
        @Header("Authorization") String authToken,
        @Body Map<String, Object> notificationData
    );
}
