package com.selretro.wisdom.tools;

import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;

/**
 * OSS signing for OssManager. The keys are placeholders; set real ones (or sign on a server).
 */
public class OSSConfig {
    public static String accessKeyId = "YOUR_ACCESS_KEY_ID";
    public static String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    public static OSSCredentialProvider newCustomSignerCredentialProvider() {
        return new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                // "OSS " + accessKeyId + ":" + base64(HMAC-SHA1(secret, content))
                return OSSUtils.sign(accessKeyId, accessKeySecret, content);
            }
        };
    }
}
