/*
 * Load test that reads one XML document from standard input, prints it, then starts five threads
 * that each POST it five times to the URL in args[0]. All threads share one XmlClient and the same
 * Document. Responses are thrown away, and each IOException is printed without stopping that
 * thread's loop.
 */
package com.prinenex.xgate.client;

import com.prinenex.resource.ResourceFactory;
import com.prinenex.xgate.http.MimeHeaderDefinitions;
import com.fentelor.resource.XMLResource;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Stack;

import org.w3c.dom.Document;

/** This class creates several clients which call into the gateway;
 * they run multithreaded to exercise pipelined and other
 * requests.
 */
public class DoubleClient implements Runnable,MimeHeaderDefinitions{
	XmlClient xclient;
	int times=2;
	URL callUrl;
	Document testDoc;
	public DoubleClient(XmlClient xclient, int times, URL callUrl, Document testDoc){
		this.xclient = xclient; this.times = times;
		this.callUrl=callUrl; this.testDoc=testDoc;
	}
	public void run(){
		// Counts from 1 to times inclusive, so times of 0 or less sends nothing.
		for( int i = 1; i<=times; i++){
			try{
				xclient.call(callUrl,testDoc);
			} catch(IOException e){ System.out.println("Got except: "+e);}
		}
	}
	static final public void main( String[] args){
		XMLResource xmlres = ResourceFactory.getXMLResource();
		try{
			System.out.println("---------------------------");
			Properties p = new Properties();
			p.put(CONTENT_ENCODING,ENCODING_CADEX_XML);
			XmlClient xclient = new XmlClient();
			xclient.setSettings(p);
			URL callUrl = new URL(args[0]);
			Document testDoc = xmlres.parseXML(System.in);
			System.out.println("Sending Request: ");
			xmlres.publish(testDoc,System.out,1);
			Stack stk = new Stack();
			for( int i = 1; i<=5; i++){
				// Every thread is created before any is started, so all five are ready at once.
				Thread th = new Thread(new DoubleClient(xclient,5,callUrl,testDoc),"KeepAlive_"+i);
				stk.push(th);
			}
			while( !stk.empty())((Thread)stk.pop()).start();
		} catch(Throwable t){ t.printStackTrace();}
	}
	
	
}
