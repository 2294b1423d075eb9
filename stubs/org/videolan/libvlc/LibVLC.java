// Stand-in for libVLC for Android (see README): a libvlc instance, run by vlcj over Debian's
// libvlc with no screen or sound card (dummy video and audio outputs).
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

public class LibVLC {

    final MediaPlayerFactory factory;

    public LibVLC(Context context, ArrayList<String> args) {
        ArrayList<String> all = new ArrayList<>(args);
        all.add("--vout=dummy");
        all.add("--aout=dummy");
        factory = new MediaPlayerFactory(all);
    }

    public void release() {
        factory.release();
    }
}
