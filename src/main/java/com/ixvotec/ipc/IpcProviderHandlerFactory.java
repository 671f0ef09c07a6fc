package com.ixvotec.ipc;

import com.ixvotec.cloud.ipc.CloudCfgGetterIPCInvoker;

/**
 * Maps an invoker's id ({@link IIpcProviderInvoker#getIPDId()}) to its handler.
 */
public class IpcProviderHandlerFactory {
	public static IIpcProviderHandler createHandler(int ipcId) {
		switch (ipcId) {
		case 1:
			return new CloudCfgGetterIPCInvoker.IpcProviderHandler();
		default:
			return null;
		}
	}
}
