/*
 * Runs timed work for a media controller that it holds only through a weak reference. Message 1
 * hides the controller. Message 2 refreshes progress and posts itself again while playback runs,
 * the controller is shown and the bar is not being dragged.
 */
package net.zenvalin.android.client.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ControllerHandler extends Handler {
    private final WeakReference controllerRef;

    ControllerHandler( SFLBaseMediaController sFLBaseController ){
        controllerRef = new WeakReference( sFLBaseController );
    }
    
    @Override
    public void handleMessage( Message msg ){
        SFLBaseMediaController controller = (SFLBaseMediaController)controllerRef.get();
        int pos = 0;
        
        // Messages that arrive after the controller is collected, or while it has no player, are
        // dropped.
        if ( null == controller || null == controller.mediaPlayer ){ 
            return;
        }

        switch ( msg.what ) {
            case 1 : {
                controller.hide();
                break;
            }
            
            case 2 : {
                pos = controller.updateProgress();
                if ( !controller.dragging && controller.shown && 
                        controller.mediaPlayer.isPlaying() ){
                    msg = obtainMessage( 2 );
                    // Aligns the next refresh to the next whole second; if updateProgress returns
                    // 3400, the delay is 600 ms.
                    sendMessageDelayed( msg, (1000 - (pos % 1000)) );
                }
                break;
            }
            
            default : {
                break;
            }
        }
    }
}
