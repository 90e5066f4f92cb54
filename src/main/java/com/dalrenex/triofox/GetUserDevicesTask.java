/*
 * Wraps a device lookup for one user id as a Callable; call() passes the id to the shared client
 * and catches nothing, so any exception from the client reaches whoever runs the task.
 */
package com.dalrenex.triofox;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.concurrent.Callable;

public class GetUserDevicesTask implements Callable<UserDevicesResult>{
	private WcfClientLibStorage client;
	private String userId;

	public GetUserDevicesTask(WcfClientLibStorage client, String userId){
		this.client = client;
		this.userId = userId;
	}

	@Override
	public UserDevicesResult call() throws Exception {
		return client.getUserDevices(userId);
	}
}
