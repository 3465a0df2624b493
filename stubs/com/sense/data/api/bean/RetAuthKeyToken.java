/* Stand-in for the DOE SDK's result bean com.sense.data.api.bean.RetAuthKeyToken (the maker's own SDK, not served
 * here): written from the app's callers; see README "Stand-ins". */
package com.sense.data.api.bean;

/** Filled by DoeApi: a licence that lets an auth key decrypt. */
public class RetAuthKeyToken {
    public String authKeyToken;
}
