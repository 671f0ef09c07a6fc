package com.ixvotec.ipc;

/**
 * A caller of {@link IpcProvider#invoke}; its id picks the handler in the service process.
 */
public interface IIpcProviderInvoker {
	int getIPDId();
}
