/* Stand-in for the DOE SDK's result bean com.sense.data.api.bean.RetSessionId (the maker's own SDK, not served
 * here): written from the app's callers; see README "Stand-ins". */
package com.sense.data.api.bean;

/** Filled by DoeApi: the session that JniDoeEstablishSession opened. */
public class RetSessionId {
    public int sessionId;
}
