/*
 * Reports one peer event to the owner's listener on whatever thread runs it: kind 0 calls
 * onPeerConnected, and any other kind calls onPeerDisconnected.
 */
package app.dispatch;

import JsonBuilder.PeerEvent;

public final class PeerEventRunnable implements Runnable {
    public final WearCallbacks owner;
    public final PeerEvent peer;
    public final int kind;

    public PeerEventRunnable(WearCallbacks wearCallbacks, PeerEvent peerEvent, int i) {
        this.kind = i;
        this.owner = wearCallbacks;
        this.peer = peerEvent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.listener.onPeerConnected(this.peer);
                return;
            default:
                this.owner.listener.onPeerDisconnected(this.peer);
                return;
        }
    }
}
