package net.zenvalin.http;

import app.net.Ready;

class NotOnMobileCondition implements Ready {

	final FileTransferChannel owner;

	NotOnMobileCondition(FileTransferChannel owner) {
		this.owner = owner;
	}

	@Override
	public boolean isReady() {
		// Ready unless the owner's provider reports MOBILE. With no provider, or with NONE or
		// WIFI, it is ready.
		return owner.networkTypeProvider == null || NetworkType.MOBILE != owner.networkTypeProvider.getNetworkType();
	}

}
