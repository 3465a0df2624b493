/* Stand-in for the DOE SDK's result bean com.sense.data.api.bean.RetPublicKey (the maker's own SDK, not served
 * here): written from the app's callers; see README "Stand-ins". */
package com.sense.data.api.bean;

/**
 * Filled by DoeApi: a key's public halves (Base64 X.509 SubjectPublicKeyInfo); strEccPubKey is
 * empty for keys without an ECC part.
 */
public class RetPublicKey {
    public String strEccPubKey;
    public String strSm2PubKey;
}
