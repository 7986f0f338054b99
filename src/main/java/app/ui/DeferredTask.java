/*
 * Posted to run later, it acts on its owner: it limits the resends of the service's head write, or
 * records a bar's height. kind picks the branch and the owner cast, so the two must match.
 */
package app.ui;

import com.veltavo.drbtm2.BleService;

/**
 * Runnable with two uses. Kind 7 (owner a BleService) fires 500 ms after a write that was not
 * acknowledged: the head command is written again, and after its third try it is dropped and the
 * next one goes out. Kind 8 (owner a VolumeBarView) stores the bar's laid-out height as the height
 * it expands to.
 */
public final class DeferredTask implements Runnable {
    /**
     * With 3, a command gets its first write and two resends; the third timeout drops it.
     */
    public static final int MAX_TRIES = 3;

    public final int kind;
    public final Object owner;

    public DeferredTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                BleService service = (BleService) owner;
                // The count lives on the service and is reset here once it reaches MAX_TRIES, so
                // the next command counts from 0.
                service.retryCount++;
                if (service.retryCount >= MAX_TRIES) {
                    service.retryCount = 0;
                    // The size check keeps remove(0) from throwing on an empty queue.
                    if (service.writeQueue.size() > 0) {
                        service.writeQueue.remove(0);
                    }
                }
                // Runs on both paths: it writes the same head again, or after a drop the next
                // command.
                service.processWriteQueue();
                return;
            }
            // Every kind other than 7 takes this branch and casts the owner to VolumeBarView.
            default: {
                VolumeBarView bar = (VolumeBarView) owner;
                bar.expandedHeight = bar.getHeight();
                return;
            }
        }
    }
}
