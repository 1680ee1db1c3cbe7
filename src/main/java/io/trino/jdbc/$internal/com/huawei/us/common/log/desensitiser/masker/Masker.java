package io.trino.jdbc.$internal.com.huawei.us.common.log.desensitiser.masker;

/**
 * What the desensitizer masks: the text that follows a key, replaced by the mask; without
 * separators, at most maxValueLen characters after the key.
 */
public class Masker {
    private final String key;
    private final String mask;
    private final int maxValueLen;

    public Masker(String key, String mask, int maxValueLen) {
        this.key = key;
        this.mask = mask;
        this.maxValueLen = maxValueLen;
    }

    public String getKey() {
        return key;
    }

    public String getMask() {
        return mask;
    }

    public int getMaxValueLen() {
        return maxValueLen;
    }
}
