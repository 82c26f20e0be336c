package lorsanix.com.readupandroid.model;

/**
 * What a Facebook sign-in gives the app: the Facebook user id and access token, the name, the
 * email and the profile picture URL.
 */
public class FacebookData {

    private String facebookId;
    private String facebookToken;
    private String username;
    private String email;
    private String pictureUrl;

    public FacebookData() {}

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
