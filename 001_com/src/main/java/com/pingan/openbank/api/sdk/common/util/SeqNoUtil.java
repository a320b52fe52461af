/*
 * Builds a sequence number from the user code, the current time to the millisecond and a random
 * number; a null code adds nothing.
 */
package com.pingan.openbank.api.sdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 全局流水号：用户短码 + 时间（毫秒） + 6位随机数
 */
public class SeqNoUtil {

    public static String getSeqNo(String userCode) {
        String prefix = userCode == null ? "" : userCode;
        // The time gives 17 digits, and the random part is padded to six digits, so 42 becomes
        // 000042.
        return prefix + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
    }
}
