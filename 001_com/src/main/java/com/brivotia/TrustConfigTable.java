/*
 * Hashtable of TrustConfig entries keyed by issuer DN plus ":subjectkid=" and a key id. A full key
 * returns that single entry, while an issuer DN alone returns every entry under it.
 */
package com.brivotia;

import cn.com.brivotia.netsigninterface.util.NS18Utils;
import cn.com.brivotia.netsigninterface.util.TrustConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TrustConfigTable extends Hashtable {

	   public TrustConfig[] getTrustConfig(String issuerDNAndIssuerKid){
	   	   
	   	   // indexOf > 0 means the marker follows at least one character; a key starting with the
	   	   // marker falls through to the prefix scan.
	   	   if(issuerDNAndIssuerKid.indexOf(":subjectkid=") > 0){
	   	   		Object tc = get(issuerDNAndIssuerKid);
	   	   		if(tc != null)
	   	   			return new TrustConfig[]{(TrustConfig)get(issuerDNAndIssuerKid)};
	   	   		else
	   	   			return null;
	   	   }
		   	   	   
	   	   Enumeration keys = keys();
	   	   ArrayList ts = new ArrayList();
	   	   
	   	   while(keys.hasMoreElements()){
	   	   	   String key = (String)keys.nextElement();
	   	   	   
	   	   	   String start1 = issuerDNAndIssuerKid + ":subjectkid=";
	   	   	   // The issuer is also tried in the form returned by NS18Utils.turnDN.
	   	   	   String start2 = NS18Utils.turnDN(issuerDNAndIssuerKid) + ":subjectkid=";
	   	   	   
	   	   	   if(key.startsWith(start1) || key.startsWith(start2)){
	   	   		ts.add(get(key));
	   	   	   }
	   	   }
	   	   // Returns null rather than an empty array when nothing matches.
	   	   if(ts.size() == 0){
	   	   	   return null;
	   	   }
	   	   
	   	   TrustConfig[] tcs = new TrustConfig[ts.size()];
	   	  
	   	   for(int i = 0, length = tcs.length; i < length; i++){
	   	   	   tcs[i] = (TrustConfig)ts.remove(0);
	   	   }
	   	   ts = null;
	   	   return tcs;
	   }
	
}
