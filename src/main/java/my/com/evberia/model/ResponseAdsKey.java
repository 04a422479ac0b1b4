package my.com.evberia.model;

import java.util.ArrayList;

/**
 * Reply of request_ads_key.aspx. A bean, so both property access and getX()/setX() calls work
 * from Kotlin. googleAdsKey is never null: keys are added to it while parsing.
 */
public class ResponseAdsKey {
    private String status;
    private String projectKey;
    private String errMessage;
    private ArrayList<GoogleAdsKey> googleAdsKey = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    public ArrayList<GoogleAdsKey> getGoogleAdsKey() {
        return googleAdsKey;
    }
}
