/*
 * Holds the PeerShareAcl and file name of the share being edited so fragments of one activity can
 * read them; setShare stores both together and clearData resets both to null.
 */
package com.dalrenex.triofox;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class ShareVM extends AndroidViewModel {

    private PeerShareAcl peerShareAcl;
    private String fileName;

    public ShareVM(@NonNull Application application) {
        super(application);
    }

    public void setShare(PeerShareAcl peerShareAcl, String fileName)
    {
        this.peerShareAcl = peerShareAcl;
        this.fileName = fileName;
    }

    public PeerShareAcl getPeerShareAcl()
    {
        return this.peerShareAcl;
    }
    public String getFileName()
    {
        return this.fileName;
    }

    public void clearData()
    {
        this.peerShareAcl = null;
        this.fileName = null;
    }

}
