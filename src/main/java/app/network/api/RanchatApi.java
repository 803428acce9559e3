/*
 * Declares the client contract for the chat backend's HTTP endpoints, and Retrofit builds the
 * implementation at runtime. Each method takes a trailing Continuation, so Retrofit runs it as a
 * suspend call, and the returned Object follows the coroutine suspension convention. Every result
 * is wrapped in Response, so a non-2xx status arrives as an unsuccessful Response rather than an
 * exception, and callers must check isSuccessful before reading the body. Transport and conversion
 * failures still resume the continuation with an exception. Every path starts with a slash, so it
 * replaces any path segment of the configured base URL.
 */
package app.network.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.List;
import java.util.Map;

import kr.pelvara.common.LottieServerProperty;
import kr.pelvara.common.PointProperty;
import kr.pelvara.common.auth.AuthIdTokenRequest;
import kr.pelvara.common.avatar.AvatarDto;
import kr.pelvara.common.chatting.http.ChatForm;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.chatting.http.DisconnectForm;
import kr.pelvara.common.chatting.http.FaceTalkForm;
import kr.pelvara.common.chatting.http.TypingForm;
import kr.pelvara.common.chatting.http.VoiceTalkForm;
import kr.pelvara.common.country.CountryDto;
import kr.pelvara.common.friend.MessageForm;
import kr.pelvara.common.friend.OtherUserDto;
import kr.pelvara.common.friend.SearchProperty;
import kr.pelvara.common.matching.MatchingHistoryDto;
import kr.pelvara.common.message.MessageBulkForm;
import kr.pelvara.common.message.MessageDto;
import kr.pelvara.common.payment.PurchaseRequest;
import kr.pelvara.common.payment.SkuItemDto;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;
import kr.pelvara.common.room.RoomDto;
import kr.pelvara.common.safety.AttestKeyDto;
import kr.pelvara.common.safety.AttestVerifyRequest;
import kr.pelvara.common.setting.FaqDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;

import retrofit2.Response;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit service for the chat backend; every call is a suspend function taking its continuation last.
 */
public interface RanchatApi {

    /**
     * The form is serialized as the whole body by the configured converter. A Unit response type
     * discards any response body, so only the status and headers reach the caller.
     */
    @POST("/api/v2/disconnect")
    Object sendDisconnect(@Body final DisconnectForm form, final Continuation<? super Response<Unit>> continuation);

    @DELETE("/api/v1/messages")
    Object deleteMessage(@Query("messageId") final Long messageId, final Continuation<? super Response<java.util.List<MessageDto>>> continuation);

    @GET("/api/v1/messages")
    Object getMessages(final Continuation<? super Response<java.util.List<MessageDto>>> continuation);

    @FormUrlEncoded
    @PUT("/api/v1/rooms/allow")
    Object allowRoom(@Field("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    @DELETE("/api/v1/rooms")
    Object deleteRoom(@Query("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    /**
     * Both ids are separate form fields. If one is null, only that field is dropped and the
     * request is still sent with the other.
     */
    @FormUrlEncoded
    @POST("/api/v1/read-message")
    Object markMessageRead(@Field("otherUserId") final Long otherUserId, @Field("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    /**
     * Named parts such as width, height and roomId are turned into part bodies by the converter.
     * The unnamed image part must carry its own form-data name and filename inside its
     * MultipartBody.Part. Null parts are skipped.
     */
    @Multipart
    @POST("/api/v3/image-message/send")
    Object sendImageMessage(@Part("fcmOtherToken") final RequestBody fcmOtherToken, @Part final MultipartBody.Part image, @Part("width") final int width, @Part("height") final int height, @Part("otherClientType") final RequestBody otherClientType, @Part("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    /**
     * Uses the same part layout as sendImageMessage but has no dimensions. The audio part supplies
     * its own name.
     */
    @Multipart
    @POST("/api/v3/audio-message/send")
    Object sendAudioMessage(@Part("fcmOtherToken") final RequestBody fcmOtherToken, @Part final MultipartBody.Part audio, @Part("otherClientType") final RequestBody otherClientType, @Part("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    /**
     * Sends two file parts, the video and its thumbnail, each named inside its own
     * MultipartBody.Part. thumbWidth and thumbHeight describe the thumbnail, not the video.
     */
    @Multipart
    @POST("/api/v2/video-message/send")
    Object sendVideoMessage(@Part("fcmOtherToken") final RequestBody fcmOtherToken, @Part final MultipartBody.Part video, @Part final MultipartBody.Part thumb, @Part("thumbWidth") final int thumbWidth, @Part("thumbHeight") final int thumbHeight, @Part("otherClientType") final RequestBody otherClientType, @Part("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    /**
     * Adds a timeout part to the image layout. Being a primitive long it is always present,
     * whereas a null roomId part would be dropped.
     */
    @Multipart
    @POST("/api/v2/image-timeout-message/send")
    Object sendImageTimeoutMessage(@Part("fcmOtherToken") final RequestBody fcmOtherToken, @Part final MultipartBody.Part image, @Part("timeout") final long timeout, @Part("width") final int width, @Part("height") final int height, @Part("otherClientType") final RequestBody otherClientType, @Part("roomId") final Long roomId, final Continuation<? super Response<Unit>> continuation);

    /**
     * Text, voice-talk and face-talk messages send a single form object as the whole body, unlike
     * the multipart media sends above.
     */
    @POST("/api/v3/text-message/send")
    Object sendTextMessage(@Body final ChatForm form, final Continuation<? super Response<Unit>> continuation);

    @POST("/api/v1/voicetalk-message/send")
    Object sendVoiceTalkMessage(@Body final VoiceTalkForm form, final Continuation<? super Response<Unit>> continuation);

    @POST("/api/v1/facetalk-message/send")
    Object sendFaceTalkMessage(@Body final FaceTalkForm form, final Continuation<? super Response<Unit>> continuation);

    /**
     * The response body is decoded into a list of strings by the converter.
     */
    @GET("/api/v2/enable-languages")
    Object getEnableLanguages(final Continuation<? super Response<java.util.List<String>>> continuation);

    @GET("/api/v1/properties/lottie")
    Object getLottieProperty(final Continuation<? super Response<LottieServerProperty>> continuation);

    @GET("/api/v2/rooms")
    Object getRooms(final Continuation<? super Response<java.util.List<RoomDto>>> continuation);

    @GET("/api/v2/rooms/count")
    Object getRoomCount(final Continuation<? super Response<RoomCountDto>> continuation);

    @POST("/api/v3/connect")
    Object sendConnect(@Body final ConnectForm form, final Continuation<? super Response<Unit>> continuation);

    @POST("/api/v3/typing")
    Object sendTyping(@Body final TypingForm form, final Continuation<? super Response<Unit>> continuation);

    /**
     * otherUserId is a primitive substituted into the path, so it can never be null. amount goes
     * in a form field as its decimal text.
     */
    @FormUrlEncoded
    @POST("/api/v1/ranchatusers/{otherUserId}/transfer/point")
    Object transferPoint(@Path("otherUserId") final long otherUserId, @Field("amount") final int amount, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v2/payments/skunames")
    Object getSkuNames(final Continuation<? super Response<java.util.List<SkuItemDto>>> continuation);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/nickname")
    Object updateNickname(@Field("nickname") final String nickname, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v2/country/me")
    Object getMyCountry(final Continuation<? super Response<CountryDto>> continuation);

    @GET("/api/v1/avatars")
    Object getAvatars(final Continuation<? super Response<java.util.List<AvatarDto>>> continuation);

    /**
     * avatarId fills the {avatarId} segment, and Retrofit URL-encodes path values unless encoded
     * is set.
     */
    @PUT("/api/v1/avatars/{avatarId}")
    Object updateAvatar(@Path("avatarId") final long avatarId, final Continuation<? super Response<Unit>> continuation);

    @POST("/api/v2/messages")
    Object sendMessage(@Body final MessageForm form, final Continuation<? super Response<Unit>> continuation);

    @POST("/api/v2/payments/charge")
    Object requestPurchase(@Body final PurchaseRequest request, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v1/payments/subscribe")
    Object getSubscribe(final Continuation<? super Response<SubscribeDto>> continuation);

    /**
     * The boolean is sent as the text true or false in a field named use. The three toggle
     * endpoints share that field name and differ only in path.
     */
    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-search")
    Object updateUseSearch(@Field("use") final boolean enabled, final Continuation<? super Response<Unit>> continuation);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-alarm")
    Object updateUseAlarm(@Field("use") final boolean enabled, final Continuation<? super Response<Unit>> continuation);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/use-allow-room-accept")
    Object updateAllowRoomAccept(@Field("use") final boolean enabled, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v1/payments/subscribe/benefit")
    Object getSubscribeBenefit(final Continuation<? super Response<SubscribeBenefitDto>> continuation);

    @DELETE("/api/v1/ranchatusers")
    Object deleteRanchatUser(final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v1/ranchatusers")
    Object getRanchatUser(final Continuation<? super Response<RanchatUserDto>> continuation);

    @FormUrlEncoded
    @PUT("/api/v1/ranchatusers/fcm-token")
    Object updateFcmToken(@Field("fcmToken") final String fcmToken, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v1/ranchatusers/blocked")
    Object getBlockedUsers(final Continuation<? super Response<List<OtherUserDto>>> continuation);

    @FormUrlEncoded
    @POST("/api/v1/ranchatusers/block")
    Object blockUser(@Field("otherUserId") final Long otherUserId, final Continuation<? super Response<Unit>> continuation);

    /**
     * blockUser posts otherUserId as a form field, but unblocking passes the id as a userId query
     * parameter on a DELETE.
     */
    @DELETE("/api/v1/ranchatusers/blocked")
    Object unblockUser(@Query("userId") final Long userId, final Continuation<? super Response<Unit>> continuation);

    @FormUrlEncoded
    @POST("/api/v1/feedbacks")
    Object sendFeedback(@Field("feedback") final String feedback, final Continuation<? super Response<Unit>> continuation);

    /**
     * A null reasonDetail or reasonType is omitted from the form rather than sent as an empty
     * value.
     */
    @FormUrlEncoded
    @POST("/api/v3/report")
    Object reportUser(@Field("otherUserId") final Long otherUserId, @Field("reasonType") final String reasonType, @Field("reasonDetail") final String reasonDetail, final Continuation<? super Response<Unit>> continuation);

    /**
     * Retrofit URL-encodes the search text into the query parameter, and a null query omits it.
     */
    @GET("/api/v1/ranchatusers/others")
    Object searchOtherUsers(@Query("query") final String query, final Continuation<? super Response<java.util.List<OtherUserDto>>> continuation);

    @POST("/api/v1/ranchatusers/auth/token")
    Object requestAuthToken(@Body final AuthIdTokenRequest request, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v1/matching/histories")
    Object getMatchingHistories(final Continuation<? super Response<List<MatchingHistoryDto>>> continuation);

    @POST("/api/v1/matching/histories/{id}/ack")
    Object acknowledgeMatchingHistory(@Path("id") long id, final Continuation<? super Response<Unit>> continuation);

    @GET("/api/v1/faqs")
    Object getFaqs(final Continuation<? super Response<List<FaqDto>>> continuation);

    @GET("/api/v1/properties/attest_key")
    Object getAttestKey(Continuation<? super Response<AttestKeyDto>> continuation);

    @GET("/api/v1/properties/point")
    Object getPointProperty(Continuation<? super Response<PointProperty>> continuation);

    @GET("/api/v1/properties/search")
    Object getSearchProperty(Continuation<? super Response<SearchProperty>> continuation);

    @POST("/api/v1/ranchatusers/attest")
    Object verifyAttest(@Body final AttestVerifyRequest request, final Continuation<? super Response<Unit>> continuation);

    /**
     * The map is handed to the converter as the whole body. With a JSON converter, each entry
     * would become a string property.
     */
    @POST("/api/v1/error")
    Object reportClientError(@Body final Map<String, String> error, final Continuation<? super Response<Unit>> continuation);

    /**
     * Unlike the single-message sends, this call's response body is decoded into a list of
     * strings.
     */
    @POST("/api/v1/bulk-messages")
    Object sendBulkMessages(@Body final MessageBulkForm form, final Continuation<? super Response<java.util.List<String>>> continuation);

    /**
     * The response body is decoded as an Integer, so a body that is not a number fails conversion
     * and throws.
     */
    @FormUrlEncoded
    @POST("/api/v1/rooms")
    Object createRoom(@Field("otherUserId") final Long otherUserId, final Continuation<? super Response<Integer>> continuation);

    /**
     * Retrofit's string converter turns the enum value into form text, which by default is its
     * toString() result.
     */
    @FormUrlEncoded
    @POST("/api/v1/twilio/rooms")
    Object createTwilioRoom(@Field("type") final TwilioRoomType type, final Continuation<? super Response<TwilioRoomDto>> continuation);

    /**
     * roomName fills a path segment, which Retrofit percent-encodes. A null roomName throws
     * IllegalArgumentException when the request is built.
     */
    @GET("/api/v1/twilio/token/{roomName}")
    Object getTwilioToken(@Path("roomName") String roomName, final Continuation<? super Response<TwilioAccessTokenDto>> continuation);
}
