package com.talnovik.introze.s3Upload;

import android.content.Context;

import com.talnovik.introze.jutil.JUser;

/**
 * Holds the upload credentials that /s3/token handed out: the session token and the bucket.
 */
public class S3Utils {
    /**
     * These stay set for the whole process once init has run. Writes go through the synchronized
     * methods.
     */
    static String token, identityId, identityPoolId, bucket, region;

    public static synchronized void init(Context context, String token, String identityId, String identityPoolId, String bucket, String s3BucketRegion) {
        S3Utils.token = token;
        S3Utils.identityId = identityId;
        S3Utils.identityPoolId = identityPoolId;
        S3Utils.bucket = bucket;
        S3Utils.region = s3BucketRegion;
    }

    /**
     * Falls back to the credentials saved in JUser when init has not run in this process.
     */
    static synchronized boolean ready(Context context) {
        // JUser is read only while this process holds no bucket. A later init overwrites what was
        // loaded here.
        if (bucket == null) {
            JUser jUser = JUser.getInstance(context);
            if (jUser.getBucket() != null) {
                init(context, jUser.getToken(), jUser.getIdentity_id(), jUser.getIdentity_pool_id(), jUser.getBucket(), jUser.getS3_bucket_region());
            }
        }
        // A token is required too: saved credentials with a bucket but no token still report not
        // ready.
        return bucket != null && token != null;
    }
}
