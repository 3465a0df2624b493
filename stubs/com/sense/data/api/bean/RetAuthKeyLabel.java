/* Stand-in for the DOE SDK's result bean com.sense.data.api.bean.RetAuthKeyLabel (the maker's own SDK, not served
 * here): written from the app's callers; see README "Stand-ins". */
package com.sense.data.api.bean;

/** Filled by DoeApi: the label of a new auth key. */
public class RetAuthKeyLabel {
    public String authKeyLabel;
}
