// Stand-in for the tun device: under Robolectric VpnService.Builder.establish() returns null, so this
// shadow hands back the read end of a pipe in its place. Tests and runs name it with @Config(shadows).
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // Unlike a real tun, reads see end of stream at once.
        pipe[1].close();
        return pipe[0];
    }
}
