/*
 * This class is the upload policy that is turned into JSON for the picture store. Setters fill
 * every field except savekey, which is the only field that is read back.
 */
package com.belribex.anycam.entity;

/**
 * Upload policy of the picture store (Gson). The field names are the policy keys; UpyunUploader
 * rewrites savekey and extparam to their hyphenated forms in the JSON text.
 */
public class YunUploadBean {

    private String bucket;
    private String expiration;
    /**
     * Gson writes the field name as the key, so this name must stay as it is for the hyphenated
     * rewrite to find it.
     */
    private String savekey;
    private String extparam;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getSavekey() {
        return savekey;
    }

    public void setSavekey(String savekey) {
        this.savekey = savekey;
    }

    public void setExtparam(String extparam) {
        this.extparam = extparam;
    }
}
