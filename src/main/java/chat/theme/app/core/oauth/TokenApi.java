package chat.theme.app.core.oauth;

import chat.theme.app.core.objects.Token;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The token server: grants, password recovery and sign-up. Its calls carry no Authorization
 * header.
 */
public interface TokenApi {

    /**
     * The password grant: a Token for a user's credentials, 401 when they are wrong.
     */
    @FormUrlEncoded
    @POST("oauth/token/")
    Call<Token> retriveToken(@Field("grant_type") String grantType, @Field("username") String username,
                             @Field("password") String password, @Field("client_secret") String clientSecret);

    /**
     * The refresh grant: a new Token for a refresh token, 401 when it is no longer valid.
     */
    @FormUrlEncoded
    @POST("oauth/token/")
    Call<Token> refreshToken(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken,
                             @Field("client_secret") String clientSecret);

    /**
     * Sends the user a way to reset the password; 404 when the username is unknown.
     */
    @FormUrlEncoded
    @POST("recovery/")
    Call<ResponseBody> recoveryPassword(@Field("username") String username);

    /**
     * Creates an account and answers with its first Token.
     */
    @FormUrlEncoded
    @POST("register/")
    Call<Token> register(@Field("username") String username, @Field("password") String password,
                         @Field("email") String email, @Field("first_name") String firstName,
                         @Field("last_name") String lastName);
}
