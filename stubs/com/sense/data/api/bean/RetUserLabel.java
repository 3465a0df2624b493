/* Stand-in for the DOE SDK's result bean com.sense.data.api.bean.RetUserLabel (the maker's own SDK, not served
 * here): written from the app's callers; see README "Stand-ins". */
package com.sense.data.api.bean;

/** Filled by DoeApi: the label of a user key that was created or imported. */
public class RetUserLabel {
    public String userKeyLabel;
}
