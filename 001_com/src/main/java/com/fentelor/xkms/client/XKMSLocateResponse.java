package com.fentelor.xkms.client;

import com.fentelor.digsig.keys.XKeyInfo;
import com.fentelor.messaging.XmlRequest;
import com.fentelor.messaging.XmlResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The constructor throws when success is false for a reply; without a reply the status is false. list
 * holds the XKeyInfos in Answer order.
 */
public class XKMSLocateResponse extends XmlResponse {

    ArrayList list;
    List proxy;

    /**
	 * Constructor for a locate response.
	 */
	XKMSLocateResponse(XmlRequest req, boolean success, Document result)
		throws XKMSMalformedResponseException, XKMSServiceFailureException
	{
		super(req, success, result);
		if (!success && result != null) {
			throw new XKMSServiceFailureException(result);
		}

        list = new ArrayList();
        // proxy is a read-only view of list, so later appendKeyInfo calls show through it.
        proxy = Collections.unmodifiableList(list);
	}

    public List getKeyInfos() {
        return proxy;
    }

    /**
     * Builds new wrappers on each call, so cached chains are not shared between calls. The
     * returned list is a read-only snapshot.
     */
    public List getXKMSKeyInfos() {
        Iterator iter = list.iterator();
        List result = new ArrayList();
        while (iter.hasNext()) {
            XKeyInfo kinfo = (XKeyInfo)iter.next();
            result.add(new XKMSKeyInfoImpl(kinfo));
        }
        return Collections.unmodifiableList(result);
    }

    void appendKeyInfo(XKeyInfo kinfo) {
        list.add(kinfo);
    }
}
