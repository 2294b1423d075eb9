// Stand-in for libVLC for Android (see README): a media location and its libvlc media options.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {

    final String mrl;
    final List<String> options = new ArrayList<>();

    public Media(LibVLC libVlc, Uri uri) {
        mrl = uri.toString();
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** Hardware decoding uses Android's MediaCodec, which a JVM doesn't have: decoding stays in software. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void release() {}
}
