/* Stand-in for the DOE SDK's result bean com.sense.data.api.bean.RetSignResult (the maker's own SDK, not served
 * here): written from the app's callers; see README "Stand-ins". */
package com.sense.data.api.bean;

/** Filled by DoeApi: a signature, Base64. */
public class RetSignResult {
    public String sign;
}
