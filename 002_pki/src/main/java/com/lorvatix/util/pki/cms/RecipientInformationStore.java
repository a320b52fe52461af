/*
 * Wraps a BouncyCastle recipient store so that callers see this package's RecipientInformation
 * wrappers, and only classes in this package can construct one.
 */
package com.lorvatix.util.pki.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 接收者信息集合（BouncyCastle RecipientInformationStore），元素为本包的 RecipientInformation。
 */
public class RecipientInformationStore {
    private final org.bouncycastle.cms.RecipientInformationStore store;

    RecipientInformationStore(org.bouncycastle.cms.RecipientInformationStore store) {
        this.store = store;
    }

    public Collection getRecipients() {
        List recipients = new ArrayList();
        // Each call builds a new list and wraps every BouncyCastle recipient in turn, so adding to
        // or removing from the returned collection leaves the store unchanged.
        for (Iterator it = store.getRecipients().iterator(); it.hasNext();) {
            recipients.add(new RecipientInformation((org.bouncycastle.cms.RecipientInformation) it.next()));
        }
        return recipients;
    }
}
