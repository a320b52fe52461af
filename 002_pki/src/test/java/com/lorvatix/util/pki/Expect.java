package com.lorvatix.util.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The one check the tests share: a call fails with a PKIException of the given error code. */
public final class Expect {
    private Expect() {
    }

    public interface Run {
        void run() throws Exception;
    }

    public static void expect(String errCode, Run run) throws Exception {
        try {
            run.run();
            // fail throws AssertionError, which is not a PKIException, so it escapes the catch and
            // fails the test.
            fail("expected PKIException " + errCode);
        } catch (PKIException ex) {
            // The exception text serves as the message, so a wrong code shows what was actually
            // thrown.
            assertEquals(ex.toString(), errCode, ex.getErrCode());
        }
    }
}
