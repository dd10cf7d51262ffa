/*
 * Declares the app's server calls as a Retrofit interface, along with the response classes their
 * replies are read into. Every call is a form-encoded POST, so each argument travels as a named
 * form field in the request body. Calls after sign-in pass their token as an ordinary field named
 * "authorization", not as an HTTP header. Each method only builds a Call, and no request goes out
 * until the caller executes or enqueues it. The base Response class carries code, error and
 * message, and each subclass adds the payload fields for its endpoint.
 */
package com.syririo.app;

import com.syririo.models.StringPreference;
import com.syririo.models.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface API {
    /**
     * Only a username and password are sent here, while the register and social sign-in calls
     * below also send a deviceId; all four reply with a LoginResponse.
     */
    @FormUrlEncoded
    @POST("login")
    Call<LoginResponse> login(@Field("username") String username,
                              @Field("password") String password);

    @FormUrlEncoded
    @POST("register")
    Call<LoginResponse> addUser(@Field("username") String username,
                                @Field("email") String email,
                                @Field("password") String password,
                                @Field("deviceId") String deviceId);

    /**
     * Facebook and Google sign-in take the same four fields, differing only in the provider id
     * field name, and the avatar goes up as a plain string.
     */
    @FormUrlEncoded
    @POST("facebookLogin")
    Call<LoginResponse> facebookLogin(@Field("email") String email,
                                @Field("facebookId") String facebookId,
                                @Field("avatar") String avatar,
                                @Field("deviceId") String deviceId);

    @FormUrlEncoded
    @POST("googleLogin")
    Call<LoginResponse> googleLogin(@Field("email") String email,
                                      @Field("googleId") String googleId,
                                      @Field("avatar") String avatar,
                                      @Field("deviceId") String deviceId);

    /**
     * This one reply fills three lists at once: users, config and account, the last two as
     * StringPreference entries.
     */
    @FormUrlEncoded
    @POST("updateOptimized")
    Call<UpdateResponse> getUpdate(@Field("authorization") String authorization);

    @FormUrlEncoded
    @POST("collectBonus")
    Call<Response> collectBonus(@Field("authorization") String authorization);

    /**
     * The int is written into the form body as its decimal text, so 10 becomes positions=10.
     */
    @FormUrlEncoded
    @POST("rank")
    Call<Response> rank(@Field("authorization") String authorization,
                        @Field("positions") int positions);

    @FormUrlEncoded
    @POST("deleteAccount")
    Call<Response> deleteAccount(@Field("authorization") String authorization);

    @FormUrlEncoded
    @POST("changeDisplayedName")
    Call<Response> changeDisplayedName(@Field("authorization") String authorization,
                                @Field("displayedName") String displayedName);

    @FormUrlEncoded
    @POST("changeEmail")
    Call<Response> changeEmail(@Field("authorization") String authorization,
                               @Field("email") String email);

    @FormUrlEncoded
    @POST("changePassword")
    Call<Response> changePassword(@Field("authorization") String authorization,
                                  @Field("password") String password);

    @FormUrlEncoded
    @POST("shared")
    Call<Response> shared(@Field("authorization") String authorization,
                          @Field("sharedOn") int sharedOn);

    /**
     * The boolean is sent as the text true or false, so a single endpoint both follows and
     * unfollows depending on the flag.
     */
    @FormUrlEncoded
    @POST("followUser")
    Call<Response> followUser(@Field("authorization") String authorization,
                              @Field("followedUserId") int followedUserID,
                              @Field("follow") boolean follow);

    @FormUrlEncoded
    @POST("getMatchingUsers")
    Call<SearchResponse> getMatchingUsers(@Field("authorization") String authorization,
                                          @Field("typedName") String typedName);

    @FormUrlEncoded
    @POST("boughtCoins")
    Call<Response> boughtCoins(@Field("authorization") String authorization,
                               @Field("offerId") int offerId,
                               @Field("sku") String sku,
                               @Field("purchaseToken") String purchaseToken);

    @FormUrlEncoded
    @POST("changeLanguage")
    Call<Response> changeLanguage(@Field("authorization") String authorization,
                               @Field("language") String language);

    /**
     * Unlike login, resetting a password still sends the authorization field alongside the email.
     */
    @FormUrlEncoded
    @POST("resetPassword")
    Call<Response> resetPassword(@Field("authorization") String authorization,
                                 @Field("email") String email);

    @FormUrlEncoded
    @POST("setReferee")
    Call<Response> setReferee(@Field("authorization") String authorization,
                              @Field("referralCode") String referralCode);

    /**
     * The reply carries a numeric avatarId, the same kind of int that getAvatar below takes in its
     * id field to fetch the avatar back as a string.
     */
    @FormUrlEncoded
    @POST("uploadAvatar")
    Call<UploadAvatarResponse> uploadAvatar(@Field("authorization") String authorization,
                                            @Field("avatar") String avatar);

    @FormUrlEncoded
    @POST("getAvatar")
    Call<AvatarResponse> getAvatar(@Field("authorization") String authorization,
                                   @Field("id") int avatarId);

    /**
     * The fields are public and have no setters, so the converter fills them by matching names;
     * renaming a field stops it from being read from the reply.
     */
    class Response {
        public int code;
        public boolean error;
        public String message;
    }

    class AvatarResponse extends Response {
        public String avatar;
    }

    class UploadAvatarResponse extends Response {
        public int avatarId;
    }

    class SearchResponse extends Response {
        public List<User> users;
    }

    class UpdateResponse extends Response {
        public List<User> users;
        public List<StringPreference> config;
        public List<StringPreference> account;
    }

    class LoginResponse extends Response {
        public String apiKey;
        public int userId;
        public String language;
    }
}
