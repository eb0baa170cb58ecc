package app.telvanix.player;

import android.net.Uri;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/**
 * Opens files on SMB shares for NetworkDataSource. The playlist's user and password log in when
 * given, else the user:password carried in the smb URL, else a guest login.
 */
final class SmbFiles {
    private SmbFiles() {
    }

    static InputStream open(String smbUri, String user, String password, long position) throws IOException {
        Uri uri = Uri.parse(smbUri);
        String info = uri.getUserInfo();
        if ((user == null || user.isEmpty()) && info != null) {
            int colon = info.indexOf(':');
            user = colon < 0 ? info : info.substring(0, colon);
            password = colon < 0 ? "" : info.substring(colon + 1);
        }
        CIFSContext base = SingletonContext.getInstance();
        CIFSContext context;
        if (user == null || user.isEmpty()) {
            context = base.withGuestCrendentials();
        } else {
            // DOMAIN;user (the smb URL form) or DOMAIN\\user names the domain.
            int split = Math.max(user.indexOf(';'), user.indexOf('\\'));
            String domain = split < 0 ? null : user.substring(0, split);
            context = base.withCredentials(new NtlmPasswordAuthenticator(domain, user.substring(split + 1),
                    password == null ? "" : password));
        }
        // The credentials go through the context alone, so the URL is passed on without them.
        String authority = uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        SmbFile file = new SmbFile(uri.buildUpon().encodedAuthority(authority).build().toString(), context);
        InputStream stream;
        try {
            stream = file.openInputStream();
            for (long left = position; left > 0; ) {
                long skipped = stream.skip(left);
                if (skipped <= 0) {
                    if (stream.read() < 0) throw new IOException("Position beyond the end of " + uri.getPath());
                    skipped = 1;
                }
                left -= skipped;
            }
        } catch (IOException | RuntimeException failure) {
            file.close();
            throw failure;
        }
        return new FilterInputStream(stream) {
            @Override public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    file.close();
                }
            }
        };
    }
}
