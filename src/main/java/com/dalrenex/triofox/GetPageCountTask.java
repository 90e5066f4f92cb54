/*
 * Wraps a page-count lookup for one URL as a Callable, so an executor can run
 * client.getPageCount(url) and get its Integer result.
 */
package com.dalrenex.triofox;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.concurrent.Callable;

public class GetPageCountTask implements Callable<Integer>{
	
	private WcfClientLibStorage client;
	private String url;

	public GetPageCountTask(WcfClientLibStorage client, String url){
		this.client = client;
		this.url = url;
	}

	@Override
	public Integer call() {		
		return client.getPageCount(url);
	}
}
