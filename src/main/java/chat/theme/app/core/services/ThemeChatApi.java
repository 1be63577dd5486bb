package chat.theme.app.core.services;

import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.File;
import chat.theme.app.core.objects.FromDateOrder;
import chat.theme.app.core.objects.Group;
import chat.theme.app.core.objects.Notification;
import chat.theme.app.core.objects.OnlineContact;
import chat.theme.app.core.objects.RelationshipRequest;
import chat.theme.app.core.objects.SearchedContact;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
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

public interface ThemeChatApi {
    /*
        Chat
     */

    /**
     * Get all the user's chats
     *
     * @return List of user's chats
     */
    @GET("chat/")
    Call<List<Chat>> listChat();

    /**
     * Get all the user's chats from a date
     *
     * @param from Params given to query the chat
     * @return List of user's chats
     */
    @GET("chat/")
    Call<List<Chat>> listChat(@Query("from") String from);

    /**
     * Delete the current user from the chat's user list
     *
     * @param idChat The id of the chat
     */
    @PUT("chat/{id_chat}/leave/")
    Call<ResponseBody> leaveChat(@Path("id_chat") long idChat);

    /**
     * Mark the chat as read
     *
     * @param idChat The id of the chat
     */
    @PUT("chat/{id_chat}/read/")
    Call<ResponseBody> readChat(@Path("id_chat") long idChat);

    /**
     * @param sharedWith Recipients of the chat
     * @param subject    Subject of the chat
     * @param cast       Tell the server if the chat is a cast or not
     * @return Chat json object or error
     */
    @FormUrlEncoded
    @POST("chat/")
    Call<Chat> createChat(@Field("shared_with") String sharedWith, @Field("subject") String subject, @Field("cast") boolean cast);

    /**
     * Get a chat
     *
     * @param idChat The id of the chat
     * @return The chat's complete informations
     */
    @GET("chat/{id_chat}/")
    Call<Chat> retrieveChat(@Path("id_chat") long idChat);

    /**
     * Uses the same PUT as editChatUsers but sends only the subject field. The server returns the
     * updated chat.
     */
    @FormUrlEncoded
    @PUT("chat/{id_chat}/")
    Call<Chat> editChatSubject(@Path("id_chat") long idChat, @Field("subject") String subject);

    /**
     * Uses the same PUT as editChatSubject but sends only shared_with. Its string should be
     * encoded the same way as the sharedWith of createChat.
     */
    @FormUrlEncoded
    @PUT("chat/{id_chat}/")
    Call<Chat> editChatUsers(@Path("id_chat") long idChat, @Field("shared_with") String sharedWith);

    /*
        Group
     */

    /**
     * Get all user's groups
     *
     * @return Grouplist
     */
    @GET("group/")
    Call<List<Group>> listGroup();

    /**
     * Create a group and return it
     *
     * @param users Recipients of the group
     * @param name  Name of the group
     * @return Group json object or error
     */
    @FormUrlEncoded
    @POST("group/")
    Call<Group> createGroup(@Field("name") String name, @Field("users") String users);

    /**
     * Edit a group
     *
     * @param idGroup The id of the group
     * @return The group modified
     */
    @FormUrlEncoded
    @PUT("group/{id_group}/")
    Call<Group> editGroup(@Path("id_group") long idGroup, @Field("name") String name, @Field("users") String users);

    /**
     * Delete a group
     *
     * @param idGroup The id of the group
     */
    @DELETE("group/{id_group}/")
    Call<ResponseBody> destroyGroup(@Path("id_group") long idGroup);

    /*
        Comment
     */

    /**
     * Get the comments of the chat from a date
     *
     * @param idChat The id of the chat
     * @return The chat's comments
     */
    @GET("chat/{id_chat}/comments/")
    Call<List<Comment>> listComment(@Path("id_chat") long idChat, @Query("from") String from);

    /**
     * Pages through comments starting at from. The direction comes from order, which is sent in
     * its string form, and at most limit comments are returned. A null from or order is left out
     * of the query string.
     */
    @GET("chat/{id_chat}/comments/")
    Call<List<Comment>> listComment(@Path("id_chat") long idChat, @Query("from") String from, @Query("from_order") FromDateOrder order, @Query("limit") int limit);

    /**
     * Has no from date and returns at most limit comments. UserInformationsFetcher uses it with a
     * limit of 50 for the first fetch of each chat.
     */
    @GET("chat/{id_chat}/comments/")
    Call<List<Comment>> listComment(@Path("id_chat") long idChat, @Query("limit") int limit);

    /**
     * Add text comment in chat
     *
     * @param idChat   The id of the chat
     * @param idPack   Pack id of the comment
     * @param comment  Content of message
     * @return Inserted comment
     */
    @FormUrlEncoded
    @POST("chat/{id_chat}/comments/")
    Call<Comment> createComment(@Path("id_chat") long idChat, @Field("comment") String comment, @Field("id_pack") long idPack);

    /**
     * Add image comment in chat
     *
     * @param idChat   The id of the chat
     * @param idPack   Pack id of the comment
     * @param image  File of the image to upload
     * @return Inserted comment
     */
    @Multipart
    @POST("chat/{id_chat}/comments/")
    Call<Comment> createComment(@Path("id_chat") long idChat, @Part("comment") RequestBody comment,@Part("id_pack") long idPack, @Part MultipartBody.Part image);

    /**
     * Edit the comment in chat
     *
     * @param idChat    The id of the chat
     * @param idComment The id of the comment
     * @param comment   Content of message
     * @return Updated comment
     */
    @FormUrlEncoded
    @PUT("chat/{id_chat}/comments/{id_comment}/")
    Call<Comment> editComment(@Path("id_chat") long idChat, @Path("id_comment") long idComment, @Field("comment") String comment);

    /**
     * Delete a comment
     * @param idChat The id of the chat
     * @param idComment The id of the comment
     */
    @DELETE("chat/{id_chat}/comments/{id_comment}/")
    Call<ResponseBody> destroyComment(@Path("id_chat") long idChat,@Path("id_comment") long idComment);

    /**
     * Fetches one comment by its id alone, under comment/ rather than chat/{id_chat}/comments/.
     */
    @GET("comment/{id_comment}/")
    Call<Comment> retrieveComment(@Path("id_comment") long idComment);

    /*
        Contact
     */

    /**
     * Get the contacts
     *
     * @return List of available contact for the logged user
     */
    @GET("contact/")
    Call<List<Contact>> listContact();

    /**
     * Search user matching a given querystring
     *
     * @param query search terms
     * @return the result the given query
     */
    @GET("contact/search/")
    Call<List<SearchedContact>> searchContact(@Query("query") String query);

    /*
        Contact relationship
     */

    /**
     * Get all relationship requests
     *
     * @return List of the requests
     */
    @GET("relationship-request/")
    Call<List<RelationshipRequest>> listRelationshipRequests();

    /**
     * Posts the target user id to contact/ and reads no body back. The request is later accepted
     * or rejected through relationship-request/{id_relationship}/.
     */
    @FormUrlEncoded
    @POST("contact/")
    Call<Void> requestContactRelationship(@Field("id_user") int userId);

    /**
     * Accept a contact request or relationship invitation
     *
     * @param idRelationship id of the relationship request
     */
    @PUT("relationship-request/{id_relationship}/")
    Call<Void> acceptRelationshipRequest(@Path("id_relationship") long idRelationship);

    /**
     * Reject a contact request or relationship invitation
     *
     * @param idRelationship id of the relationship request
     */
    @DELETE("relationship-request/{id_relationship}/")
    Call<Void> rejectRelationshipRequest(@Path("id_relationship") long idRelationship);

    /**
     * Get a specific relationship request
     *
     * @param idRelationship id of the relationship request
     */
    @GET("relationship-request/{id_relationship}/")
    Call<RelationshipRequest> retrieveRelationshipRequest(@Path("id_relationship") long idRelationship);

    /*
        Favorite contacts
     */

    /**
     * Add a contact to favorites
     *
     * @param idContact contact unique identifier
     */
    @PUT("contact/favorites/{id_contact}/")
    Call<ResponseBody> addFavoriteContact(@Path("id_contact") long idContact);

    /**
     * Remove a contact from favorites
     *
     * @param idContact contact unique identifier
     */
    @DELETE("contact/favorites/{id_contact}/")
    Call<ResponseBody> removeFavoriteContact(@Path("id_contact") long idContact);

    /**
     * Synchronise the contacts of the logged user
     *
     * @param contactInformation contact information
     */
    @FormUrlEncoded
    @POST("contact/sync/")
    Call<ResponseBody> syncContact(@Field("contacts") String contactInformation);

    /**
     * Get Online contact
     *
     * @return List of user who is online for the logged user
     */
    @GET("contact/online/")
    Call<List<OnlineContact>> checkOnlineContact();

    /*
        Blocked contacts
     */

    /**
     * Block a contact
     *
     * @param idContact contact unique identifier
     */
    @PUT("contact/blocked/{id_contact}/")
    Call<ResponseBody> addBlockedContact(@Path("id_contact") long idContact);

    /**
     * Get all blocked contacts
     *
     * @return Blocked contacts
     */
    @GET("contact/blocked/")
    Call<List<BlockedContact>> listBlockedContact();

    /**
     * Unblock a contact
     *
     * @param idContact contact unique identifier
     */
    @DELETE("contact/blocked/{id_contact}/")
    Call<ResponseBody> removeBlockedContact(@Path("id_contact") long idContact);

    /*
        User Profile
     */

    /**
     * Get the user's profile
     */
    @GET("profile/")
    Call<Contact> retrieveProfile();

    /**
     * Update the user's profile
     * @return The updated user informations
     */
    @FormUrlEncoded
    @PUT("profile/")
    Call<Contact> updateProfile(
            @Field("first_name") String firstname,
            @Field("last_name") String lastname,
            @Field("company") String company,
            @Field("email") String email,
            @Field("email_work") String emailWork,
            @Field("phone") String phone,
            @Field("phone_work") String phoneWork,
            @Field("address") String address,
            @Field("city") String city,
            @Field("state") String state,
            @Field("country") String country);

    /**
     * Deactivate the user's account
     */
    @PUT("profile/deactivate/")
    Call<ResponseBody> deleteAccount();

    /**
     * Change password
     * @param password The user password
     */
    @FormUrlEncoded
    @PUT("profile/change-password/")
    Call<ResponseBody> changeProfilePassword(@Field("passwd") String password);

    /**
     * Update the user's profile picture
     */
    @Multipart
    @POST("profile/picture/")
    Call<Contact> updateProfilePicture(@Part MultipartBody.Part image);

    /*
        Notifications
     */

    /**
     * Retrieve notifications since date
     *
     * @param from datetime to start from
     * @return the notifications since "from"
     */
    @GET("notification/")
    Call<List<Notification>> listNotification(@Query("from") String from);

    /**
     * Invite another user via his email
     *
     * @param email send the invitation to this email
     */
    @POST("contact/invite/")
    @FormUrlEncoded
    Call<ResponseBody> inviteContact(@Field("email") String email);

    /*
        FCM
     */

    /**
     * Store the fcm token in the server side
     *
     * @param fcmToken fcm token
     * @param os       operating system of the device
     */
    @FormUrlEncoded
    @POST("store-fcm/")
    Call<Void> registerFcm(@Field("gcm_token") String fcmToken, @Field("device_os") String os);

    /*
        Files: only the retired files screens (ui/files) call these.
     */

    @GET("file/")
    Call<List<File>> listFile();

    @Multipart
    @POST("file/")
    Call<File> createFile(@Part MultipartBody.Part file);

    @DELETE("file/{id_file}/")
    Call<ResponseBody> destroyFile(@Path("id_file") long idFile);
}
