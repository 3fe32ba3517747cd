// Stand-in for Firebase Dynamic Links' DynamicLink.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * A long dynamic link: the domain prefix with the deep link under "link", the Android package
 * under "apn", the iOS bundle id under "ibi" and the App Store id under "isi".
 */
public class DynamicLink {

    static final String PARAM_LINK = "link";

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setIosParameters(IosParameters iosParameters) {
            this.iosParameters = iosParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (link == null || domainUriPrefix == null) {
                throw new IllegalArgumentException("A link and a domain URI prefix are required");
            }
            Uri.Builder uri = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter(PARAM_LINK, link.toString());
            if (androidParameters != null) {
                uri.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (iosParameters != null) {
                uri.appendQueryParameter("ibi", iosParameters.bundleId);
                if (iosParameters.appStoreId != null) {
                    uri.appendQueryParameter("isi", iosParameters.appStoreId);
                }
            }
            return new DynamicLink(uri.build());
        }
    }

    public static class AndroidParameters {
        final String packageName;

        AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Takes only the package name; the SDK's builder can also set a minimum version and a
         * fallback URL.
         */
        public static class Builder {
            private final String packageName;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;
        final String appStoreId;

        IosParameters(String bundleId, String appStoreId) {
            this.bundleId = bundleId;
            this.appStoreId = appStoreId;
        }

        /**
         * Only the App Store id can be added; the SDK's builder can also set fallback URLs, a
         * minimum version and a custom scheme.
         */
        public static class Builder {
            private final String bundleId;
            private String appStoreId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                this.appStoreId = appStoreId;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(bundleId, appStoreId);
            }
        }
    }
}
