// Stand-in for Forge's ParallelDispatchEvent: enqueued work runs after the listeners, on the start's thread; not the real game.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable r) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        work.add(() -> {
            try {
                r.run();
                f.complete(null);
            } catch (RuntimeException e) {
                f.completeExceptionally(e);
                throw e;
            }
        });
        return f;
    }

    /** The start runs the queue once every listener has seen the event. */
    public void runEnqueuedWork() {
        for (Runnable r : work) r.run();
        work.clear();
    }
}
