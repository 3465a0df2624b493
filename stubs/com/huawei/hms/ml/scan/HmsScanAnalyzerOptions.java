/* Stand-in for Huawei HMS Scan Kit (not served here): a plain stand-in with the members this app
 * calls; see README "Stand-ins". */
package com.huawei.hms.ml.scan;

/** What the scanning screen looks for and how it shows. */
public class HmsScanAnalyzerOptions {
    public final int scanTypes;
    public final boolean photoMode;
    public final int viewType;

    private HmsScanAnalyzerOptions(Creator creator) {
        scanTypes = creator.scanTypes;
        photoMode = creator.photoMode;
        viewType = creator.viewType;
    }

    public static class Creator {
        private int scanTypes;
        private boolean photoMode;
        private int viewType;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            scanTypes = type;
            for (int t : moreTypes) {
                scanTypes |= t;
            }
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public Creator setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(this);
        }
    }
}
