/*
 * Binder that hands the SFLBGService it was created with back to clients that bind in the same
 * process.
 */
package net.zenvalin.android.clnt.service;

import android.os.Binder;

/**
 * 서비스 결합클래스
 */
public class ServiceBinder extends Binder {
    //서비스실례
    final SFLBGService service;

    public ServiceBinder(SFLBGService service) {
        this.service = service;
    }

    //서비스얻기
    public SFLBGService getService() {
        return service;
    }
}
