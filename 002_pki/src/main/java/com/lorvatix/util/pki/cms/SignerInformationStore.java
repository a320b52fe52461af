/*
 * Wraps a BouncyCastle signer store and exposes its signers as this package's SignerInformation
 * wrappers, while getStore lets this package reach the underlying store.
 */
package com.lorvatix.util.pki.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 签名者信息集合（BouncyCastle SignerInformationStore），元素为本包的 SignerInformation。
 */
public class SignerInformationStore {
    private final org.bouncycastle.cms.SignerInformationStore store;

    SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        this.store = store;
    }

    org.bouncycastle.cms.SignerInformationStore getStore() {
        return store;
    }

    public Collection getSigners() {
        List signers = new ArrayList();
        // Each call creates fresh wrappers in a new list, so callers get new objects every time.
        for (Iterator it = store.getSigners().iterator(); it.hasNext();) {
            signers.add(new SignerInformation((org.bouncycastle.cms.SignerInformation) it.next()));
        }
        return signers;
    }
}
