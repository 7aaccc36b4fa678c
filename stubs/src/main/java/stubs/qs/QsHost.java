/*
 * Stand-in for the phone's Quick Settings host (SystemUI's tile services), which Robolectric lacks:
 * it binds a TileService as SystemUI does, handing it the IQSService binder and the tile's token,
 * and starts the activity a tap asks for (startActivityAndCollapse's PendingIntent) as the shade
 * does when it collapses. Robolectric's shadow answers the service's qsTile, isLocked and
 * unlockAndRun itself, so the tile drawn and the lock never reach this host: tests read the drawn
 * tile from the service's qsTile, and the phone stays unlocked.
 */
package stubs.qs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class QsHost extends IQSService.Stub {
    private final IBinder token = new Binder();

    /** The intent SystemUI binds [service] with: its QS_TILE action, this host and the tile's token. */
    public Intent bindIntent(ComponentName service) {
        Bundle extras = new Bundle();
        extras.putBinder(TileService.EXTRA_SERVICE, asBinder());
        extras.putBinder(TileService.EXTRA_TOKEN, token);
        return new Intent(TileService.ACTION_QS_TILE).setComponent(service).putExtras(extras);
    }

    private void check(IBinder from) {
        if (from != token) throw new SecurityException("not this host's tile");
    }

    @Override
    public Tile getTile(IBinder from) {
        check(from);
        return new Tile();
    }

    @Override
    public void updateQsTile(Tile drawn, IBinder from) {
        check(from);
    }

    @Override
    public void updateStatusIcon(IBinder from, Icon icon, String contentDescription) {
        check(from);
    }

    @Override
    public void onShowDialog(IBinder from) {
        check(from);
    }

    @Override
    public void onStartActivity(IBinder from) {
        check(from);
    }

    @Override
    public void startActivity(IBinder from, PendingIntent intent) {
        check(from);
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException("the tile's activity was cancelled", e);
        }
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public void startUnlockAndRun(IBinder from) {
        check(from);
    }

    @Override
    public void onDialogHidden(IBinder from) {
        check(from);
    }

    @Override
    public void onStartSuccessful(IBinder from) {
        check(from);
    }
}
